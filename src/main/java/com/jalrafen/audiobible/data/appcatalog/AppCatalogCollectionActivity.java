/*
 * Shows the app catalogue as a list of purchase cards, filtered by product type and by whether
 * each item is free, owned or purchasable, and starts a purchase when the card of an unowned paid
 * item is tapped. onCreate reads the filters from intent extras into the public fields and builds
 * the list once. It then registers listeners with AppCatalog and BillingManager whose callbacks
 * rebuild the list, and onDestroy removes them. When binding, the adapter reads ownership and
 * prices from BillingManager again, and it tags each card and its buy button with the item so that
 * one shared click handler can find it.
 */
package com.jalrafen.audiobible.data.appcatalog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.activity.CardListActivity;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.databinding.CardPurchaseBinding;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.widget.AnimatedRecyclerViewAdapter;

import org.dortefen.lcmbible.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the app catalogue's items as purchase cards. Extras: "content_display_type"
 * (DisplayType value; custom content lists the product types in "custom_filter"),
 * "display_free", "display_owned", "display_purchasable" and an optional "SKU" to highlight.
 * Tapping an item that is not owned starts its purchase.
 */
public class AppCatalogCollectionActivity extends CardListActivity {

    /**
     * The values travel as ints in the "content_display_type" extra; onCreate compares only
     * against CustomContent, so any other int behaves like BibleContent.
     */
    public enum DisplayType {
        BibleContent(0),
        CustomContent(1);

        private final int value;

        DisplayType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public String selectedSku;
    public boolean displayFree;
    public boolean displayOwned;
    public boolean displayPurchasable;
    /**
     * Product-type filter handed to getCatalogItemsForBuyPage: the "custom_filter" list for custom
     * content, otherwise the single entry "*".
     */
    public ArrayList<String> productTypes = new ArrayList<>();

    /**
     * Price updates and completed purchases change what a card shows (its price text or owned
     * state, and whether it is listed at all), so both rebuild the whole list.
     */
    private final BillingManager.BillingManagerEventSync billingEventListener = new BillingManager.BillingManagerEventSync() {
        @Override
        public void onPricesUpdated() {
            refreshCatalogList();
        }

        @Override
        public void onPurchaseComplete(com.jalrafen.billing.Product product, String sku) {
            refreshCatalogList();
        }
    };

    private final AppCatalog.AppCatalogEventSync catalogEventListener = new AppCatalog.AppCatalogEventSync() {
        @Override
        public void onCatalogUpdated() {
            // The rebuild is posted to the UI thread because it replaces the RecyclerView's
            // adapter.
            runOnUiThread(() -> refreshCatalogList());
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning here skips the title, the extras and the listener registration for an activity
        // that super.onCreate has already finished.
        if (isFinishing()) {
            return;
        }

        setTitle(R.string.purchase_inapp_purchase_activity_title);
        updateBottomPadding(false);
        screenName = "App Catalog";
        setEmptyText(getString(R.string.purchase_nothing_available_title), getString(R.string.purchase_nothing_available_message));

        selectedSku = getIntent().getStringExtra("SKU");
        displayFree = getIntent().getBooleanExtra("display_free", false);
        displayOwned = getIntent().getBooleanExtra("display_owned", false);
        // Unless the extras say otherwise, free and owned items are hidden and purchasable ones
        // are shown.
        displayPurchasable = getIntent().getBooleanExtra("display_purchasable", true);
        int displayType = getIntent().getIntExtra("content_display_type", DisplayType.BibleContent.getValue());
        ArrayList<String> customFilter = getIntent().getStringArrayListExtra("custom_filter");
        // Both conditions are needed: content type 1 with no "custom_filter" extra still ends up
        // with ["*"].
        if (displayType == DisplayType.CustomContent.getValue() && customFilter != null) {
            productTypes.addAll(customFilter);
        } else {
            productTypes.add("*");
        }

        refreshCatalogList();

        AppCatalog.instance.addSync(catalogEventListener);
        BillingManager billingManager = BillingManager.getInstance();
        if (billingManager != null) {
            billingManager.addSync(billingEventListener);
            billingManager.refreshPrices(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppCatalog.instance.removeSync(catalogEventListener);
        BillingManager billingManager = BillingManager.getInstance();
        if (billingManager != null) {
            billingManager.removeSync(billingEventListener);
        }
    }

    public void refreshCatalogList() {
        BillingManager billingManager = Managers.get(BillingManager.class);
        // displayFree is passed to the catalogue query as well as checked in the loop below.
        List<CatalogItem> catalogItems = AppCatalog.Companion.getCatalogItemsForBuyPage(productTypes, displayFree);
        ArrayList<CatalogItem> items = new ArrayList<>();
        if (catalogItems != null) {
            for (CatalogItem item : catalogItems) {
                String sku = item.getPurchaseSku();
                // With no SKU or no billing manager, an item counts as not owned.
                boolean owned = sku != null && billingManager != null && billingManager.isOwned(sku);
                // Free beats owned, and owned beats purchasable, so each item lands in at most one
                // group. An owned free item is shown only when displayFree is set, and a paid item
                // with no SKU is never shown.
                if (item.isFreeItem()) {
                    if (displayFree) items.add(item);
                } else if (owned) {
                    if (displayOwned) items.add(item);
                } else if (sku != null && displayPurchasable) {
                    items.add(item);
                }
            }
        }
        // Each refresh builds a new adapter, so every card is bound against the billing state at
        // that moment.
        CatalogAdapter adapter = new CatalogAdapter(this, selectedSku);
        adapter.setItems(items);
        setRecyclerAdapter(adapter);
    }

    public static class CatalogAdapter extends AnimatedRecyclerViewAdapter<CatalogItem, CatalogViewHolder> implements View.OnClickListener {
        public final AppCatalogCollectionActivity activity;
        public final String selectedSku;
        public final LayoutInflater inflater;

        public CatalogAdapter(AppCatalogCollectionActivity activity, String selectedSku) {
            super(activity);
            this.activity = activity;
            this.selectedSku = selectedSku;
            this.inflater = LayoutInflater.from(activity);
        }

        @NonNull
        @Override
        public CatalogViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            CardPurchaseBinding binding = CardPurchaseBinding.inflate(inflater, parent, false);
            CatalogViewHolder holder = new CatalogViewHolder(binding);
            // The adapter is the single click listener for both the card and its button; onClick
            // finds the item through the view tag.
            holder.itemView.setOnClickListener(this);
            binding.purchaseCardBuyButton.setOnClickListener(this);
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull CatalogViewHolder holder, int position) {
            CatalogItem item = items.get(position);
            CardPurchaseBinding binding = holder.binding;
            binding.purchaseCardTitleTextView.setText(item.getName());
            binding.purchaseCardDescriptionTextView.setText(item.getDescription());

            String sku = item.getPurchaseSku();
            BillingManager billingManager = Managers.get(BillingManager.class);
            boolean owned = sku != null && billingManager != null && billingManager.isOwned(sku);
            // product stays null until the billing manager knows the SKU; the price text is then
            // set to null, which shows nothing.
            com.jalrafen.billing.Product product = (sku != null && billingManager != null) ? billingManager.getProduct(sku) : null;
            if (item.isFreeItem()) {
                binding.purchaseCardPriceView.setText(R.string.free);
                // INVISIBLE rather than GONE keeps the button's space, so free and owned cards
                // keep the same layout as purchasable ones.
                binding.purchaseCardBuyButton.setVisibility(View.INVISIBLE);
            } else if (owned) {
                binding.purchaseCardPriceView.setText(R.string.owned);
                binding.purchaseCardBuyButton.setVisibility(View.INVISIBLE);
            } else {
                binding.purchaseCardPriceView.setText(product != null ? product.priceCurrency : null);
                binding.purchaseCardBuyButton.setVisibility(View.VISIBLE);
            }

            // The match ignores case, and a null or empty selectedSku highlights nothing.
            boolean highlight = !TextUtils.isEmpty(selectedSku) && sku != null && sku.equalsIgnoreCase(selectedSku);
            binding.itemHighlightIndicator.setVisibility(highlight ? View.VISIBLE : View.INVISIBLE);

            // Holders are recycled, so the tags are set again on every bind to keep clicks tied to
            // the item now shown.
            holder.itemView.setTag(item);
            binding.purchaseCardBuyButton.setTag(item);
        }

        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            if (!(tag instanceof CatalogItem)) {
                return;
            }
            String sku = ((CatalogItem) tag).getPurchaseSku();
            BillingManager billingManager = Managers.get(BillingManager.class);
            // Free and owned items need no purchase.
            if (sku == null || ((CatalogItem) tag).isFreeItem() || billingManager.isOwned(sku)) {
                return;
            }
            // The purchase is started with the hosting activity; the list is refreshed through
            // onPurchaseComplete.
            billingManager.purchase(activity, sku);
        }
    }

    public static class CatalogViewHolder extends RecyclerView.ViewHolder {
        public final CardPurchaseBinding binding;

        public CatalogViewHolder(CardPurchaseBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }
}
