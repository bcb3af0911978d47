/*
 * Turns a tapped ExternalResource into an intent for ResourceStoreItemDetailsActivity, carrying
 * the resource's resourceId under "resourceID", and starts it from the owning fragment.
 */
package com.jalrafen.audiobible.fragment;

import android.content.Intent;

import com.jalrafen.audiobible.activity.ResourceStoreItemDetailsActivity;
import com.jalrafen.resourcelib.ExternalResource;

/**
 * Click callback of the category items grid: opens the tapped resource's details.
 */
public final class ResourceItemClickListener {
    public final ResourceStoreCategoryItemsFragment fragment;

    public ResourceItemClickListener(ResourceStoreCategoryItemsFragment fragment) {
        this.fragment = fragment;
    }

    public void onResourceClick(ExternalResource resource) {
        // A null resource, or a fragment with no activity to build the intent from, ends the click
        // with nothing opened.
        if (resource == null || fragment.getActivity() == null) {
            return;
        }
        Intent intent = new Intent(fragment.getActivity(), ResourceStoreItemDetailsActivity.class);
        intent.putExtra("resourceID", resource.resourceId);
        fragment.startActivity(intent);
    }
}
