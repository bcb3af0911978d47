package com.jalrafen.audiobible.fragment;

/**
 * Handles taps on the fast picker's cells. Outside range selection a tap picks the item and moves
 * on; with a range pending, the first tap starts a new range and the second one closes it, and the
 * choice is confirmed from the activity's select action.
 */
public class FastPickerItemClickHandler implements FastPickerFragment.FastPickerGridAdapter.OnFastPickerItemClickListener {
    public final FastPickerFragment fragment;

    public FastPickerItemClickHandler(FastPickerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(FastPickerFragment.FastPickerGridAdapter adapter, int position) {
        if (!adapter.rangePending) {
            fragment.returnSelection(position, -1, false);
        }
        else if (adapter.selectionStart < 0 || adapter.selectionEnd != adapter.selectionStart) {
            // No start yet, or a finished range: this tap starts a new one
            adapter.setSelection(position, position);
        }
        else if (position < adapter.selectionStart) {
            adapter.setSelection(position, adapter.selectionStart);
        }
        else {
            adapter.setSelection(adapter.selectionStart, position);
        }
    }
}
