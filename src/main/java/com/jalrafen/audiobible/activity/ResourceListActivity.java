/*
 * Shows a filtered list of external resources as cards and keeps each card's buttons in step with
 * purchase, download and playback state. onCreate reads the filter type, the filter value and the
 * display flags from the intent, with category "all" as the default. loadResources then asks
 * ResourceManager for the matching resources, can narrow them to owned items, and hands them to a
 * new ResourceAdapter. The adapter binds each card by hand and works out its price, button label,
 * highlight and delete button from the resource, its BillingManager product and the activity's
 * flags. ResourceActivityHelper is created in onCreate, connected in onStart and unregistered in
 * onDestroy, and its IResourceUpdater callbacks reload or rebind the list.
 */
package com.jalrafen.audiobible.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.resources.IResourceUpdater;
import com.jalrafen.audiobible.data.resources.ResourceActivityHelper;
import com.jalrafen.audiobible.data.resources.ResourceManager;
import com.jalrafen.audiobible.databinding.CardResourceItemBinding;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.NetworkUtils;
import com.jalrafen.audiobible.widget.AnimatedRecyclerViewAdapter;
import com.jalrafen.audiobible.widget.FSImageView;
import com.jalrafen.billing.Product;
import com.jalrafen.resourcelib.ExternalResource;

import java.util.ArrayList;
import java.util.Locale;

import org.dortefen.lcmbible.R;

import unnamed.ResourceListClickListener;
import unnamed.ViewBindingErrors;

public class ResourceListActivity extends CardListActivity implements IResourceUpdater {
    public static final int NONE = 0;

    /**
     * Passed to the adapter as selectedSku; the card whose resource sku matches it, ignoring case,
     * keeps its highlight indicator visible.
     */
    public String sku;
    public String resourceFilterType;
    /**
     * Holds the value that goes with resourceFilterType: an author, a type, a category name,
     * "all", a filter string, or a dotted Bible position for the "position" type.
     */
    public String resourceFilter;
    public String title;

    /**
     * When set, loadResources keeps only the resources that pass the owned-item checks; otherwise
     * it keeps every resource the provider returns.
     */
    public boolean showPurchasedOnly;
    /**
     * When set, every card hides its price and labels its action button "Select", whatever the
     * purchase state.
     */
    public boolean hidePricesAndRegisterSelection;

    /**
     * Created in onCreate with this activity as both context and updater, so its callbacks land in
     * the IResourceUpdater methods below.
     */
    public ResourceActivityHelper resourceHelper;
    public ResourceAdapter adapter;


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A finishing activity skips all setup, so adapter and resourceHelper stay null; that is
        // why later lifecycle methods check both for null.
        if (!isFinishing()) {
            updateBottomPadding(false);

            resourceHelper = new ResourceActivityHelper(this, this);

            Intent intent = getIntent();

            // Get our category
            String resourceFilterType = intent.getStringExtra("resourceFilterType");
            // A missing or empty extra falls back to "category", and resourceFilter below falls
            // back to "all", so an intent with no extras lists every resource.
            this.resourceFilterType = ((resourceFilterType != null) && (resourceFilterType.length() != 0)) ? resourceFilterType : "category";

            String resourceFilter = intent.getStringExtra("resourceFilter");
            this.resourceFilter = ((resourceFilter != null) && (resourceFilter.length() != 0)) ? resourceFilter : "all";

            // See if we're showing purchased items only
            showPurchasedOnly = intent.getBooleanExtra("showPurchasedOnly", false);
            sku = intent.getStringExtra("sku");
            hidePricesAndRegisterSelection = intent.getBooleanExtra("hidePricesAndRegisterSelection", false);

            // Set our title if we have one
            title = intent.getStringExtra("title");

            // Single-pass replacement of paired newlines: "a\n\nb" becomes "a\nb", while four
            // newlines in a row become two.
            String subTitle = intent.getStringExtra("subtitle");
            if (subTitle != null) {
                subTitle = subTitle.replace("\n\n", "\n");
            }
            // binding comes from CardListActivity; the subtitle row is shown only for a non-empty
            // subtitle and is hidden otherwise.
            if (binding != null) {
                if ((subTitle != null) && (subTitle.length() != 0)) {
                    binding.subtitleTextView.setVisibility(View.VISIBLE);
                    binding.subtitleTextView.setText(subTitle);
                } else {
                    binding.subtitleTextView.setVisibility(View.GONE);
                }
            }

            // See if we have a message
            String message = intent.getStringExtra("message");
            // The dialog's positive button has no listener, so it only dismisses the dialog; the
            // list still loads underneath.
            if ((message != null) && (message.length() > 0)) {
                // Show the user a message
                new AlertDialog.Builder(this)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(getString(R.string.ok),null)
                        .show();
            }

            // Get and display the resources
            loadResources();
        }
    }


    /**
     * Connecting here and unregistering in onDestroy limits the helper's work to the activity's
     * lifetime after setup.
     */
    @Override
    public final void onStart() {
        super.onStart();

        if (resourceHelper != null) {
            resourceHelper.connect();
        }
    }


    @Override
    public final void onResume() {
        super.onResume();

        // Rebinds the visible cards on return, so labels that depend on downloads, purchases or
        // playback pick up changes made elsewhere.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }


    @Override
    public final void onDestroy() {
        super.onDestroy();

        // Destroy resource helper
        if (resourceHelper != null) {
            resourceHelper.unregisterListeners();
            // Clearing the field releases the helper once its listeners are gone.
            resourceHelper = null;
        }
    }


    /*
     Public Methods
     */

    public final void loadResources() {
        // Init our adapter
        adapter = new ResourceAdapter(this, sku);

        // Get our bible resource associated with this category
        ResourceManager resourceManager = Managers.get(ResourceManager.class);

        // Each case fetches resources and sets a title; the passed-in title always wins over the
        // derived one. Author, type and named-category results are sorted, while "all", "other"
        // and "position" keep the order they come back in. An unknown type leaves resources null,
        // so the recycler gets no new adapter.
        ExternalResource[] resources = null;
        switch (resourceFilterType.toLowerCase()) {
            case "author":
                resources = resourceManager.getProvider().getResourcesForAuthor(resourceFilter);
                ResourceManager.sortResources(resources);
                setTitle((title != null) ? title : resourceFilter);
                break;
            case "type":
                resources = resourceManager.getProvider().getResourcesForType(resourceFilter);
                ResourceManager.sortResources(resources);
                setTitle((title != null) ? title : resourceFilter);
                break;
            case "category":
                // Check for "All"
                if (resourceFilter.equalsIgnoreCase("all")) {
                    // "All" is matched without regard to case and lists everything ResourceManager
                    // holds, with the related content string as the title.
                    resources = resourceManager.getResources();
                    setTitle((title != null) ? title : getString(R.string.related_content_string));
                } else {
                    resources = resourceManager.getProvider().getResourcesForCategory(resourceFilter);
                    ResourceManager.sortResources(resources);
                    setTitle((title != null) ? title : resourceFilter);
                }

                break;
            case "other":
                resources = resourceManager.getProvider().getResourcesForFilter(resourceFilter);
                break;
            case "position": {
                Library library = Managers.get(Library.class);
                Bible bible = library.currentBible;

                BiblePosition position = BiblePosition.fromDotString(resourceFilter);
                resources = resourceManager.getResourcesForPosition(position);
                Locale locale = Locale.US;
                // Chapter and verse are stored zero-based, so chapter 2, verse 15 of John is shown
                // as "John 3:16".
                String resourceTitle = bible.getBook(position).name + " " + (position.chapter + 1) + ":" + (position.verse + 1);

                setTitle((title != null) ? title : resourceTitle);
                break;
            }
            default:
                resources = null;
                break;
        }

        // Did we find resources
        if (resources != null) {
            // Get our billing manager
            BillingManager billingManager = Managers.get(BillingManager.class);

            // Collect the resources to display
            ArrayList<ExternalResource> resourceList = new ArrayList<>();

            // In owned-only mode a resource must be discontinued, or unpublished and downloaded,
            // and must also have a product. It is then kept if the product is refundable, is an
            // expired subscription, or the resource is unpublished and downloaded. For example, a
            // discontinued, non-refundable, non-subscription product that is not downloaded is
            // dropped.
            for (ExternalResource resource : resources) {
                // See if we're showing purchased items only
                if (showPurchasedOnly) {
                    // See if this item has been downloaded.
                    boolean downloadAvailable = resource.downloadLink.isDownloaded();

                    if ((resource.discontinued || (resource.unpublished && downloadAvailable))) {
                        // We must have a product associated with this item.
                        Product product = billingManager.findProductForResource(resource);
                        if (product != null) {
                            // Include refundable items, expired subscriptions,
                            // or "unpublished" items which have been downloaded.
                            boolean isRefundable = product.refundable;
                            // A subscription counts as expired when its product reports it as not
                            // available.
                            boolean hasExpired = (product.subscription && !product.isAvailable());
                            if ((isRefundable || hasExpired) || (resource.unpublished && downloadAvailable)) {
                                // Save our resource.
                                resourceList.add(resource);
                            }
                        }
                    }
                } else {
                    // Showing all, just add our item.
                    resourceList.add(resource);
                }
            }

            // Set our adapter items
            adapter.setItems(resourceList);

            // Set the click handlers
            adapter.onItemClickListener = new ResourceListClickListener(this, (byte) 0);
            // Three listeners are built from the activity, each with a distinct byte from 0 to 2,
            // one for each click role the adapter exposes.
            adapter.onActionClickListener = new ResourceListClickListener(this, (byte) 1);
            adapter.onDetailsClickListener = new ResourceListClickListener(this, (byte) 2);

            // Apply the adapter
            setRecyclerAdapter(adapter);
        }
    }


    /*
     Resource Adapter
     */
    public static class ResourceAdapter extends AnimatedRecyclerViewAdapter<ExternalResource, ResourceViewHolder> {
        // Data
        public ResourceListClickListener onItemClickListener;
        public ResourceListClickListener onDetailsClickListener;
        public ResourceListClickListener onActionClickListener;

        /**
         * Read during binding for hidePricesAndRegisterSelection and for the helper's playback
         * state.
         */
        public final ResourceListActivity activity;

        public final String selectedSku;

        /**
         * Created once from the activity and reused by every onCreateViewHolder call.
         */
        public final LayoutInflater inflater;

        // Constructor
        public ResourceAdapter (final ResourceListActivity activity, final String selectedSku) {
            super(activity);

            this.activity = activity;
            this.selectedSku = selectedSku;

            // Inflate our item view
            inflater = LayoutInflater.from(activity);
        }

        // Methods

        @Override
        public void onBindViewHolder (final ResourceViewHolder holder, final int position) {
            // Render our view.
            ResourceViewHolder resourceViewHolder = (ResourceViewHolder)holder;
            // Each bind looks up the product afresh, so a purchase made while the list is open
            // shows up after notifyDataSetChanged.
            ExternalResource resource = (ExternalResource) items.get(position);

            BillingManager billingManager = Managers.get(BillingManager.class);
            Product product = billingManager.findProductForResource(resource);

            // Render the view holder.
            CardResourceItemBinding binding = resourceViewHolder.binding;
            // Price, action button and highlight are made visible first because recycled cards may
            // carry INVISIBLE from an earlier resource; the later branches hide them again as
            // needed.
            binding.resourceCardPriceView.setVisibility(View.VISIBLE);
            Button actionButton = binding.resourceCardActionButton;
            View deleteButton = binding.resourceCardDeleteButton;
            FSImageView imageView = binding.resourceCardImageView;
            TextView priceView = binding.resourceCardPriceView;
            actionButton.setVisibility(View.VISIBLE);
            View highlightIndicator = binding.itemHighlightIndicator;
            highlightIndicator.setVisibility(View.VISIBLE);
            TextView titleTextView = binding.resourceCardTitleTextView;
            titleTextView.setText(resource.title);
            TextView descriptionTextView = binding.resourceCardDescriptionTextView;
            descriptionTextView.setText(resource.description);
            binding.resourceCardAuthorTextView.setText(resource.language);

            // Set the action button state
            Context context = this.context;
            // Button states, checked in order: select mode hides the price. An unpublished
            // resource, or one whose product is purchased or refundable, counts as owned. An item
            // that is not owned offers Buy only when it is discontinued and has a product, and
            // otherwise hides both price and button. Owned items hide the price and pick Open,
            // Read, Play, Stop, Download or no button from the type and download state.
            if (activity.hidePricesAndRegisterSelection) {
                priceView.setVisibility(View.INVISIBLE);
                actionButton.setText(context.getString(R.string.select));
            } else if (!resource.unpublished && (product == null || !product.purchased && !product.refundable)) {
                if (resource.discontinued && product != null) {
                    priceView.setText(product.priceCurrency);
                    actionButton.setText(context.getString(R.string.purchase_buy_now));
                } else {
                    priceView.setVisibility(View.INVISIBLE);
                    actionButton.setVisibility(View.INVISIBLE);
                }
            } else {
                priceView.setVisibility(View.INVISIBLE);
                // Only "Audio" and "eBook" take the download path; "Website" gets Open and any
                // other type hides the button.
                if (!resource.type.equalsIgnoreCase("Audio") && !resource.type.equalsIgnoreCase("eBook")) {
                    if (resource.type.equalsIgnoreCase("Website")) {
                        actionButton.setText(context.getString(R.string.open_string));
                    } else {
                        actionButton.setVisibility(View.INVISIBLE);
                    }
                } else if (resource.downloadLink.isDownloaded()) {
                    // A downloaded eBook reads; a downloaded Audio resource toggles between Stop
                    // and Play by asking the helper whether it is playing now.
                    if (!resource.type.equalsIgnoreCase("Audio") && !resource.type.equalsIgnoreCase("Video")) {
                        actionButton.setText(context.getString(R.string.read_string));
                    } else if (activity.resourceHelper.isPlaying(resource)) {
                        actionButton.setText(context.getString(R.string.stop));
                    } else {
                        actionButton.setText(context.getString(R.string.play_string));
                    }
                } else {
                    actionButton.setText(context.getString(R.string.download));
                }
            }

            // Highlight the selected SKU
            if (!TextUtils.isEmpty(selectedSku) && resource.sku.equalsIgnoreCase(selectedSku)) {
                highlightIndicator.setVisibility(View.VISIBLE);
            } else {
                highlightIndicator.setVisibility(View.INVISIBLE);
            }

            // Cards with a non-HTTP preview path get a solid colour in place of an image, as the
            // featured header does in ResourceCategoriesActivity.
            if (NetworkUtils.isHttpUrl(resource.previewLink.path.trim())) {
                imageView.setImageURL(resource.previewLink.path.trim());
            } else {
                imageView.setImageDrawable(new ColorDrawable(0xFFFF6666));
            }

            // The delete button appears only for downloaded resources.
            deleteButton.setVisibility(resource.downloadLink.isDownloaded() ? View.VISIBLE : View.INVISIBLE);

            // Save the item for the listeners.
            deleteButton.setTag(resource);
            // Each view is tagged with the bound resource on every bind, so listeners read the
            // current item and recycled cards never keep the previous one.
            resourceViewHolder.itemView.setTag(resource);
            actionButton.setTag(resource);
            binding.resourceCardDetailsButton.setTag(resource);
            imageView.setTag(resource);
            titleTextView.setTag(resource);
            priceView.setTag(resource);
            descriptionTextView.setTag(resource);
        }

        /**
         * Builds the card binding by hand: missingId follows each lookup, so a failure reports the
         * first required view that is absent, and the method then returns null.
         */
        @Override
        public ResourceViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            // Create the view
            View itemView = inflater.inflate(R.layout.card_resource_item, parent, false);

            // Bind the card views
            int missingId = R.id.item_highlight_indicator;
            View highlightIndicator = ViewBindings.findChildViewById(itemView, R.id.item_highlight_indicator);
            if (highlightIndicator != null) {
                missingId = R.id.resource_card_action_button;
                Button actionButton = (Button) ViewBindings.findChildViewById(itemView, R.id.resource_card_action_button);
                if (actionButton != null) {
                    missingId = R.id.resource_card_author_text_view;
                    TextView authorTextView = (TextView) ViewBindings.findChildViewById(itemView, R.id.resource_card_author_text_view);
                    if (authorTextView != null) {
                        missingId = R.id.resource_card_delete_button;
                        ImageButton deleteButton = (ImageButton) ViewBindings.findChildViewById(itemView, R.id.resource_card_delete_button);
                        if (deleteButton != null) {
                            missingId = R.id.resource_card_description_text_view;
                            TextView descriptionTextView = (TextView) ViewBindings.findChildViewById(itemView, R.id.resource_card_description_text_view);
                            if (descriptionTextView != null) {
                                missingId = R.id.resource_card_details_button;
                                Button detailsButton = (Button) ViewBindings.findChildViewById(itemView, R.id.resource_card_details_button);
                                if (detailsButton != null) {
                                    missingId = R.id.resource_card_image_view;
                                    FSImageView imageView = (FSImageView) ViewBindings.findChildViewById(itemView, R.id.resource_card_image_view);
                                    if (imageView != null) {
                                        missingId = R.id.resource_card_price_view;
                                        TextView priceView = (TextView) ViewBindings.findChildViewById(itemView, R.id.resource_card_price_view);
                                        if (priceView != null) {
                                            missingId = R.id.resource_card_title_text_view;
                                            TextView titleTextView = (TextView) ViewBindings.findChildViewById(itemView, R.id.resource_card_title_text_view);
                                            if (titleTextView != null) {
                                                CardResourceItemBinding binding = new CardResourceItemBinding((CardView) itemView,
                                                        highlightIndicator, actionButton, authorTextView, deleteButton,
                                                        descriptionTextView, detailsButton, imageView, priceView, titleTextView);

                                                // Create the view holder
                                                ResourceViewHolder resourceViewHolder = new ResourceViewHolder(binding);

                                                // Add the action button click handler
                                                ResourceCardClickListener actionClickListener = new ResourceCardClickListener(this, (byte) 0);
                                                // Listeners are attached once per holder, not per
                                                // bind; each one finds its resource through the tags
                                                // set in onBindViewHolder.
                                                resourceViewHolder.binding.resourceCardActionButton.setOnClickListener(actionClickListener);

                                                // Add the item and details click handler
                                                ResourceCardClickListener itemClickListener = new ResourceCardClickListener(this, (byte) 1);
                                                // The card itself and its details button share one
                                                // listener, so both clicks take the same path.
                                                resourceViewHolder.itemView.setOnClickListener(itemClickListener);
                                                resourceViewHolder.binding.resourceCardDetailsButton.setOnClickListener(itemClickListener);

                                                // Add the delete button click handler
                                                resourceViewHolder.binding.resourceCardDeleteButton.setOnClickListener(new ResourceCardClickListener(this, (byte) 2));

                                                // Return the holder.
                                                return resourceViewHolder;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            ViewBindingErrors.missingRequiredView("Missing required view with ID: ".concat(itemView.getResources().getResourceName(missingId)));
            return null;
        }

        public interface OnItemClickListener {
        }
    }


    /*
     Resource Item View Holder
     */
    public static class ResourceViewHolder extends RecyclerView.ViewHolder {
        public final CardResourceItemBinding binding;

        public ResourceViewHolder(CardResourceItemBinding binding) {
            // The card root becomes itemView, which onBindViewHolder tags and onCreateViewHolder
            // makes clickable.
            super(binding.getRoot());
            this.binding = binding;
        }
    }


    /*
     IResourceUpdater
     */
    @Override
    public final void onResourceDownloaded(ExternalResource resource) {
        // Pass along the ID so the next activity can load the associated resource.
        Intent intent = new Intent(this, ResourceStoreItemDetailsActivity.class);
        // The details activity receives the resource's displayDate value under the "resourceID"
        // extra.
        intent.putExtra("resourceID", resource.displayDate);
        // Show the activity
        startActivity(intent);
    }


    @Override
    public final void onAudioStateChanged() {
        // Rebinding makes audio cards recheck isPlaying and switch between Play and Stop.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * Rebuilds the adapter from scratch so added or removed resources and changed filter results
     * appear.
     */
    @Override
    public final void onResourcesUpdated() {
        // Display new data
        loadResources();
    }


    @Override
    public final void onItemsChanged() {
        // Refresh the display.
        if (adapter != null) {
            // Only rebinds the existing items; the set of resources itself is left unchanged.
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * Nothing to do here; connection happens in onStart and the list loads in onCreate.
     */
    @Override public final void onServiceReady() {
    }
    /*
     End IResourceUpdater
     */

}
