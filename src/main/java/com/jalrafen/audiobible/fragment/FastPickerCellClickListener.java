package com.jalrafen.audiobible.fragment;

import android.view.View;

/**
 * Click on a fast picker cell (selector 0 of FastPickerGridAdapter): the cell's tag is its item,
 * whose index among the adapter's selectable items goes to the adapter's click listener.
 */
public class FastPickerCellClickListener implements View.OnClickListener {
    public final FastPickerFragment.FastPickerGridAdapter adapter;
    public final byte selector;

    public FastPickerCellClickListener(FastPickerFragment.FastPickerGridAdapter adapter, byte selector) {
        this.adapter = adapter;
        this.selector = selector;
    }

    @Override
    public void onClick(View view) {
        int position = adapter.allItems.indexOf(view.getTag());
        if (position >= 0 && adapter.clickListener != null) {
            adapter.clickListener.onItemClick(adapter, position);
        }
    }
}
