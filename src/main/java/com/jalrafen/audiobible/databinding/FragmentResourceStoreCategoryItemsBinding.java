/*
 * Holds a LinearLayout root and its items RecyclerView, both given to the public constructor and
 * stored as is; getRoot returns the LinearLayout, and the views are found by whoever builds it.
 */
package com.jalrafen.audiobible.databinding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

public final class FragmentResourceStoreCategoryItemsBinding implements ViewBinding {
    public final LinearLayout rootLayout;

    public final RecyclerView itemsRecycler;

    public FragmentResourceStoreCategoryItemsBinding(
            @NonNull LinearLayout rootLayout,
            @NonNull RecyclerView itemsRecycler
    ) {
        this.rootLayout = rootLayout;
        this.itemsRecycler = itemsRecycler;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootLayout;
    }
}
