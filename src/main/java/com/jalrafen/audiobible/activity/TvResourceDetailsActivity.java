/*
 * Shows one store resource on a TV and opens it with a single button press. onCreate connects a
 * ResourceActivityHelper, looks up the resource in ResourceManager by the "id" extra, fills the
 * text views and focuses the button. The button asks BillingManager for the resource's product and
 * passes both to the helper. The helper is disconnected in onDestroy.
 */
package com.jalrafen.audiobible.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.resources.IResourceUpdater;
import com.jalrafen.audiobible.data.resources.ResourceActivityHelper;
import com.jalrafen.audiobible.data.resources.ResourceManager;
import com.jalrafen.billing.Product;
import com.jalrafen.resourcelib.ExternalResource;

import org.dortefen.lcmbible.R;

/**
 * Details of one store resource (extra "id"): title, author, description and one button that
 * opens (plays, reads) the resource through ResourceActivityHelper, which also handles purchases.
 */
public class TvResourceDetailsActivity extends TvActivity implements IResourceUpdater {

    public ResourceActivityHelper helper;
    public ExternalResource resource;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tv_resource_details);

        helper = new ResourceActivityHelper(this, this);
        helper.connect();

        ResourceManager resourceManager = ResourceManager.getInstance();
        String id = getIntent().getStringExtra("id");
        // The lookup needs a manager, a provider and an id; if any of them is missing, or no
        // resource has that id, resource stays null.
        resource = resourceManager != null && resourceManager.getProvider() != null && id != null ? resourceManager.getResourceById(id) : null;
        if (resource == null) {
            // When the resource is missing the screen only shows an error whose OK closes it, and
            // the button never gets a listener, so onActionClick always sees a resource.
            showMessage(getString(R.string.tv_feed_error), (dialog, which) -> finish());
            return;
        }

        ((TextView) findViewById(R.id.tv_resource_details_title_text_view)).setText(resource.name);
        ((TextView) findViewById(R.id.tv_resource_details_author_text_view)).setText(resource.language);
        ((TextView) findViewById(R.id.tv_resource_details_description_text_view)).setText(resource.version);
        Button actionButton = findViewById(R.id.tv_resource_details_action_button);
        actionButton.setOnClickListener(this::onActionClick);
        actionButton.requestFocus();
    }

    public final void onActionClick(View view) {
        BillingManager billingManager = BillingManager.getInstance();
        // With no billing manager the product is null and the helper gets the resource alone.
        Product product = billingManager != null ? billingManager.getProductForResource(resource) : null;
        helper.openResource(resource, product, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (helper != null)
            helper.disconnect();
    }

    /**
     * The update callbacks are left empty because nothing shown here is refreshed when resources
     * change.
     */
    @Override
    public void onResourcesUpdated() {
    }

    @Override
    public void onItemsChanged() {
    }

    @Override
    public void onAudioStateChanged() {
    }

    @Override
    public void onServiceReady() {
    }

    @Override
    public void onResourceDownloaded(ExternalResource downloaded) {
    }
}
