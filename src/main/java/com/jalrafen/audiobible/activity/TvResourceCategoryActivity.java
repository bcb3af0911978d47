/*
 * Shows a five-column grid of the resources in the category named by the launching intent and
 * titles the screen with that name. The purchases category lists the resources the billing manager
 * reports as entitled. Any other category lists the provider's resources for it in
 * ResourceManager's sort order. Choosing an item opens its details screen by id.
 */
package com.jalrafen.audiobible.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.leanback.widget.ArrayObjectAdapter;

import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.resources.ResourceManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.widget.TvItemPresenter;
import com.jalrafen.resourcelib.ExternalResource;

import org.dortefen.lcmbible.R;

public class TvResourceCategoryActivity extends TvBrowseActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setupFragment();
        
        Intent intent = getIntent();
        String category = intent.getStringExtra("category");

        // Without a category extra the screen gets no title and no content adapter.
        if(category != null) {
            setTitle(category);
            if (gridFragment != null) {
                gridFragment.getGridPresenter().setNumberOfColumns(5);
            }

            ResourceManager resourceManager = Managers.get(ResourceManager.class);
            BillingManager billingManager = Managers.get(BillingManager.class);
            TvItemPresenter presenter = new TvItemPresenter(2, false);
            ArrayObjectAdapter adapter = new ArrayObjectAdapter(presenter);


            if (category.equalsIgnoreCase(getString(R.string.my_purchases_title))) {
                for (ExternalResource resource : resourceManager.getResources()) {

                    // otherwise the resource is listed only when owned under one of its identifiers
                    if (!resource.unpublished || !resource.downloadLink.isAvailable()) {
                        // Unpublished resources with an available download link skip this check
                        // and always appear. For the rest, the file name is tried first and the
                        // author second, and a null value in either is skipped.
                        boolean isEntitled = resource.fileName != null && billingManager.isEntitled(resource.fileName, null);
                        if (!isEntitled && resource.author != null) {
                            isEntitled = billingManager.isEntitled(resource.author, null);
                        }
                        if (!isEntitled) {
                            continue;
                        }
                    }
                    adapter.add(resource);
                }
            } else {
                ExternalResource[] categoryResources = resourceManager.getProvider().getResourcesForCategory(category);
                ResourceManager.sortResources(categoryResources);

                for(ExternalResource resource : categoryResources) {
                    adapter.add(resource);
                }
            }

            setContentAdapter(adapter);
        }
    }

    @Override
    public final void openItem(Object item) {
        // Items are the ExternalResource objects added above, and the details screen receives only
        // the resource id.
        ExternalResource resource = (ExternalResource) item;

        Intent intent = new Intent(TvResourceCategoryActivity.this, TvResourceDetailsActivity.class);
        intent.putExtra("id", resource.id);
        startActivity(intent);
    }
}
