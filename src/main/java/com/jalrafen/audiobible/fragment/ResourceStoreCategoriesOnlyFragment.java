/*
 * Shows the resource store's categories as one vertical list, in which each category type is a
 * header row followed by one banner row for each category of that type. When the view is created,
 * it builds a resource helper with this fragment as its listener, asks the billing manager to
 * refresh prices, and calls loadCategories. loadCategories reads the grouped categories from the
 * resource manager's provider and installs a fresh CategoriesAdapter. onResourcesUpdated rebuilds
 * the list the same way while the host activity is alive. The adapter tells rows apart by element
 * type: a String becomes a header and a Category becomes a banner.
 */
package com.jalrafen.audiobible.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.resources.IResourceUpdater;
import com.jalrafen.audiobible.data.resources.ResourceActivityHelper;
import com.jalrafen.audiobible.data.resources.ResourceManager;
import com.jalrafen.audiobible.databinding.FragmentResourceStoreCategoriesBinding;
import com.jalrafen.audiobible.databinding.ResourceCategoryBannerLayoutBinding;
import com.jalrafen.audiobible.databinding.ResourceCategoryHeaderBinding;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.widget.FSImageView;
import com.jalrafen.resourcelib.Category;
import com.jalrafen.resourcelib.ExternalResource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dortefen.lcmbible.R;

import unnamed.ViewBindingErrors;

public class ResourceStoreCategoriesOnlyFragment extends Fragment implements IResourceUpdater {

    /**
     * Set in onCreateView and cleared in onDestroyView; loadCategories reads it, so it is only
     * usable between those two calls.
     */
    public FragmentResourceStoreCategoriesBinding binding;
    /**
     * Passed this fragment as its IResourceUpdater, which is how onResourcesUpdated gets called;
     * both onDestroyView and onDestroy release it.
     */
    public ResourceActivityHelper activityHelper;

    // *********************************************************************************************
    // Lifecycle Methods
    // *********************************************************************************************

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        binding = FragmentResourceStoreCategoriesBinding.inflate(inflater, container);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Released in onDestroyView, which unregisters its listeners from the resource manager.
        activityHelper = new ResourceActivityHelper(this, this.requireContext());

        BillingManager billingManager = Managers.get(BillingManager.class);
        // Prices are refreshed each time a view is created, before the list is built.
        billingManager.refreshPrices(false);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this.requireContext(),
                RecyclerView.VERTICAL, false);
        // Rows are laid out top to bottom in list order, not reversed, so each header sits
        // directly above its own categories.
        binding.categoriesRecycler.setLayoutManager(layoutManager);

        // Load the categories into the view
        loadCategories();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The null check makes this a no-op when onDestroyView has already released and cleared
        // the helper.
        if (activityHelper != null) {
            // Unregister listeners from the resource manager
            activityHelper.unregisterListeners();
            activityHelper = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (activityHelper != null) {
            // Unregister listeners from the resource manager
            activityHelper.unregisterListeners();
            activityHelper = null;
        }

        // A new binding is inflated the next time onCreateView runs.
        binding = null;
    }

    // *********************************************************************************************
    // OVERRIDE METHODS
    // *********************************************************************************************

    // IResourceUpdater Methods
    @Override public void onItemsChanged() {}
    /**
     * These callbacks are intentionally empty; onResourcesUpdated is the only callback that
     * changes this list.
     */
    @Override public void onServiceReady() { }

    @Override public void onAudioStateChanged() { }

    @Override public void onResourceDownloaded(ExternalResource resource) { }

    @Override
    public void onResourcesUpdated() {
        // Updates can arrive after the fragment has left its activity, or while that activity is
        // finishing; in either case the list is not rebuilt.
        if (this.getActivity() != null && !this.getActivity().isFinishing()) {
            // Update UI
            loadCategories();
        }
    }

    // *********************************************************************************************
    // PUBLIC METHODS
    // *********************************************************************************************

    public void loadCategories() {
        ResourceManager resourceManager = Managers.get(ResourceManager.class);
        // Keys are category type names, and each value holds the categories of that type.
        Map<String, List<Category>> categoryMap = resourceManager.getProvider().getCategoriesGroupedByType();

        String[] categoryTypeDisplayOrder = resourceManager.getProvider()
                .getCategoryTypeDisplayOrder(categoryMap);
        ArrayList<Object> categories = new ArrayList<>();
        // Only types named by the display order are shown, in that order, and types missing from
        // the map add no header. For example, an order of Audio, Video with only Audio mapped to A
        // and B gives the rows Audio, A, B.
        for (String type : categoryTypeDisplayOrder) {
            List<Category> list = categoryMap.get(type);
            if (list != null) {
                categories.add(type);
                categories.addAll(list);
            }
        }

        // A new adapter replaces the whole list on every call instead of updating the old one.
        CategoriesAdapter categoriesAdapter = new CategoriesAdapter(categories);

        binding.categoriesRecycler.setAdapter(categoriesAdapter);
    }

    // *********************************************************************************************
    // INNER CLASSES
    // *********************************************************************************************

    public class CategoriesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * View type for a String row holding a category type name.
         */
        private final int CATEGORY_VIEW_HEADER = 0;
        /**
         * View type for a Category row.
         */
        private final int CATEGORY_VIEW_BANNER = 1;

        /**
         * Mixed list of String headers and Category items, in the order that loadCategories built
         * it.
         */
        public final ArrayList categories;

        public CategoriesAdapter(ArrayList categories) {
            this.categories = categories;
        }

        @Override
        public int getItemViewType(int position) {
            // Each String is a header; every other element is treated as a banner and is later
            // cast to Category.
            return categories.get(position) instanceof String ?
                    CATEGORY_VIEW_HEADER : CATEGORY_VIEW_BANNER;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

            if (viewType == CATEGORY_VIEW_HEADER) {
                // attachToRoot is false because RecyclerView attaches item views itself.
                View view = layoutInflater.inflate(R.layout.resource_category_header, parent, false);
                TextView titleView = ViewBindings.findChildViewById(view, R.id.categorySectionTitle);
                if (titleView != null) {
                    ResourceCategoryHeaderBinding binding =
                            new ResourceCategoryHeaderBinding((RelativeLayout) view, titleView);

                    // Header rows use the app bar color so that they stand out from the banners.
                    binding.rootLayout.setBackgroundColor(ResourceStoreCategoriesOnlyFragment.this
                            .getResources().getColor(R.color.app_bar_color, null));

                    return new CategoryHeaderViewHolder(binding);
                }
                // If the title view is absent, its resource name is reported and no holder is
                // returned.
                ViewBindingErrors.missingView("Missing required view with ID: "
                        .concat(view.getResources().getResourceName(R.id.categorySectionTitle)));
                return null;
            }

            View view = layoutInflater.inflate(R.layout.resource_category_banner_layout, parent, false);
            // Id of the first child view that could not be found
            int missingId = R.id.resource_category_banner_image_view;
            FSImageView imageView = ViewBindings.findChildViewById(view,
                    R.id.resource_category_banner_image_view);
            if (imageView != null) {
                missingId = R.id.resource_category_banner_text_view;
                TextView textView = ViewBindings.findChildViewById(view,
                        R.id.resource_category_banner_text_view);
                if (textView != null) {
                    ResourceCategoryBannerLayoutBinding binding =
                            new ResourceCategoryBannerLayoutBinding((LinearLayout) view, imageView, textView);

                    return new CategoryBannerViewHolder(binding);
                }
            }
            ViewBindingErrors.missingView("Missing required view with ID: "
                    .concat(view.getResources().getResourceName(missingId)));
            return null;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            Object object = categories.get(position);
            if (holder instanceof CategoryHeaderViewHolder) {
                // Set the text of the category item
                ((CategoryHeaderViewHolder) holder).binding.textView.setText((String) object);
            } else if (holder instanceof CategoryBannerViewHolder) {
                // Get the banner image view
                CategoryBannerViewHolder categoryViewHolder = ((CategoryBannerViewHolder) holder);
                FSImageView imageView = categoryViewHolder.binding.imageView;

                Category category = (Category) object;

                // Each banner gets its own listener bound to this adapter and the category it
                // shows.
                categoryViewHolder.itemView.setOnClickListener(new SeriesClickListener(
                        this, category, (byte) 7));

                // Holders are recycled, so the previous category's image is cleared before the new
                // one loads.
                imageView.setImageDrawable(null);
                String sortOrder = category.sortOrder;

                String name = category.name;

                imageView.setImageURL(sortOrder);

                // Determine if the category name should be the category name or a combination
                // of the category name and the category type name
                String typeName = category.type;
                // A non-empty type is appended in parentheses: name Psalms with type Audio shows
                // "Psalms (Audio)"; a null or empty type shows just "Psalms".
                String displayName = typeName != null && !typeName.isEmpty() ?
                        name + " (" + category.type + ")" : name;

                categoryViewHolder.binding.textView.setText(displayName);
            }
        }

        @Override
        public int getItemCount() {
            return categories.size();
        }
    }

    public static class CategoryHeaderViewHolder extends RecyclerView.ViewHolder {

        public final ResourceCategoryHeaderBinding binding;

        public CategoryHeaderViewHolder(ResourceCategoryHeaderBinding binding) {
            super(binding.rootLayout);

            this.binding = binding;
        }
    }

    public static class CategoryBannerViewHolder extends RecyclerView.ViewHolder {

        public final ResourceCategoryBannerLayoutBinding binding;

        public CategoryBannerViewHolder(ResourceCategoryBannerLayoutBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }
}
