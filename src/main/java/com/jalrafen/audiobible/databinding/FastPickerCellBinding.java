/*
 * Keeps the three views of a fast-picker cell: the root FrameLayout, a background View and a
 * TextView for the cell's contents. The caller passes found views to the constructor, and getRoot
 * returns the root.
 */
package com.jalrafen.audiobible.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

/**
 * Views of fast_picker_cell.xml, as its callers use them; getRoot returns the root FrameLayout.
 */
public final class FastPickerCellBinding implements ViewBinding {
    @NonNull
    public final FrameLayout rootLayout;

    /**
     * Typed as plain View, so callers can set only generic properties such as background or
     * visibility on it.
     */
    @NonNull
    public final View fastPickerCellBackground;

    @NonNull
    public final TextView fastPickerCellContents;

    public FastPickerCellBinding(
            @NonNull FrameLayout rootLayout,
            @NonNull View fastPickerCellBackground,
            @NonNull TextView fastPickerCellContents
    ) {
        this.rootLayout = rootLayout;
        this.fastPickerCellBackground = fastPickerCellBackground;
        this.fastPickerCellContents = fastPickerCellContents;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootLayout;
    }
}
