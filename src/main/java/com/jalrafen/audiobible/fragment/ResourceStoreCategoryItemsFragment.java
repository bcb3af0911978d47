/*
 * Shows a grid of store resources for one category, for every resource, or for those linked to a
 * Bible position, optionally narrowed to owned or position-related items. onViewCreated reads the
 * arguments into fields, may show a message dialog, and calls loadItems. loadItems fetches and
 * filters resources, then installs a new ResourceCategoryItemAdapter with a click listener. The
 * resource helper built in onViewCreated is connected in onStart and released in onDestroy. Its
 * IResourceUpdater callbacks either rebuild the list through loadItems or rebind the current rows
 * through refreshAdapter, which also runs on every resume.
 */
package com.jalrafen.audiobible.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.os.BundleCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.resources.IResourceUpdater;
import com.jalrafen.audiobible.data.resources.ResourceActivityHelper;
import com.jalrafen.audiobible.data.resources.ResourceManager;
import com.jalrafen.audiobible.databinding.FragmentResourceStoreCategoryItemsBinding;
import com.jalrafen.audiobible.databinding.ResourceItemLargeLayoutBinding;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.billing.Product;
import com.jalrafen.resourcelib.ExternalResource;

import java.util.ArrayList;
import java.util.List;

import org.dortefen.lcmbible.R;

import unnamed.ViewBindingErrors;

public class ResourceStoreCategoryItemsFragment extends Fragment implements IResourceUpdater {

    /**
     * Built by hand from the looked-up recycler view; it is null after onDestroyView, and both
     * loadItems and refreshAdapter check for that.
     */
    public FragmentResourceStoreCategoryItemsBinding binding;
    /**
     * Outlives the view: it is released in onDestroy, not in onDestroyView.
     */
    public ResourceActivityHelper activityHelper;

    /**
     * Either "all", "position" (both matched ignoring case) or a category name; an empty argument
     * becomes "all".
     */
    public String resourceCategory;
    /**
     * Position used both for the "position" category and for the related-only filter.
     */
    public BiblePosition relatedPosition;
    public String title;

    /**
     * Stays false when no non-empty related position was passed in.
     */
    public boolean showRelatedContentOnly;
    /**
     * When true, loadItems applies the ownership rules to each resource before adding it.
     */
    public boolean showOwnedContentOnly;

    // *********************************************************************************************
    // Lifecycle Methods
    // *********************************************************************************************

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false; the fragment manager adds the returned view to the container.
        View view = inflater.inflate(R.layout.fragment_resource_store_category_items, container, false);
        RecyclerView recyclerView = ViewBindings.findChildViewById(view,
                R.id.resource_category_items_recycler_view);
        // The binding is only built when the recycler view exists; otherwise the missing id is
        // reported and no view is returned.
        if (recyclerView != null) {
            LinearLayout rootLayout = (LinearLayout) view;
            binding = new FragmentResourceStoreCategoryItemsBinding(rootLayout, recyclerView);
            return rootLayout;
        }
        ViewBindingErrors.missingView("Missing required view with ID: "
                .concat(view.getResources().getResourceName(R.id.resource_category_items_recycler_view)));
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebinds the existing rows on every resume; before any adapter is set, this does nothing.
        refreshAdapter();
    }

    @Override
    public void onStart() {
        super.onStart();

        // onViewCreated runs before onStart for a new view, so the helper normally exists by now.
        if (activityHelper != null) {
            activityHelper.connect();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // When the view is recreated, the previous helper's listeners are unregistered first so
        // that two helpers never stay registered at once.
        if (activityHelper != null)
            activityHelper.unregisterListeners();
        activityHelper = new ResourceActivityHelper(this, this.requireContext());

        // The column count comes from resources, so it can differ between device configurations.
        int numColumns = this.getResources().getInteger(R.integer.card_column_count);
        GridLayoutManager layoutManager = new GridLayoutManager(this.requireContext(), numColumns);
        binding.itemsRecycler.setLayoutManager(layoutManager);

        Bundle args = this.getArguments();
        if (args != null) {
            // Get the category in which to show items from the arguments
            resourceCategory = args.getString("resourceCategory");

            // If the resource category is null or empty, default to all
            if (resourceCategory == null || resourceCategory.length() == 0) {
                resourceCategory = "all";
            }

            // Determine if only related content should be shown
            showRelatedContentOnly = args.getBoolean("showRelatedContentOnly", false);
            relatedPosition = BundleCompat.getParcelable(args, "relatedPosition",
                    BiblePosition.class);

            // If no related position was passed in or it is empty, turn off the flag
            if (relatedPosition == null || relatedPosition.isEmpty()) {
                // Related-only filtering needs a usable position; without one, the flag is dropped
                // rather than filtering out everything.
                showRelatedContentOnly = false;
            }

            // Determine if only owned content should be shown
            showOwnedContentOnly = args.getBoolean("showOwnedContentOnly", false);

            args.getBoolean("hidePricesAndRegisterSelection", false);

            title = args.getString("title");
            String message = args.getString("message");

            // Check to see if a message to show has been passed in
            if (message != null && message.length() > 0) {
                // The dialog reuses the title argument and has no button handler, so OK only
                // dismisses it.
                new AlertDialog.Builder(this.requireContext())
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(getString(R.string.ok), null)
                        .show();
            }

            // Load the items for the specified category
            loadItems();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Only place the helper is released; view destruction keeps it.
        if (activityHelper != null) {
            // Unregister listeners from the resource manager
            activityHelper.unregisterListeners();
            activityHelper = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The helper is kept here, so its callbacks can still fire; loadItems and refreshAdapter
        // then return without touching the view.
        binding = null;
    }

    // *********************************************************************************************
    // OVERRIDE METHODS
    // *********************************************************************************************

    // IResourceUpdater Methods
    @Override public void onItemsChanged() { refreshAdapter(); }
    /**
     * Left empty, as is onResourceDownloaded below.
     */
    @Override public void onServiceReady() { }

    @Override
    public void onAudioStateChanged() {
        refreshAdapter();
    }

    @Override
    public void onResourceDownloaded(ExternalResource resource) {
    }

    @Override
    public void onResourcesUpdated() {
        // Refetches and refilters everything, replacing the adapter.
        loadItems();
    }

    // *********************************************************************************************
    // INTERFACES
    // *********************************************************************************************

    public interface OnResourceClickListener {
    }

    // *********************************************************************************************
    // PUBLIC METHODS
    // *********************************************************************************************

    public void loadItems() {
        // Callbacks can arrive between onDestroyView and a new view, when there is nothing to
        // fill.
        if (binding == null) {
            return;
        }
        ExternalResource[] resources;
        ResourceManager resourceManager = Managers.get(ResourceManager.class);

        // Get the resources
        if (resourceCategory.equalsIgnoreCase("all")) {
            // The activity title falls back to a generic string only when no title argument was
            // given.
            resources = resourceManager.getResources();
            this.requireActivity().setTitle(title != null ? title : getString(R.string.related_content_string));

        } else if (resourceCategory.equalsIgnoreCase("position")) {
            resources = resourceManager.getResourcesForPosition(relatedPosition);
            // Without a title argument, the position's formal name is used, or an empty title if
            // there is no position.
            this.requireActivity().setTitle(title != null ? title :
                    relatedPosition != null ? relatedPosition.toFormalName() : "");
        } else {
            String category = resourceCategory;
            resources = resourceManager.getProvider().getResourcesForCategory(category);
            // Only the single-category branch sorts; the other branches keep the manager's own
            // order.
            ResourceManager.sortResources(resources);
            this.requireActivity().setTitle(title != null ? title : resourceCategory);
        }

        // With a null array, the current adapter is left in place unchanged.
        if (resources != null) {
            ArrayList<ExternalResource> resourceList = new ArrayList<>();
            for (ExternalResource resource : resources) {

                if (showOwnedContentOnly) {
                    BillingManager billingManager = Managers.get(BillingManager.class);

                    // Determine if the resource is downloaded
                    boolean hasDownload = resource.downloadLink != null
                            && resource.downloadLink.exists();

                    // A resource is kept only if it is purchasable or is unpublished with a
                    // download, and only if it has a non-refundable product or is unpublished with
                    // a download. An unpublished resource whose download link passes exists() is
                    // therefore always kept. A published resource with no product is dropped.
                    if (!resource.purchasable && (!resource.unpublished || !hasDownload)) {
                        continue;
                    }

                    // Get the product associated with the resource
                    Product product = billingManager.findProductForResource(resource);

                    // Despite the name, this is true when there is no product or the product is
                    // not refundable.
                    boolean isRefunded = product == null || !product.refundable;

                    // Worked cases: a published, purchasable resource with a refundable product is
                    // kept; the same resource with a non-refundable product is dropped; an
                    // unpublished resource with an existing download passes both checks whatever
                    // its product.
                    if (isRefunded && (!resource.unpublished || !hasDownload)) {
                        continue;
                    }
                }

                // If showing related content only and the resource isn't related, don't add it
                if (showRelatedContentOnly) {
                    // The related list is fetched again for each resource, and membership is
                    // tested with the list's contains, so it depends on how ExternalResource
                    // defines equality.
                    ResourceManager resourceManager2 = Managers.get(ResourceManager.class);
                    List<ExternalResource> relatedList = resourceManager2
                            .getSortedResourcesForPosition(relatedPosition);
                    if (!relatedList.contains(resource)) {
                        continue;
                    }
                }
                resourceList.add(resource);
            }
            // A new adapter is built over the filtered list each time, even when that list is
            // empty.
            ResourceCategoryItemAdapter adapter = new ResourceCategoryItemAdapter(
                    this.requireContext(), resourceList);
            // The listener is created with this fragment and attached to the adapter before the
            // adapter is installed.
            adapter.clickListener = new ResourceItemClickListener(
                    ResourceStoreCategoryItemsFragment.this);
            binding.itemsRecycler.setAdapter(adapter);
        }
    }

    public void refreshAdapter() {
        // Called from the onItemsChanged and onAudioStateChanged callbacks, which may arrive
        // while the view does not exist; then nothing is refreshed.
        if (binding != null && binding.itemsRecycler.getAdapter() != null) {
            // Rebinding every row re-queries the billing manager, so price text follows product
            // changes without refiltering the list.
            binding.itemsRecycler.getAdapter().notifyDataSetChanged();
        }
    }

    // *********************************************************************************************
    // INNER CLASSES
    // *********************************************************************************************

    public static class ResourceCategoryItemViewHolder extends RecyclerView.ViewHolder {

        public final ResourceItemLargeLayoutBinding binding;

        public ResourceCategoryItemViewHolder(ResourceItemLargeLayoutBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }

    /**
     * Binds each ExternalResource to a large card showing its title, type, preview image and price
     * text.
     */
    public static class ResourceCategoryItemAdapter extends RecyclerView.Adapter<ResourceCategoryItemViewHolder> {

        public final Context context;
        /**
         * Filtered list built by loadItems; positions map directly to it.
         */
        public final ArrayList<ExternalResource> items;

        public final LayoutInflater inflater;
        /**
         * Set by loadItems right after construction.
         */
        public ResourceItemClickListener clickListener;

        public ResourceCategoryItemAdapter(Context context, ArrayList<ExternalResource> items) {
            this.context = context;
            // Created once so every onCreateViewHolder call reuses it.
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        @NonNull
        @Override
        public ResourceCategoryItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ResourceItemLargeLayoutBinding binding =
                    ResourceItemLargeLayoutBinding.inflate(inflater, parent);
            ResourceCategoryItemViewHolder viewHolder =
                    new ResourceCategoryItemViewHolder(binding);

            // The listener is attached once per holder, not per bind; the resource for the clicked
            // row is found through the tag that onBindViewHolder sets.
            viewHolder.itemView.setOnClickListener(new SignOutClickListener(
                    ResourceCategoryItemAdapter.this, (byte) 2));

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull ResourceCategoryItemViewHolder itemHolder, int position) {
            ResourceItemLargeLayoutBinding binding = itemHolder.binding;
            BillingManager billingManager = Managers.get(BillingManager.class);
            ExternalResource resource = this.items.get(position);

            // The product is looked up on every bind, so a refresh reflects current billing data.
            Product product = billingManager.findProductForResource(resource);

            binding.titleTextView.setText(resource.name);

            TextView typeTextView = binding.typeTextView;
            TextView priceTextView = binding.priceTextView;

            typeTextView.setText(resource.type);

            // The image is only replaced when a preview link exists, and its path is trimmed of
            // surrounding whitespace first.
            if (resource.previewLink != null) {
                binding.imageView.setImageURL(resource.previewLink.path.trim());
            }

            // The tag is updated on every bind, so after recycling it always holds the resource
            // currently shown.
            itemHolder.itemView.setTag(resource);

            // Checked first, so an unpublished resource reads as free even if a product matches
            // it.
            if (resource.unpublished) {
                priceTextView.setText(context.getString(R.string.free));

            } else if (product != null && !product.refundable) {
                priceTextView.setText(product.priceCurrency);

            } else {
                // Cleared so that a recycled card does not keep another resource's price.
                priceTextView.setText(null);
            }
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }
    }
}
