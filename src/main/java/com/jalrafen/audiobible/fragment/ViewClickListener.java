/*
 * Sends taps in the store categories list to the adapter's listeners, choosing the action by the
 * selector given at construction. Selector 0 reports the adapter's featured resource as read at
 * click time. Selector 1 reports the category at the index stored in the view's tag.
 */
package com.jalrafen.audiobible.fragment;

import android.view.View;

/**
 * Clicks in the store categories list. Selectors (CategoriesAdapter): 0 the featured header,
 * 1 a category row's more button (its tag holds the category index).
 */
public final class ViewClickListener implements View.OnClickListener {
    public final ResourceStoreCategoriesFragment.CategoriesAdapter adapter;
    public final byte selector;

    public ViewClickListener(ResourceStoreCategoriesFragment.CategoriesAdapter adapter, byte selector) {
        this.adapter = adapter;
        this.selector = selector;
    }

    @Override
    public void onClick(View view) {
        switch (selector) {
            case 0:
                if (adapter.resourceClickListener != null) {
                    adapter.resourceClickListener.onResourceClick(adapter.featuredResource);
                }
                break;
            case 1:
                Object tag = view.getTag();
                if (adapter.categoryClickListener != null && tag instanceof Integer) {
                    int index = (Integer) tag;
                    // An index outside the list drops the tap, as does a tag that is not an
                    // Integer. With three categories, index 3 is ignored.
                    if (index >= 0 && index < adapter.categories.size()) {
                        adapter.categoryClickListener.onCategoryClick(
                                (ResourceStoreCategoriesFragment.DisplayCategory) adapter.categories.get(index));
                    }
                }
                break;
        }
    }
}
