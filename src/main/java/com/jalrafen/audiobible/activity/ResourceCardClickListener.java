/*
 * Routes a click on one part of a resource card to the matching adapter callback. The resource
 * comes from the clicked view's tag, so one listener per selector can serve every row, and for the
 * card body the view id tells the details button apart.
 */
package com.jalrafen.audiobible.activity;

import android.view.View;

import com.jalrafen.resourcelib.ExternalResource;

import org.dortefen.lcmbible.R;

/**
 * Click handler of the views of one resource card; the resource is read from the clicked view's
 * tag (set on every bind). Selectors (ResourceAdapter): 0 action button, 1 card or details
 * button, 2 delete button.
 */
public final class ResourceCardClickListener implements View.OnClickListener {
    public final ResourceListActivity.ResourceAdapter adapter;
    public final byte selector;

    public ResourceCardClickListener(ResourceListActivity.ResourceAdapter adapter, byte selector) {
        this.adapter = adapter;
        this.selector = selector;
    }

    @Override
    public void onClick(View view) {
        Object tag = view.getTag();
        // A view with no tag or with another kind of tag is ignored.
        if (!(tag instanceof ExternalResource)) {
            return;
        }
        ExternalResource resource = (ExternalResource) tag;
        switch (selector) {
            case 0:
                if (adapter.onActionClickListener != null) {
                    adapter.onActionClickListener.onResourceClick(resource);
                }
                break;
            case 1:
                // The details callback is used only for the details button; with no details
                // callback set, that button falls back to the item callback like the card itself.
                if (view.getId() == R.id.resource_card_details_button && adapter.onDetailsClickListener != null) {
                    adapter.onDetailsClickListener.onResourceClick(resource);
                } else if (adapter.onItemClickListener != null) {
                    adapter.onItemClickListener.onResourceClick(resource);
                }
                break;
            case 2:
                // Without a resource helper on the activity the delete click does nothing.
                if (adapter.activity.resourceHelper != null) {
                    adapter.activity.resourceHelper.confirmDelete(resource, adapter.activity);
                }
                break;
        }
    }
}
