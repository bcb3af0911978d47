/*
 * Holds direct references to the fast picker screen's views: a grid, a range switch with its
 * container, and a tab strip, all under one LinearLayout. Callers reach them through fields
 * instead of repeated lookups. The constructor stores the five views as given, and getRoot hands
 * back the outer layout.
 */
package com.jalrafen.audiobible.databinding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import com.google.android.material.tabs.TabLayout;

/**
 * Views of fragment_fast_picker.xml, as its callers use them; getRoot returns the root LinearLayout.
 */
public final class FragmentFastPickerBinding implements ViewBinding {
    @NonNull
    public final LinearLayout rootLayout;

    @NonNull
    public final RecyclerView fastPickerGrid;

    @NonNull
    public final SwitchCompat fastPickerRangeSwitch;

    @NonNull
    public final LinearLayout fastPickerRangeSwitchContainer;

    @NonNull
    public final TabLayout tabs;

    /**
     * Stores each argument unchanged and checks none of them against the layout, so the caller
     * must pass the children that really belong to the root given first.
     */
    public FragmentFastPickerBinding(
            @NonNull LinearLayout rootLayout,
            @NonNull RecyclerView fastPickerGrid,
            @NonNull SwitchCompat fastPickerRangeSwitch,
            @NonNull LinearLayout fastPickerRangeSwitchContainer,
            @NonNull TabLayout tabs
    ) {
        this.rootLayout = rootLayout;
        this.fastPickerGrid = fastPickerGrid;
        this.fastPickerRangeSwitch = fastPickerRangeSwitch;
        this.fastPickerRangeSwitchContainer = fastPickerRangeSwitchContainer;
        this.tabs = tabs;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootLayout;
    }
}
