/*
 * Forwards a tap on a resource tile to the click listener of the store adapter that created it.
 * The resource is read from the view's tag at click time, not taken from the constructor. A reused
 * view therefore reports whatever ExternalResource its tag holds at that moment.
 */
package com.jalrafen.audiobible.fragment;

import android.view.View;

import com.jalrafen.resourcelib.ExternalResource;

/**
 * Click on a resource tile; the tile's tag holds its resource. Selectors:
 * ResourceItemsAdapter (ResourceStoreCategoriesFragment) 1, ResourceCategoryItemAdapter
 * (ResourceStoreCategoryItemsFragment) 2.
 */
public final class SignOutClickListener implements View.OnClickListener {
    public final Object adapter;
    public final byte selector;

    public SignOutClickListener(ResourceStoreCategoriesFragment.ResourceItemsAdapter adapter, byte selector) {
        this.adapter = adapter;
        this.selector = selector;
    }

    public SignOutClickListener(ResourceStoreCategoryItemsFragment.ResourceCategoryItemAdapter adapter, byte selector) {
        this.adapter = adapter;
        this.selector = selector;
    }

    @Override
    public void onClick(View view) {
        Object tag = view.getTag();
        // A missing tag, or one of another type, ends the click silently before any cast.
        if (!(tag instanceof ExternalResource)) {
            return;
        }
        ExternalResource resource = (ExternalResource) tag;
        // The selector picks the adapter cast. A value other than 1 or 2 ignores the tap, and so
        // does a null clickListener on the adapter.
        switch (selector) {
            case 1: {
                ItemClickListener listener = ((ResourceStoreCategoriesFragment.ResourceItemsAdapter) adapter).clickListener;
                if (listener != null) listener.onResourceClick(resource);
                break;
            }
            case 2: {
                ResourceItemClickListener listener = ((ResourceStoreCategoryItemsFragment.ResourceCategoryItemAdapter) adapter).clickListener;
                if (listener != null) listener.onResourceClick(resource);
                break;
            }
        }
    }
}
