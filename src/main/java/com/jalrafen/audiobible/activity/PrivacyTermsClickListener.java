package com.jalrafen.audiobible.activity;

import android.view.View;

import com.jalrafen.resourcelib.ExternalResource;

/**
 * Click listener shared by several screens, one constructor per owner and one case per selector.
 */
public final class PrivacyTermsClickListener implements View.OnClickListener {
    public final Object owner;
    public final byte selector;

    // --- store area: ResourceStoreSearchActivity.SearchResultsAdapter, selector 2 ---
    public PrivacyTermsClickListener(ResourceStoreSearchActivity.SearchResultsAdapter adapter, byte selector) {
        this.owner = adapter;
        this.selector = selector;
    }

    @Override
    public void onClick(View view) {
        switch (selector) {
            // --- store area: a search result row; its tag holds the row's resource ---
            case 2: {
                ResourceStoreSearchActivity.SearchResultsAdapter adapter = (ResourceStoreSearchActivity.SearchResultsAdapter) owner;
                Object tag = view.getTag();
                if (adapter.itemClickListener != null && tag instanceof ExternalResource) {
                    adapter.itemClickListener.onResourceClick((ExternalResource) tag);
                }
                break;
            }
        }
    }
}
