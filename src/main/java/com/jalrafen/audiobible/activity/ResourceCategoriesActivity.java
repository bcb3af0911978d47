package com.jalrafen.audiobible.activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.IntentCompat;
import androidx.viewbinding.ViewBindings;

import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.bible.Verse;
import com.jalrafen.audiobible.data.bibleextensions.BibleExtensionManager;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.resources.IResourceUpdater;
import com.jalrafen.audiobible.data.resources.ResourceActivityHelper;
import com.jalrafen.audiobible.data.resources.ResourceManager;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.databinding.ActivityResourceCategoriesBinding;
import com.jalrafen.audiobible.databinding.ResourceCategoriesHeaderBinding;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.NetworkUtils;
import com.jalrafen.audiobible.widget.FSImageView;
import com.jalrafen.audiobible.widget.SectionedListAdapter;
import com.jalrafen.billing.Product;
import com.jalrafen.resourcelib.Category;
import com.jalrafen.resourcelib.ExternalResource;

import java.util.ArrayList;
import java.util.Random;

import org.dortefen.lcmbible.R;

import unnamed.FeaturedResourceClickListener;
import unnamed.ViewBindingErrors;

/**
 * Shows a header with one featured product, then a single section of rows: an optional
 * verse-specific row, "All", then one row per category. As an IResourceUpdater it rebuilds the
 * list when resources change.
 */
public class ResourceCategoriesActivity extends BaseActivity implements AdapterView.OnItemClickListener, IResourceUpdater {
    public static final int NONE = 0;

    public ActivityResourceCategoriesBinding binding;
    public ResourceCategoriesHeaderBinding featuredBinding;

    public BiblePosition biblePosition;

    public boolean featuredShown = false;

    public ResourceActivityHelper resourceHelper;

    public SectionedListAdapter sectionedAdapter;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the base class is already finishing, no layout is bound and resourceHelper and
        // sectionedAdapter stay null.
        if (!isFinishing()) {
            // Bind the activity layout
            View rootView = getLayoutInflater().inflate(R.layout.activity_resource_categories, null, false);
            // missingId always holds the ID being looked up, so the error below names the first
            // view that was not found.
            int missingId = R.id.categories_list_view;
            ListView listView = (ListView) ViewBindings.findChildViewById(rootView, R.id.categories_list_view);
            if (listView != null) {
                missingId = R.id.toolbar;
                Toolbar toolbar = (Toolbar) ViewBindings.findChildViewById(rootView, R.id.toolbar);
                if (toolbar != null) {
                    // Reached only when both the list and the toolbar exist. Any other path falls
                    // through to the missing-view error.
                    binding = new ActivityResourceCategoriesBinding((LinearLayout) rootView, listView);
                    setContentView(binding.getRoot());
                    setHomeUpEnabled(true);

                    BillingManager billingManager = Managers.get(BillingManager.class);
                    // The price refresh starts before populateCategories, which reads product
                    // prices to choose the featured item.
                    billingManager.refreshPrices(false);

                    // Get our intent
                    Intent intent = getIntent();

                    // Get our action bar title
                    String title = intent.getStringExtra("title");
                    setTitle(title);

                    // Save our position
                    biblePosition = (BiblePosition) IntentCompat.getParcelableExtra(intent, "biblePosition", BiblePosition.class);

                    // The helper reports to this activity as its IResourceUpdater. onDestroy
                    // unregisters it.
                    resourceHelper = new ResourceActivityHelper(this, this);

                    // Populate our categories
                    populateCategories();
                    // Returning here skips the missing-view report below.
                    return;
                }
            }
            // Reached only when a required view lookup returned null.
            ViewBindingErrors.missingRequiredView("Missing required view with ID: ".concat(rootView.getResources().getResourceName(missingId)));
        }
    }


    @Override
    public final void onDestroy() {
        super.onDestroy();

        // Destroy resource helper
        ResourceActivityHelper resourceHelper = this.resourceHelper;
        if (resourceHelper != null) {
            resourceHelper.unregisterListeners();
            this.resourceHelper = null;
        }
    }


    @Override
    public final void onItemClick(AdapterView parent, View v, int position, long id) {
        // Create an intent for the all resources activity
        Intent intent = new Intent(this, ResourceListActivity.class);

        // 99 and 100 are the row ids assigned in populateCategories for "All" and the verse row.
        // Every category row has id -1, so categories are found by position instead.
        if (id == 99) {
            // The user clicked on "All"
            intent.putExtra("resourceFilterType", "category");
            intent.putExtra("resourceFilter", "all");
        } else if (id == 100) {
            // The user clicked on "relevant..."
            intent.putExtra("resourceFilterType", "position");
            // ResourceListActivity turns this back into a position with
            // BiblePosition.fromDotString.
            intent.putExtra("resourceFilter", biblePosition.toDotString());

            // Get the verse
            Bible bible = Library.getInstance().currentBible;
            // The subtitle is optional. ResourceListActivity hides its subtitle view when it is
            // missing.
            if (bible != null) {
                Verse verse = bible.getVerse(biblePosition);
                if (verse != null) {
                    intent.putExtra("subtitle", verse.getPlainText());
                }
            }
        } else {
            // The user clicked on a category
            ListAdapter adapter = binding.categoriesListView.getAdapter();
            // Once a header is added, ListView wraps the adapter and counts the header as position
            // 0. The wrapper therefore maps the position, and the header row yields its null item
            // data.
            SectionedListAdapter.ItemInfo itemInfo = (SectionedListAdapter.ItemInfo)adapter.getItem(position);
            // Null for the featured header row. The intent then carries no filter, and
            // ResourceListActivity falls back to "category" / "all".
            if (itemInfo != null) {
                intent.putExtra("resourceFilterType", "category");
                intent.putExtra("resourceFilter", itemInfo.title);
            }
        }

        // Start the activity.
        startActivity(intent);
    }


    @Override
    public final void onResume() {
        super.onResume();

        // Rebuild rows so state changed on other screens shows up here.
        sectionedAdapter.notifyDataSetChanged();

        // Update featured resource
        if (!featuredShown) {
            // Only retry while no featured product is showing. Once one is shown it is kept.
            updateFeaturedResource();
        }
    }


    /*
     Public Methods
     */
    public final void populateCategories() {
        // Add the featured resource header once
        if (binding.categoriesListView.getHeaderViewsCount() == 0) {
            // Inflate item view
            View headerView = getLayoutInflater().inflate(R.layout.resource_categories_header, binding.categoriesListView, false);

            // Bind the header views
            int missingId = R.id.featured_resource_action_button;
            // The header is built only on the first call. populateCategories runs again on
            // onResourcesUpdated, and a second addHeaderView would stack another header.
            Button actionButton = (Button) ViewBindings.findChildViewById(headerView, R.id.featured_resource_action_button);
            if (actionButton != null) {
                missingId = R.id.featured_resource_author_text_view;
                TextView authorTextView = (TextView) ViewBindings.findChildViewById(headerView, R.id.featured_resource_author_text_view);
                if (authorTextView != null) {
                    missingId = R.id.featured_resource_description_text_view;
                    TextView descriptionTextView = (TextView) ViewBindings.findChildViewById(headerView, R.id.featured_resource_description_text_view);
                    if (descriptionTextView != null) {
                        missingId = R.id.featured_resource_details_button;
                        Button detailsButton = (Button) ViewBindings.findChildViewById(headerView, R.id.featured_resource_details_button);
                        if (detailsButton != null) {
                            missingId = R.id.featured_resource_image_view;
                            FSImageView imageView = (FSImageView) ViewBindings.findChildViewById(headerView, R.id.featured_resource_image_view);
                            if (imageView != null) {
                                missingId = R.id.featured_resource_price_view;
                                TextView priceView = (TextView) ViewBindings.findChildViewById(headerView, R.id.featured_resource_price_view);
                                if (priceView != null) {
                                    missingId = R.id.featured_resource_title_text_view;
                                    TextView titleTextView = (TextView) ViewBindings.findChildViewById(headerView, R.id.featured_resource_title_text_view);
                                    if (titleTextView != null) {
                                        LinearLayout headerLayout = (LinearLayout) headerView;
                                        featuredBinding = new ResourceCategoriesHeaderBinding(headerLayout, actionButton, authorTextView,
                                                descriptionTextView, detailsButton, imageView, priceView, titleTextView);

                                        // Add the header.
                                        binding.categoriesListView.addHeaderView(headerLayout);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // featuredBinding stays null if any header view is missing, so the list setup below is
            // skipped.
            if (featuredBinding == null) {
                ViewBindingErrors.missingRequiredView("Missing required view with ID: ".concat(headerView.getResources().getResourceName(missingId)));
                return;
            }
        }

        binding.categoriesListView.setOnItemClickListener(this);

        // Categories
        ResourceManager resourceManager = Managers.get(ResourceManager.class);
        Category[] categories = resourceManager.getProvider().getCategories();

        ArrayList<SectionedListAdapter.ItemInfo> items = new ArrayList<>();

        // Check if verse specific links are available
        BibleExtensionManager bibleExtensionManager = BibleExtensionManager.getInstance();
        // The verse row is added only when extension content exists for this position.
        if (biblePosition != null && !biblePosition.isEmpty() && bibleExtensionManager.isContentAvailableForPosition(biblePosition)) {
            // Get the relevant resources text
            String text = biblePosition.toFormalName();

            // Add the relevant item
            SectionedListAdapter.ItemInfo itemInfo = new SectionedListAdapter.ItemInfo(text, -1, 100L);
            // Row order: the verse row (id 100), "All" (id 99), then categories in provider order.
            // For example, 3 categories plus verse content gives 5 rows.
            items.add(itemInfo);
        }

        // Add an "All" item to the list to give users the ability to view all resources.
        SectionedListAdapter.ItemInfo allItem = new SectionedListAdapter.ItemInfo(getString(R.string.all), -1, 99L);
        items.add(allItem);

        // Add our categories.
        for (Category category : categories) {
            // Every category shares id -1, so onItemClick uses the row's title, never its id.
            SectionedListAdapter.ItemInfo itemInfo = new SectionedListAdapter.ItemInfo(category.name, -1, -1L);
            items.add(itemInfo);
        }

        // Add the categories
        SectionedListAdapter adapter = new SectionedListAdapter(this);
        adapter.addSection(getString(R.string.categories_string), items);
        // Kept so onResume and onItemsChanged can refresh it without rebuilding.
        sectionedAdapter = adapter;

        // Set the adapter
        binding.categoriesListView.setAdapter(sectionedAdapter);

        // Update the featured resource.
        updateFeaturedResource();
    }

    /**
     * Picks the header product in this order: the first configured featured SKU that qualifies,
     * then random resources, then the first resource. Sets featuredShown to whether anything was
     * shown.
     */
    public final void updateFeaturedResource() {
        // Get our featured items
        String[] featuredItems = AppSettings.Companion.getStringArray("featuredItemsArray");
        String selectedSKU = null;

        // Get a reference to the billing manager
        BillingManager billingManager = Managers.get(BillingManager.class);

        // See if we have a valid SKU item defined
        for (String featuredItem : featuredItems) {
            // Configured entries go through resolveSku before the product lookup.
            String resolvedSKU = billingManager.resolveSku(featuredItem);
            Product product = billingManager.getProduct(resolvedSKU);
            // A featured SKU qualifies only if it is not refundable and has a non-empty price
            // string. The array is checked in order and the first match wins.
            if (product != null && !product.refundable && (product.priceCurrency.length() > 0)) {
                selectedSKU = resolvedSKU;
                break;
            }
        }

        // Get the matching product
        Product product = null;
        // Stays null on the featured-SKU path. The header then gets the default image, an empty
        // author and a hidden details button.
        ExternalResource resource = null;
        if (selectedSKU != null) {
            // This product represents the featured product.  Get the full product details.
            product = billingManager.getProduct(selectedSKU);
        } else {
            // Select a random resource with a usable product.
            // First get our list of resource store items.
            ResourceManager resourceManager = Managers.get(ResourceManager.class);
            ExternalResource[] resources = resourceManager.getResources();

            // Make sure we have resources
            if (resources.length > 0) {
                // Get our random number generator
                Random random = new Random(System.currentTimeMillis());

                // Get a random number between 0 and the number of elements in resources
                int count = resources.length;
                // nextInt(count) returns 0..count-1, and picks may repeat. With 4 resources, all 4
                // tries could land on index 2, so a qualifying resource can be missed.
                int index = random.nextInt(count);

                // Try up to count random picks
                for (int i = 0; i < count; i++) {
                    // Get a resource store item
                    if (index < resources.length) {
                        // Get the next resource
                        ExternalResource element = resources[index];

                        // See if the product associated with this item is in an approved state
                        Product resourceProduct = billingManager.findProductForResource(element);
                        // The random path also requires a non-empty developerPayload, which the
                        // featured-SKU path does not check.
                        if (resourceProduct != null && !resourceProduct.refundable && (resourceProduct.priceCurrency.length() > 0) && (!TextUtils.isEmpty(resourceProduct.developerPayload))) {
                            // Found a valid product to use.
                            product = resourceProduct;
                            resource = element;
                            break;
                        }
                    }

                    // Get the next index
                    index = random.nextInt(count);
                }

                // Make sure we found a valid product to use.  If not, simply use the first resource item.
                if (product == null) {
                    // The fallback skips every qualification check. Its product may be refundable
                    // or null.
                    resource = resources[0];
                    product = billingManager.findProductForResource(resource);
                }
            }
        }

        // Leaving featuredShown false lets onResume and onItemsChanged try again.
        if (product == null) {
            // No featured product available.
            featuredShown = false;
            return;
        }
        binding.categoriesListView.setVisibility(View.VISIBLE);

        // Save that we're showing.
        featuredShown = true;

        if (resource != null) {
            // Check if we have a URL we can set.
            String previewLink = resource.previewLink.path.trim();
            // Only http(s) preview links are loaded. Anything else shows a solid colour.
            if (NetworkUtils.isHttpUrl(previewLink)) {
                // Set the URL.
                previewLink = resource.previewLink.path.trim();
                featuredBinding.featuredResourceImageView.setImageURL(previewLink);
            } else {
                // Set a default color.
                featuredBinding.featuredResourceImageView.setImageDrawable(new ColorDrawable(0xFFFF6666));
            }
        } else {
            // Set a default image.
            featuredBinding.featuredResourceImageView.setImageResource(2131231057);
        }

        // Set the title text
        featuredBinding.featuredResourceTitleTextView.setText(product.sku);

        // Set the description text
        featuredBinding.featuredResourceDescriptionTextView.setText(product.title);

        // Set the author
        String author = (resource != null) ? resource.language : "";
        featuredBinding.featuredResourceAuthorTextView.setText(author);

        // Set the price
        featuredBinding.featuredResourcePriceView.setText(product.priceCurrency);

        // Set the text and tag for the purchase button
        if (product.purchased || product.refundable) {
            // No need to show the Buy button.
            featuredBinding.featuredResourceActionButton.setVisibility(View.GONE);
        } else {
            // Set the purchase button text
            featuredBinding.featuredResourceActionButton.setText(getString(R.string.purchase_buy_now));
            // The click listener reads the product from this tag.
            featuredBinding.featuredResourceActionButton.setTag(product);
            featuredBinding.featuredResourceActionButton.setOnClickListener(new FeaturedResourceClickListener(this, (byte) 0));
        }

        // Set the resource item.
        View detailsButton = featuredBinding.featuredResourceDetailsButton;
        // The details action needs a resource tag. Without one the button is hidden but keeps its
        // space.
        if (resource != null) {
            detailsButton.setTag(resource);
            featuredBinding.featuredResourceDetailsButton.setOnClickListener(new FeaturedResourceClickListener(this, (byte) 1));
        } else {
            detailsButton.setVisibility(View.INVISIBLE);
        }
    }

    // IResourceUpdater
    @Override public final void onResourceDownloaded(ExternalResource resource) { }
    @Override public final void onAudioStateChanged() { }
    /**
     * Rebuilds the rows and refreshes the featured header.
     */
    @Override public final void onResourcesUpdated() {
        populateCategories();
    }
    @Override public final void onItemsChanged() {
        // Pass along the refresh request to the list adapter.
        sectionedAdapter.notifyDataSetChanged();

        // If we don't currently have a featured resource, try to show one now.
        if (!featuredShown) {
            updateFeaturedResource();
        }
    }
    @Override public final void onServiceReady() { }
    // End IResourceUpdater
}
