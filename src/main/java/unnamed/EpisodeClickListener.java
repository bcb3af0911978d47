/*
 * Handles taps in ResourceStoreItemDetailsFragment. Each instance is built with either an episode
 * or a product, never both, and the selector decides which action runs. Selector 0 opens the
 * details screen for the stored episode; selector 1 passes the fragment's current resource and the
 * stored product to its activity helper.
 */
package unnamed;

import android.content.Intent;
import android.view.View;

import com.jalrafen.audiobible.activity.ResourceStoreItemDetailsActivity;
import com.jalrafen.audiobible.fragment.ResourceStoreItemDetailsFragment;
import com.jalrafen.billing.Product;
import com.jalrafen.resourcelib.ExternalResource;

/**
 * Selectors (ResourceStoreItemDetailsFragment): 0 an episode row opens that episode's details;
 * 1 the open button opens (reads, streams or visits) the shown resource.
 */
public final class EpisodeClickListener implements View.OnClickListener
{
    public final ResourceStoreItemDetailsFragment fragment;
    public final ExternalResource episode;
    public final Product product;
    public final byte selector;

    /**
     * Built this way, product stays null, so selector 1 would pass a null product to openResource.
     */
    public EpisodeClickListener(ResourceStoreItemDetailsFragment fragment, ExternalResource episode, byte selector)
    {
        this.fragment = fragment;
        this.episode = episode;
        this.product = null;
        this.selector = selector;
    }

    public EpisodeClickListener(ResourceStoreItemDetailsFragment fragment, Product product, byte selector)
    {
        this.fragment = fragment;
        this.episode = null;
        this.product = product;
        this.selector = selector;
    }

    @Override
    public void onClick(View view)
    {
        // A fragment that is not attached has no activity, which both the Intent and openResource
        // need, so the click is dropped.
        if (fragment.getActivity() == null) {
            return;
        }
        switch (selector)
        {
            case 0:
                // An instance built with the product constructor has no episode, so selector 0
                // then does nothing.
                if (episode != null) {
                    Intent intent = new Intent(fragment.getActivity(), ResourceStoreItemDetailsActivity.class);
                    intent.putExtra("resourceID", episode.resourceId);
                    fragment.startActivity(intent);
                }
                break;
            case 1:
                // The resource and helper are read at click time, so taps before the fragment has
                // set them are ignored.
                if (fragment.resource != null && fragment.activityHelper != null) {
                    fragment.activityHelper.openResource(fragment.resource, product, fragment.getActivity());
                }
                break;
        }
    }
}
