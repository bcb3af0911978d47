/*
 * Routes a button click on the resource details screen to the action picked by the selector byte
 * fixed at construction. Each click reads the fragment's current resource and activity helper
 * anew, so the listener keeps working when those fields change. A selector outside 0 to 5 does
 * nothing.
 */
package unnamed;

import android.view.View;

import com.jalrafen.audiobible.app.AudioService;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.resources.ResourceActivityHelper;
import com.jalrafen.audiobible.fragment.ResourceStoreItemDetailsFragment;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.resourcelib.ExternalResource;

/**
 * Buttons of the resource details screen. Selectors (ResourceStoreItemDetailsFragment): 0 buy,
 * 1 rent, 2 preview, 3 download, 4 delete, 5 play/pause.
 */
public final class ActionClickListener implements View.OnClickListener
{
    public final ResourceStoreItemDetailsFragment fragment;
    public final byte selector;

    public ActionClickListener(ResourceStoreItemDetailsFragment fragment, byte selector)
    {
        this.fragment = fragment;
        this.selector = selector;
    }

    @Override
    public void onClick(View view)
    {
        ExternalResource resource = fragment.resource;
        // A detached fragment has no activity, and every action below needs one.
        if (resource == null || fragment.getActivity() == null) {
            return;
        }
        // The helper may be null: download, delete and play check for it, while buy, rent and
        // preview do not use it.
        ResourceActivityHelper helper = fragment.activityHelper;
        switch (selector)
        {
            case 0:
                // Buy and rent share startPurchase, and the boolean chooses rent.
                fragment.startPurchase(resource, false);
                break;
            case 1:
                fragment.startPurchase(resource, true);
                break;
            case 2:
                // Without a preview link nothing happens. Otherwise the resolved URL plays along
                // with the product BillingManager maps to the resource.
                if (resource.previewLink != null) {
                    BillingManager billingManager = Managers.get(BillingManager.class);
                    ResourceActivityHelper.startMediaPlayer(resource.previewLink.resolveUrl(), resource,
                            billingManager.getProductForResource(resource), fragment.getActivity());
                }
                break;
            case 3:
                if (helper != null) helper.startDownload(resource, fragment.getActivity());
                break;
            case 4:
                if (helper != null) helper.confirmDelete(resource, fragment.getActivity());
                break;
            case 5:
                if (helper != null) {
                    AudioService service = helper.audioHelper.service;
                    // A playing resource is paused; otherwise it is loaded and played.
                    if (helper.isPlaying(resource) && service != null) {
                        service.pausePlayback(true);
                    } else {
                        helper.playAudio(resource);
                    }
                    // Refreshes the views so the play and pause button shows the new state.
                    fragment.updateViews();
                }
                break;
        }
    }
}
