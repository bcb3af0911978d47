package com.jalrafen.audiobible.fragment;

import android.widget.CompoundButton;

/**
 * The fast picker's range switch: turning it on lets the next taps mark a range; turning it off
 * keeps only the start item selected.
 */
public class RangeSwitchListener implements CompoundButton.OnCheckedChangeListener {
    public final FastPickerFragment fragment;

    public RangeSwitchListener(FastPickerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        FastPickerFragment.FastPickerGridAdapter adapter = fragment.gridAdapter;
        if (adapter != null) {
            adapter.rangePending = isChecked;
            if (!isChecked) {
                adapter.setSelection(adapter.selectionStart, adapter.selectionStart);
            }
        }
    }
}
