/*
 * Builds a TV browse screen of playable resources: it hosts a child browse fragment, fills it with
 * rows of resource cards and opens a details screen when a card is clicked. onCreateView connects
 * a ResourceActivityHelper with this fragment as its updater, installs the browse fragment with an
 * empty row adapter, shows an overlay and tries a first loadRows. loadRows runs again from the
 * resource and item change callbacks, and each time it replaces the whole adapter and hides the
 * overlay once resources are available. onDestroyView unregisters the helper's listeners and drops
 * the helper, so a later onCreateView starts with a fresh one.
 */
package com.jalrafen.audiobible.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import com.jalrafen.audiobible.activity.TvResourceDetailsActivity;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.resources.IResourceUpdater;
import com.jalrafen.audiobible.data.resources.ResourceActivityHelper;
import com.jalrafen.audiobible.data.resources.ResourceManager;
import com.jalrafen.audiobible.databinding.ActivityTvBrowseBinding;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.widget.TvFocusHelper;
import com.jalrafen.audiobible.widget.TvItemPresenter;
import com.jalrafen.resourcelib.Category;
import com.jalrafen.resourcelib.ExternalResource;

import org.dortefen.lcmbible.R;

public class TvResourcesFragment extends TvFragment
    implements IResourceUpdater, OnItemViewClickedListener, TvFocusHelper {
    /**
     * Created and connected in onCreateView and set to null in onDestroyView, so it exists only
     * while the fragment has a view.
     */
    public ResourceActivityHelper resourceHelper;
    /**
     * Child fragment that shows the rows; loadRows pushes an adapter to it only when it is
     * non-null.
     */
    public TvBrowseFragment browseFragment;
    /**
     * Handed to the browse fragment as its focusButton when the browse fragment is created.
     */
    public Button browseButton;

    /**
     * Matches only the exact, case-sensitive type strings Audio, Video and Series; the type must
     * be non-null because equals is called on it.
     */
    public static boolean isPlayableResource(ExternalResource resource) {
        return resource.type.equals("Audio")
                || resource.type.equals("Video")
                || resource.type.equals("Series");
    }

    @Override
    public final void requestBrowseFocus() {
        // Focus goes to the root view of the browse fragment's main fragment; if either that
        // fragment or its view is missing, nothing happens.
        Fragment fragment = browseFragment.getMainFragment();
        if (fragment != null) {
            View view = fragment.getView();
            if (view != null) {
                view.requestFocus();
            }
        }
    }

    @Override
    public final void onResourceDownloaded(ExternalResource er) {}

    @Override
    public final void onAudioStateChanged() {}

    @Override
    public final void onResourcesUpdated() {
        // Both change callbacks rebuild every row from scratch rather than patching the current
        // adapter.
        loadRows();
    }

    @Override
    public final void onItemsChanged() {
        loadRows();
    }

    public final void loadRows() {
        ResourceManager resourceManager = Managers.get(ResourceManager.class);
        // Rows are built only when the resource manager is initialized, the host activity is not
        // finishing and at least one resource exists; otherwise the adapter and overlay stay as
        // they were until a later callback calls this again.
        if (Managers.isInitialized(ResourceManager.class)
                && !requireActivity().isFinishing()
                && resourceManager.getResources().length > 0) {
            hideOverlay();
            // A new adapter on each call, so rows from an earlier load never linger.
            ArrayObjectAdapter rowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
            BillingManager billingManager = Managers.get(BillingManager.class);
            // My purchases
            ArrayObjectAdapter myPurchasesCards =
                    new ArrayObjectAdapter(new TvItemPresenter(2, false));
            for (ExternalResource resource : resourceManager.getResources()) {
                if (isPlayableResource(resource)) {
                    // Unpublished resources skip the entitlement check and go straight into the
                    // purchases row; published ones need an entitlement for their fileName or,
                    // failing that, for their author. Example: a published Audio whose fileName is
                    // not entitled but whose author is still gets a card.
                    if (!resource.unpublished) {
                        boolean entitled = resource.fileName != null
                                && billingManager.isEntitled(resource.fileName, null);
                        if (!entitled && resource.author != null) {
                            entitled = billingManager.isEntitled(resource.author, null);
                        }
                        if (!entitled) {
                            continue;
                        }
                    }
                    myPurchasesCards.add(resource);
                }
            }
            // The purchases row is added only when it has cards, and because it is added before
            // any category row it is the first row whenever it appears.
            if (myPurchasesCards.size() > 0) {
                HeaderItem myPurchasesHeader = new HeaderItem(getString(R.string.my_purchases_title));
                rowsAdapter.add(new ListRow(myPurchasesHeader, myPurchasesCards));
            }

            for (Category category : resourceManager.getProvider().getCategories()) {
                ArrayObjectAdapter cards =
                        new ArrayObjectAdapter(new TvItemPresenter(2, false));
                ExternalResource[] resources =
                        resourceManager.getProvider().getResourcesForCategory(category);
                // Cards are added in the order the array has after ResourceManager.sortResources
                // runs on it.
                ResourceManager.sortResources(resources);
                // Only the category's playable resources are added to the row.
                for (ExternalResource resource : resources) {
                    if (!isPlayableResource(resource)) {
                        continue;
                    }
                    cards.add(resource);
                }
                // Categories with no playable resources get no row; a resource can appear both
                // here and in the purchases row.
                if (cards.size() > 0) {
                    HeaderItem categoryRowHeader = new HeaderItem(category.name);
                    rowsAdapter.add(new ListRow(categoryRowHeader, cards));
                }
            }

            if (browseFragment != null) {
                // Setting the new adapter and registering this fragment as the click listener
                // again on each load keeps card clicks routed to onItemClicked.
                browseFragment.setAdapter(rowsAdapter);
                browseFragment.setOnItemViewClickedListener(this);
            }
        }
    }

    @Nullable
    @Override
    public final View onCreateView(
            LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        binding = ActivityTvBrowseBinding.inflate(inflater, container);
        final RelativeLayout layout = binding.rootLayout;

        // The helper receives this fragment as its IResourceUpdater, whose callbacks re-run
        // loadRows; a new helper is created and connected every time the view is created.
        resourceHelper = new ResourceActivityHelper(this, getContext());
        resourceHelper.connect();

        browseFragment = new TvBrowseFragment();
        browseFragment.focusButton = browseButton;
        int resourceColor = getResources().getColor(R.color.app_bar_color, null);
        browseFragment.setBrandColor(resourceColor);
        // An empty adapter is set first so the browse fragment has an adapter before any data is
        // loaded.
        ArrayObjectAdapter rowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());

        if (browseFragment != null) {
            browseFragment.setAdapter(rowsAdapter);
            browseFragment.setOnItemViewClickedListener(this);
        }

        FragmentManager childFragments = getChildFragmentManager();
        FragmentTransaction transaction = childFragments.beginTransaction();
        // replace removes whatever is already in fragment_container, so recreating the view does
        // not stack browse fragments.
        transaction.replace(R.id.fragment_container, browseFragment, null);
        transaction.commit();

        // The overlay is shown before loadRows, and loadRows hides it only once resources are
        // present, so it stays up while data is still missing.
        showOverlay(null, false);
        loadRows();

        return layout;
    }

    @Override
    public final void onItemClicked(
            Presenter.ViewHolder itemViewHolder,
            Object item,
            RowPresenter.ViewHolder rowViewHolder,
            Row row) {
        Row r = (Row) row;

        // Only ExternalResource cards open details; the resource id travels to
        // TvResourceDetailsActivity as the extra named id.
        if (item instanceof ExternalResource) {
            ExternalResource resource = (ExternalResource) item;
            Intent intent = new Intent(getContext(), TvResourceDetailsActivity.class);
            intent.putExtra("id", resource.id);
            startActivity(intent);
        }
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // The null check makes a second call harmless, and clearing the field lets the next
        // onCreateView create and connect a new helper.
        if (resourceHelper != null) {
            resourceHelper.unregisterListeners();
            resourceHelper = null;
        }
    }

    @Override
    public final void onServiceReady() {}
}
