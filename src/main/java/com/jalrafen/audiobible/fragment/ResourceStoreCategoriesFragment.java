/*
 * Builds a store screen: a vertical list of resource categories, each shown as a horizontal row of
 * up to ten resources, optionally headed by one featured resource picked at random.
 * reloadCategories chooses the categories from the fragment's arguments. Normally these are a
 * current-position row, an "all" row and one row per provider category. In related-content mode
 * they are the distinct category names of the resources at the given position. When only purchases
 * are shown, categoryHasResource drops categories with no accessible resource, and each row keeps
 * only resources that pass isAccessible. The view binding is created in onCreateView, filled by
 * reloadCategories from onViewCreated and onResourcesUpdated, and set to null in onDestroyView.
 */
package com.jalrafen.audiobible.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.os.BundleCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bibleextensions.BibleExtensionManager;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.resources.IResourceUpdater;
import com.jalrafen.audiobible.data.resources.ResourceActivityHelper;
import com.jalrafen.audiobible.data.resources.ResourceManager;
import com.jalrafen.audiobible.databinding.FragmentResourceStoreCategoriesBinding;
import com.jalrafen.audiobible.databinding.ResourceCategoryLayoutBinding;
import com.jalrafen.audiobible.databinding.ResourceFeatureItemLayoutBinding;
import com.jalrafen.audiobible.databinding.ResourceItemSmallLayoutBinding;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.NetworkUtils;
import com.jalrafen.billing.Product;
import com.jalrafen.resourcelib.Category;
import com.jalrafen.resourcelib.ExternalResource;

import java.util.ArrayList;
import java.util.Random;

import org.dortefen.lcmbible.R;

public class ResourceStoreCategoriesFragment extends Fragment implements IResourceUpdater {

    /**
     * Outer list adapter. When featuredResource is set, it takes adapter position 0 as a header,
     * and every category row is shifted down by one.
     */
    public class CategoriesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static final int VIEW_TYPE_HEADER = 0;
        private static final int VIEW_TYPE_CATEGORY = 1;

        public final Context context;
        public final LayoutInflater inflater;

        public final boolean purchasesOnly;
        public final boolean relatedContentOnly;

        /**
         * Assigned after construction by reloadCategories. It is not final because whether a
         * header exists depends on it, so it must be set before the adapter is attached.
         */
        public ExternalResource featuredResource;
        /**
         * Raw list holding DisplayCategory objects; onBindViewHolder casts each element back to
         * DisplayCategory.
         */
        public final ArrayList categories;

        public ItemClickListener categoryClickListener;
        public ItemClickListener resourceClickListener;

        public CategoriesAdapter(Context context, ArrayList categories, boolean purchasesOnly, boolean relatedContentOnly) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.categories = categories;

            this.purchasesOnly = purchasesOnly;
            this.relatedContentOnly = relatedContentOnly;
        }

        @Override
        public int getItemViewType(int position) {
            // The header type depends on both the index and featuredResource, so with no featured
            // resource, position 0 is an ordinary category row.
            if (position == 0 && featuredResource != null)
                return VIEW_TYPE_HEADER;

            return VIEW_TYPE_CATEGORY;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            if (viewType == VIEW_TYPE_HEADER) {
                ResourceFeatureItemLayoutBinding binding = ResourceFeatureItemLayoutBinding.inflate(inflater, viewGroup, false);
                HeaderViewHolder holder = new HeaderViewHolder(binding);

                ViewClickListener viewClickListener = new ViewClickListener(this, (byte) 0);
                holder.itemView.setOnClickListener(viewClickListener);

                return holder;
            }
            else {
                ResourceCategoryLayoutBinding binding = ResourceCategoryLayoutBinding.inflate(inflater, viewGroup, false);
                CategoryViewHolder holder = new CategoryViewHolder(binding);

                // Each category row gets its own horizontal layout manager for its nested resource
                // list. The list itself is attached later, in onBindViewHolder.
                LinearLayoutManager resourcesLayoutManager = new LinearLayoutManager(context, LinearLayout.HORIZONTAL, false);
                holder.binding.resourceCategoryRecyclerView.setLayoutManager(resourcesLayoutManager);

                final ViewClickListener viewClickListener = new ViewClickListener(this, (byte) 1);
                holder.binding.resourceCategoryMoreButton.setOnClickListener(viewClickListener);

                return holder;
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof HeaderViewHolder) {
                HeaderViewHolder headerHolder = (HeaderViewHolder)holder;

                ResourceFeatureItemLayoutBinding binding = headerHolder.binding;
                final BillingManager billingManager = Managers.get(BillingManager.class);
                // The product is looked up on every bind, so the price follows the billing
                // manager's current data each time the header is redrawn.
                final Product product = billingManager.findProductForResource(featuredResource);

                binding.resourceItemTitleTextView.setText(featuredResource.name);
                binding.resourceItemTypeTextView.setText(featuredResource.type);

                if (featuredResource.previewLink != null)
                    binding.resourceItemImageView.setImageURL(featuredResource.previewLink.path.trim());

                // Price text cases: unpublished shows the "free" string; a found product whose
                // refundable flag is false shows its price; anything else sets null, which clears
                // text left in a recycled view.
                if (featuredResource.unpublished) {
                    binding.resourceItemPriceTextView.setText(context.getString(R.string.free));
                }
                else if (product != null && !product.refundable) {
                    binding.resourceItemPriceTextView.setText(product.price);
                }
                else {
                    binding.resourceItemPriceTextView.setText(null);
                }
            }

            else if (holder instanceof CategoryViewHolder) {
                CategoryViewHolder categoryHolder = (CategoryViewHolder)holder;

                // Removes the header offset to index into categories. For example, with a featured
                // resource and adapter position 3, the category index is 2; without one it is 3.
                int categoryIndex = position - (featuredResource != null ? 1 : 0);
                final ResourceManager resourceManager = Managers.get(ResourceManager.class);
                final DisplayCategory displayCategory = (DisplayCategory)categories.get(categoryIndex);
                final int categoryId = displayCategory.categoryId;
                final String categoryTitle = displayCategory.title;
                final BiblePosition position1 = displayCategory.position;

                ExternalResource[] resources;
                // -2 marks the "all" category and -1 the current-position category, as created in
                // reloadCategories. Any other id is looked up by the category's title, not its
                // numeric id, and then sorted.
                if (categoryId == -2) {
                    resources = resourceManager.getResources();
                }
                else if (categoryId == -1) {
                    resources = resourceManager.getResourcesForPosition(position1);
                }
                else {
                    String category = categoryTitle;
                    resources = resourceManager.getProvider().getResourcesForCategory(category);
                    ResourceManager.sortResources(resources);
                }

                final ArrayList<ExternalResource> resourcesAtPosition = new ArrayList<>();
                for (ExternalResource ext : resources) {

                    // filter if they only want purchases and it's not a purchase
                    if (purchasesOnly && !isAccessible(ext))
                        continue;

                    // In related-content mode, a resource is kept only if it also appears among
                    // the resources for the category's own position. position1 is null for
                    // categories built without a position.
                    if (relatedContentOnly) {
                        ResourceManager manager = Managers.get(ResourceManager.class);
                        if (!manager.getSortedResourcesForPosition(position1).contains(ext))
                            continue;
                    }

                    resourcesAtPosition.add(ext);
                    // Stops after ten kept resources, so a row never holds more than ten items
                    // even when the source array is longer.
                    if (resourcesAtPosition.size() == 10)
                        break;
                }

                resources = resourcesAtPosition.toArray(new ExternalResource[0]);

                final ResourceCategoryLayoutBinding binding = categoryHolder.binding;
                binding.resourceCategoryTitleTextView.setText(categoryTitle);

                // The tag holds the index into categories, with the header offset already removed,
                // so whatever reads it from the button gets the list index rather than the adapter
                // position.
                binding.resourceCategoryMoreButton.setTag(categoryIndex);

                // A fresh nested adapter is made on every bind, so a recycled row never keeps the
                // previous category's resources.
                final ResourceItemsAdapter itemsAdapter = new ResourceItemsAdapter(context, resources);
                itemsAdapter.clickListener = resourceClickListener;
                binding.resourceCategoryRecyclerView.setAdapter(itemsAdapter);
            }
        }

        @Override
        public int getItemCount() {
            // Number of categories plus one when a featured header exists. For example, 4
            // categories and a featured resource give 5 rows.
            return categories.size() + (featuredResource != null ? 1 : 0);
        }
    }

    public FragmentResourceStoreCategoriesBinding binding;
    public ResourceActivityHelper activityHelper;
    public BiblePosition position;

    public boolean purchasesOnly;
    public boolean relatedContentOnly;

    /**
     * A resource counts as accessible through either of two checks, tried in order. First, if it
     * is discontinued, or unpublished with an existing download link, the product keyed by its
     * file name is checked. Second, if that fails and the resource is available, the product keyed
     * by its author is checked. For example, an available resource whose author product is a
     * subscription with isExpired false is accessible even when it has no product of its own.
     */
    public static boolean isAccessible(ExternalResource ext) {
        final BillingManager billingManager = Managers.get(BillingManager.class);

        // Counts as having a link only if the download link is present and exists() returns true.
        boolean linkExists = ext.downloadLink != null && ext.downloadLink.exists();

        boolean accessible = false;

        // resource's own product is owned, or it is free with a download link
        if (ext.discontinued || (ext.unpublished && linkExists)) {
            final Product productForResource = billingManager.getProduct(ext.fileName);
            // The unpublished-with-link term is true whenever it caused entry into this branch, so
            // such a resource is accessible here without any product.
            accessible = (productForResource != null && productForResource.refundable) || (ext.unpublished && linkExists);
        }

        // otherwise fall back to the publisher's product
        if (!accessible && ext.available) {
            final Product productForPublisher = billingManager.getProduct(ext.author);
            // A null publisher product makes the whole expression false, even for an unpublished
            // resource with a link.
            accessible = (productForPublisher != null && (productForPublisher.refundable || (productForPublisher.subscription && !productForPublisher.isExpired()) || (ext.unpublished && linkExists)));
        }

        return accessible;
    }

    /**
     * Returns true as soon as one resource in the category passes isAccessible, and, when
     * enforcePosition is set, is also listed for the category's position. It returns false when
     * the manager or the resource array is null.
     */
    public static boolean categoryHasResource(DisplayCategory category, boolean enforcePosition) {
        ResourceManager manager = Managers.get(ResourceManager.class);
        if (manager == null)
            return false;

        ExternalResource[] resources;

        // Only the "all" id is handled specially here; every other id is resolved through the
        // provider by title.
        if (category.categoryId == -2) {
            resources = manager.getResources();
        }
        else {
            String categoryTitle = category.title;
            resources = manager.getProvider().getResourcesForCategory(categoryTitle);
            ResourceManager.sortResources(resources);
        }

        if (resources == null)
            return false;

        for (ExternalResource extResource : resources) {
            if (!isAccessible(extResource))
                continue;

            if (enforcePosition) {
                BiblePosition position = category.position;
                ResourceManager manager1 = Managers.get(ResourceManager.class);

                if (manager1.getSortedResourcesForPosition(position).contains(extResource))
                    return true;
            }
            else
                return true;
        }

        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        // The view can be recreated while the fragment survives, and onDestroy is the only other
        // place that releases the helper. Unregistering the previous helper here keeps listeners
        // from piling up across view recreations.
        if (activityHelper != null)
            activityHelper.unregisterListeners();
        activityHelper = new ResourceActivityHelper(this, getContext());

        final BillingManager billingManager = Managers.get(BillingManager.class);
        billingManager.refreshPrices(false);

        // Without arguments, position stays as it was (null at first) and both flags stay false,
        // so the full, unfiltered store is shown.
        Bundle arguments = getArguments();
        if (arguments != null) {
            this.position = (BiblePosition) BundleCompat.getParcelable(arguments, "position", BiblePosition.class);
            this.purchasesOnly = arguments.getBoolean("showPurchasesOnly", false);
            this.relatedContentOnly = arguments.getBoolean("showRelatedContentOnly", false);
        }

        final RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayout.VERTICAL, false);
        binding.categoriesRecycler.setLayoutManager(layoutManager);

        // The arguments must be read before this call, because reloadCategories branches on
        // position, purchasesOnly and relatedContentOnly.
        reloadCategories();
    }

    @Override
    public void onServiceReady() {}

    @Override
    public void onResourceDownloaded(ExternalResource extResource) {

    }

    @Override
    public void onAudioStateChanged() {

    }

    @Override
    public void onResourcesUpdated() {
        // Reloading is skipped once the activity is gone or finishing, or while the view is destroyed.
        if (binding != null && getActivity() != null && !getActivity().isFinishing())
            reloadCategories();
    }

    @Override
    public void onItemsChanged() {

    }

    /**
     * Rebuilds the category list and replaces the whole adapter instead of updating the old one.
     * It needs binding to be non-null, so it may run only while the view exists.
     */
    public void reloadCategories() {
        final ArrayList<DisplayCategory> categories;
        if (!relatedContentOnly) {
            final BibleExtensionManager bibleExtensionManager = BibleExtensionManager.getInstance();
            final ResourceManager manager = Managers.get(ResourceManager.class);
            categories = new ArrayList<>();
            if (manager != null) {
                // The current-position row is added only outside purchases-only mode, and only for
                // a non-empty position that the extension manager reports content for. It is
                // placed first, ahead of "all".
                if (!purchasesOnly && position != null && !position.isEmpty() && bibleExtensionManager.isContentAvailableForPosition(position)) {
                    DisplayCategory currentBookCategory = new DisplayCategory(this.position.toFormalName(), -1, this.position);
                    categories.add(currentBookCategory);
                }

                String allCategoryName = getString(R.string.all);
                DisplayCategory allCategory = new DisplayCategory(allCategoryName, -2, null);

                // In purchases-only mode, "all" is kept only if at least one resource anywhere is
                // accessible; otherwise it is always kept.
                if (!purchasesOnly || categoryHasResource(allCategory, false))
                    categories.add(allCategory);

                final Category[] providerCategories = manager.getProvider().getCategories();
                int index = 0;
                for (Category providerCat : providerCategories) {
                    String categoryName = providerCat.name;
                    // Provider categories get ids 0, 1, 2 and so on, in provider order, and the
                    // counter advances even for categories that get filtered out. For example, the
                    // third provider category gets id 2 even if the second was dropped.
                    DisplayCategory category = new DisplayCategory(categoryName, index++, null);
                    if (!purchasesOnly || categoryHasResource(category, false))
                        categories.add(category);
                }
            }
        }
        else {
            final ResourceManager manager = Managers.get(ResourceManager.class);

            // The callbacks do nothing because this sorted list is never bound to a view. It
            // serves only as a sorted set of category names, ordered by String.compareTo.
            SortedList.BatchedCallback<String> callback = new SortedList.BatchedCallback<>(new SortedList.Callback<String>() {

                @Override
                public int compare(String o1, String o2) {
                    return o1.compareTo(o2);
                }

                @Override
                public void onInserted(int position, int count) {

                }

                @Override
                public boolean areContentsTheSame(String oldItem, String newItem) {
                    return oldItem.equals(newItem);
                }

                @Override
                public boolean areItemsTheSame(String item1, String item2) {
                    return item1.equals(item2);
                }

                @Override
                public void onChanged(int position, int count) {

                }

                @Override
                public void onRemoved(int position, int count) {

                }

                @Override
                public void onMoved(int fromPosition, int toPosition) {

                }
            });

            SortedList<String> categories1 = new SortedList<>(String.class, callback);

            ExternalResource[] resources1 = manager.getResourcesForPosition(position);
            for (ExternalResource extResource : resources1) {
                // Empty and null names are skipped. The indexOf check keeps a name that several
                // resources share from being added twice.
                for (String category : extResource.categories) {
                    if (category == null || category.length() <= 0)
                        continue;
                    int pos = categories1.indexOf(category);
                    if (pos == SortedList.INVALID_POSITION)
                        categories1.add(category);
                }
            }

            final ArrayList<DisplayCategory> displayCategories = new ArrayList<>();
            for (int i = 0; i < categories1.size(); i++) {
                String string = categories1.get(i);
                // Ids here are positions in the sorted name list, and each category carries the
                // fragment's position, so categoryHasResource(…, true) and the row filter can
                // match against it.
                DisplayCategory displayCategory = new DisplayCategory(string, i, position);

                if (!purchasesOnly || categoryHasResource(displayCategory, true))
                    displayCategories.add(displayCategory);
            }

            categories = displayCategories;
        }

        CategoriesAdapter adapter = new CategoriesAdapter(getContext(), categories, purchasesOnly, relatedContentOnly);
        adapter.categoryClickListener = new ItemClickListener(this);
        adapter.resourceClickListener = new ItemClickListener(this);

        if (!purchasesOnly && !relatedContentOnly) {
            ResourceManager extManager = Managers.get(ResourceManager.class);
            ExternalResource featuredItem = null;

            if (extManager != null) {
                ExternalResource[] resources = extManager.getResources();
                // nextInt needs a positive bound, so the length check prevents calling it on an
                // empty array. With 5 resources, any index from 0 to 4 can be picked.
                if (resources.length > 0) {
                    Random rnd = new Random();
                    int random = rnd.nextInt(resources.length);
                    featuredItem = resources[random];
                }
            }

            // Leaves featuredResource null when there are no resources, so the adapter shows no
            // header.
            if (featuredItem != null)
                adapter.featuredResource = featuredItem;
        }

        binding.categoriesRecycler.setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.binding = FragmentResourceStoreCategoriesBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (activityHelper != null) {
            activityHelper.unregisterListeners();
            activityHelper = null;
        }
    }

    @Override
    public void onDestroyView() {
        // Clearing the binding lets onResourcesUpdated tell that the view is gone while the
        // fragment itself is still alive.
        super.onDestroyView();
        binding = null;
    }


    /**
     * Adapter for one horizontal row. It holds the already filtered array of at most ten
     * resources, built in CategoriesAdapter.onBindViewHolder.
     */
    public static class ResourceItemsAdapter extends RecyclerView.Adapter<ResourceItemViewHolder> {

        public final ExternalResource[] resources;
        public final LayoutInflater inflater;
        public ItemClickListener clickListener;

        public ResourceItemsAdapter(Context context, ExternalResource[] resources) {
            this.inflater = LayoutInflater.from(context);
            this.resources = resources;
        }

        @NonNull
        @Override
        public ResourceItemViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            ResourceItemSmallLayoutBinding binding = ResourceItemSmallLayoutBinding.inflate(inflater, viewGroup, false);
            ResourceItemViewHolder holder = new ResourceItemViewHolder(binding);

            final SignOutClickListener signOutClickListener = new SignOutClickListener(this, (byte) 1);
            holder.itemView.setOnClickListener(signOutClickListener);

            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull ResourceItemViewHolder itemHolder, int i) {
            ExternalResource resource = resources[i];

            // The item view's tag carries its resource, so a click handler on that view can get
            // the resource back without an adapter position.
            itemHolder.itemView.setTag(resource);
            ResourceItemSmallLayoutBinding binding = itemHolder.binding;
            binding.resourceItemTitleTextView.setText(resource.name);

            // The preview is loaded only when the trimmed path passes NetworkUtils.isValidUrl.
            // Otherwise the drawable is set to null so a recycled view does not keep an old image.
            if (resource.previewLink != null && NetworkUtils.isValidUrl(resource.previewLink.path.trim()))
                binding.resourceItemImageView.setImageURL(resource.previewLink.path.trim());
            else
                binding.resourceItemImageView.setImageDrawable(null);
        }

        @Override
        public int getItemCount() {
            // A null array is treated as an empty row.
            return resources != null ? resources.length : 0;
        }
    }

    public static class ResourceItemViewHolder extends RecyclerView.ViewHolder {

        public final ResourceItemSmallLayoutBinding binding;

        public ResourceItemViewHolder(ResourceItemSmallLayoutBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }

    public static class CategoryViewHolder extends RecyclerView.ViewHolder {

        public final ResourceCategoryLayoutBinding binding;

        public CategoryViewHolder(ResourceCategoryLayoutBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {

        public final ResourceFeatureItemLayoutBinding binding;

        public HeaderViewHolder(ResourceFeatureItemLayoutBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }

    /**
     * Describes one row. categoryId is -2 for "all" and -1 for the current position; otherwise it
     * is an index into the provider's categories or into the sorted related names. position is set
     * only for the current-position and related rows, and is null for the rest.
     */
    public static class DisplayCategory {
        public final String title;
        public final int categoryId;
        public final BiblePosition position;

        public DisplayCategory(String title, int categoryId, BiblePosition position) {
            this.title = title;
            this.categoryId = categoryId;
            this.position = position;
        }
    }

    public interface OnCategoryClickListener {

    }

    public interface OnResourceClickListener {

    }
}
