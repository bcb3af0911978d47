package com.jalrafen.audiobible.activity;

import android.content.Intent;

import androidx.annotation.NonNull;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.jalrafen.resourcelib.ExternalResource;

/**
 * Built with a ResourceStoreActivity.TabFragmentAdapter it names each tab from the adapter's
 * titles; built with a ResourceStoreSearchActivity it is the search results' click callback,
 * opening the details screen of the tapped resource.
 */
public final class TabConfigurationListener implements TabLayoutMediator.TabConfigurationStrategy {
    public final ResourceStoreActivity.TabFragmentAdapter adapter;
    public final ResourceStoreSearchActivity activity;

    public TabConfigurationListener(ResourceStoreActivity.TabFragmentAdapter adapter) {
        this.adapter = adapter;
        this.activity = null;
    }

    public TabConfigurationListener(ResourceStoreSearchActivity activity) {
        this.adapter = null;
        this.activity = activity;
    }

    @Override
    public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
        if (adapter != null && position < adapter.titles.size()) {
            tab.setText(adapter.titles.get(position));
        }
    }

    public void onResourceClick(ExternalResource resource) {
        if (activity == null || resource == null) {
            return;
        }
        Intent intent = new Intent(activity, ResourceStoreItemDetailsActivity.class);
        intent.putExtra("resourceID", resource.resourceId);
        activity.startActivity(intent);
    }
}
