/*
 * Handles the featured header's buttons by reading the clicked view's tag. Because of that, one
 * listener per selector serves whatever item the header currently shows. Selector 0 starts a
 * purchase of the tagged product's SKU through BillingManager; selector 1 opens the details screen
 * for the tagged resource's id.
 */
package unnamed;

import android.content.Intent;
import android.view.View;

import com.jalrafen.audiobible.activity.ResourceCategoriesActivity;
import com.jalrafen.audiobible.activity.ResourceStoreItemDetailsActivity;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.billing.Product;
import com.jalrafen.resourcelib.ExternalResource;

/**
 * Buttons of the featured header in ResourceCategoriesActivity. Selectors: 0 buy button (its tag
 * holds the product), 1 details button (its tag holds the resource).
 */
public final class FeaturedResourceClickListener implements View.OnClickListener
{
    public final ResourceCategoriesActivity activity;
    public final byte selector;

    public FeaturedResourceClickListener(ResourceCategoriesActivity activity, byte selector)
    {
        this.activity = activity;
        this.selector = selector;
    }

    @Override
    public void onClick(View view)
    {
        // The tag is read at click time, and each instanceof check also rejects null, so an
        // untagged or wrongly tagged button does nothing.
        Object tag = view.getTag();
        switch (selector)
        {
            case 0:
                if (tag instanceof Product) {
                    // The billing manager is fetched from the Managers registry on each click.
                    BillingManager billingManager = Managers.get(BillingManager.class);
                    billingManager.launchPurchase(activity, ((Product) tag).sku);
                }
                break;
            case 1:
                if (tag instanceof ExternalResource) {
                    Intent intent = new Intent(activity, ResourceStoreItemDetailsActivity.class);
                    // The details screen gets the resource id under "resourceID", the same key
                    // EpisodeClickListener uses.
                    intent.putExtra("resourceID", ((ExternalResource) tag).resourceId);
                    activity.startActivity(intent);
                }
                break;
        }
    }
}
