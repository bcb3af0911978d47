/*
 * Turns a tap on a resource card into either a returned choice, the details screen or the card's
 * own action. In selection mode every tap sends the resource back as the activity's result and
 * closes the list. Otherwise selector 1 runs performAction and every other selector opens the
 * details screen. performAction looks up the resource's product through BillingManager and picks a
 * purchase, a web page, or opening or downloading, from the resource's publish state, ownership
 * and type.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;

import com.jalrafen.audiobible.activity.ResourceListActivity;
import com.jalrafen.audiobible.activity.ResourceStoreItemDetailsActivity;
import com.jalrafen.audiobible.activity.WebActivity;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.billing.Product;
import com.jalrafen.resourcelib.ExternalResource;

/**
 * Click callback held by ResourceListActivity.ResourceAdapter for one resource card.
 * Selectors (ResourceListActivity): 0 card tapped, 1 action button, 2 details button.
 */
public final class ResourceListClickListener
{
    public final ResourceListActivity activity;
    public final byte selector;

    public ResourceListClickListener(ResourceListActivity activity, byte selector)
    {
        this.activity = activity;
        this.selector = selector;
    }

    public void onResourceClick(ExternalResource resource)
    {
        // A null resource ends the call before selection mode is checked, so nothing is returned
        // or opened.
        if (resource == null) {
            return;
        }
        // In selection mode every tap registers the resource as the choice.
        if (activity.hidePricesAndRegisterSelection) {
            // The caller gets both "sku" and "resourceID" so it can identify the chosen resource;
            // finish() closes the list right after.
            Intent result = new Intent();
            result.putExtra("sku", resource.sku);
            result.putExtra("resourceID", resource.resourceId);
            activity.setResult(Activity.RESULT_OK, result);
            activity.finish();
            return;
        }
        // Only selector 1 reaches performAction; 0, 2 and any unknown value fall through to the
        // details screen.
        switch (selector)
        {
            case 1:
                performAction(resource);
                break;
            case 0:
            case 2:
            default:
                Intent intent = new Intent(activity, ResourceStoreItemDetailsActivity.class);
                intent.putExtra("resourceID", resource.resourceId);
                activity.startActivity(intent);
                break;
        }
    }

    /** The action the card's button shows: buy, open, read, play/stop or download. */
    private void performAction(ExternalResource resource)
    {
        BillingManager billingManager = Managers.get(BillingManager.class);
        Product product = billingManager.findProductForResource(resource);
        // Taken for a published resource that is not owned: no product, or a product neither
        // purchased nor refundable. An unpublished resource always skips this branch, whatever its
        // product.
        if (!resource.unpublished && (product == null || !product.purchased && !product.refundable)) {
            // Only discontinued resources with a product offer a purchase here.
            if (resource.discontinued && product != null) {
                billingManager.launchPurchase(activity, product.sku);
            }
        } else if (resource.type.equalsIgnoreCase("Website")) {
            Intent intent = new Intent(activity, WebActivity.class);
            intent.putExtra("url", resource.downloadLink.resolveUrl());
            intent.putExtra("title", resource.title);
            activity.startActivity(intent);
        } else if (resource.type.equalsIgnoreCase("Audio") || resource.type.equalsIgnoreCase("eBook")) {
            // A downloaded file opens with its product, which may be null; otherwise its download
            // starts.
            if (resource.downloadLink.isDownloaded()) {
                activity.resourceHelper.openResource(resource, product, activity);
            } else {
                activity.resourceHelper.startDownload(resource, activity);
            }
        }
    }
}
