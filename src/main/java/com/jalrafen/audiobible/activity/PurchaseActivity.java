/*
 * Shows the in-app products as cards in a list and starts a purchase when a card or its buy button
 * is tapped. If an app catalog id is configured, it hands off to the catalog collection screen and
 * closes instead. Otherwise onCreate asks the billing manager to refresh prices, reads an optional
 * SKU to highlight, builds the list, and registers login and billing listeners, which onDestroy
 * removes. Each login change and each purchase-complete, cancel, restore-start or restore-failure
 * event rebuilds the whole adapter from the billing manager's current products. The restore menu
 * action restores purchases for a logged-in user and otherwise shows a dialog asking the user to
 * log in.
 */
package com.jalrafen.audiobible.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.data.appcatalog.AppCatalogCollectionActivity;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.databinding.CardPurchaseBinding;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.login.LoginManagerHelper;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.widget.AnimatedRecyclerViewAdapter;
import com.jalrafen.billing.Product;

import org.dortefen.lcmbible.R;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import unnamed.AdapterUpdateListener;
import unnamed.CancelClickListener;
import unnamed.DialogOkListener;

public class PurchaseActivity extends CardListActivity {

    public String selectedSku;
    public Logger logger;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-empty catalog id means the catalog screen shows the products instead. The incoming
        // intent is copied, so its extras, including any SKU, are passed along. The three display
        // flags ask for free, owned and purchasable content.
        if (!AppSettings.Companion.getString("app_catalog_id").isEmpty()) {
            Intent intent = new Intent(getIntent());
            intent.setClass(this, AppCatalogCollectionActivity.class);
            intent.putExtra("content_display_type", AppCatalogCollectionActivity.DisplayType.BibleContent.getValue());
            intent.putExtra("display_free", true);
            intent.putExtra("display_owned", true);
            intent.putExtra("display_purchasable", true);
            startActivity(intent);
            finish();
        }

        // finish() does not end onCreate, so this check keeps the redirected case, or a base class
        // that already finished, from building the list and registering listeners.
        if (isFinishing()) {
            return;
        }

        setTitle(R.string.purchase_inapp_purchase_activity_title);
        updateBottomPadding(false);
        screenName = "Purchase Page";
        setEmptyText(getString(R.string.purchase_nothing_available_title), getString(R.string.purchase_nothing_available_message));

        // request refresh of product details
        Managers.get(BillingManager.class).refreshPrices(false);

        // optional SKU of the product to highlight
        selectedSku = getIntent().getStringExtra("SKU");

        refreshPurchaseList();

        // Both listeners are held in final fields, so onDestroy passes the same instances to
        // removeSync that are registered here.
        LoginManager.getInstance().addSync(loginEventListener);
        BillingManager.getInstance().addSync(billingEventListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.purchase_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each manager is null-checked before removal, so teardown does not fail when an instance
        // is absent.
        ManagerHelper loginManager = LoginManager.getInstance();
        if (loginManager != null) {
            loginManager.removeSync(loginEventListener);
        }
        ManagerHelper billingManager = BillingManager.getInstance();
        if (billingManager != null) {
            billingManager.removeSync(billingEventListener);
        }
    }

    /**
     * A login change is handled like a billing event: the product list is rebuilt.
     */
    final public LoginManagerHelper.LoginEventSync loginEventListener = new LoginManagerHelper.LoginEventSync() {
        @Override
        public void onLoginChanged() {
            onBillingUpdate();
        }
    };

    /**
     * All four billing callbacks lead to onBillingUpdate, which ignores the product and key and
     * rebuilds the list.
     */
    final public BillingManager.BillingManagerEventSync billingEventListener = new BillingManager.BillingManagerEventSync() {
        @Override
        public void onPurchaseComplete(Product purchased, String productKey) {
            onBillingUpdate();
        }

        @Override
        public void onPurchaseCanceled(Product purchased, String productKey) { onBillingUpdate(); }

        @Override
        public void onRestoreStarted() {
            onBillingUpdate();
        }

        @Override
        public void onRestoreFailed() {
            onBillingUpdate();
        }
    };

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.purchase_action_restore) {
            // The logger is created lazily on first use and shared with onBillingUpdate. It is
            // keyed on the runtime class.
            if (logger == null) logger = LoggerFactory.getLogger(getClass());
            logger.info("requesting purchase restore");
            // Restoring runs only for a logged-in user; otherwise a dialog offers cancel and OK
            // buttons wired to the listeners from the unnamed package.
            if (Managers.get(LoginManager.class).isLoggedIn()) {
                Managers.get(BillingManager.class).restorePurchases(true);
            }
            else {
                AlertDialog.Builder loginAlert = new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.purchase_login_to_app_account_title))
                        .setMessage(getString(R.string.purchase_login_to_app_account_to_restore_message))
                        .setNegativeButton(getString(R.string.cancel), new CancelClickListener((byte) 6))
                        .setPositiveButton(getString(R.string.ok), new DialogOkListener(this, (byte) 4));
                loginAlert.create().show();
            }
            // Returning true marks the restore item as handled; any other item goes to the base
            // class.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void onBillingUpdate() {
        if (logger == null) logger = LoggerFactory.getLogger(getClass());
        logger.info("billing manager update");

        refreshPurchaseList();
    }

    /**
     * A fresh adapter is built on every call rather than updating the existing one, so the list
     * reflects getAvailableProducts at the moment of the call. The listener's owner is this
     * activity, and onClick later reads it to start the purchase.
     */
    public void refreshPurchaseList() {
        PurchaseAdapter purchaseAdapter = new PurchaseAdapter(this, selectedSku);
        purchaseAdapter.setItems(Managers.get(BillingManager.class).getAvailableProducts());
        purchaseAdapter.purchaseClickListener = new AdapterUpdateListener(this, (byte) 9);
        setRecyclerAdapter(purchaseAdapter);
    }

    /**
     * Binds each Product to a purchase card and is the click listener for both the card and its
     * buy button. Each view's tag holds its Product, which is how onClick knows what to buy.
     */
    public static class PurchaseAdapter extends AnimatedRecyclerViewAdapter<Product, PurchaseViewHolder> implements View.OnClickListener {

        final public String selectedSku;
        final public LayoutInflater inflater;
        public AdapterUpdateListener purchaseClickListener;

        public PurchaseAdapter(PurchaseActivity activity, String selectedSku) {
            super(activity);
            this.selectedSku = selectedSku;
            inflater = LayoutInflater.from(activity);
        }

        @NonNull
        @Override
        public PurchaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            CardPurchaseBinding binding = CardPurchaseBinding.inflate(inflater, parent, false);
            PurchaseViewHolder holder = new PurchaseViewHolder(binding);
            // The card and the buy button share one listener, so tapping either one starts the
            // same purchase.
            holder.itemView.setOnClickListener(this);
            binding.purchaseCardBuyButton.setOnClickListener(this);
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull PurchaseViewHolder holder, int position) {
            Product item = items.get(position);
            CardPurchaseBinding binding = holder.binding;

            binding.purchaseCardTitleTextView.setText(item.sku);
            binding.purchaseCardDescriptionTextView.setText(item.title);
            binding.purchaseCardPriceView.setText(item.priceCurrency);

            View highlightIndicatorView = binding.itemHighlightIndicator;
            // The highlight compares developerPayload, not sku, with the selected SKU, ignoring
            // case; a null or empty selection highlights nothing. INVISIBLE keeps the indicator's
            // layout space when it is hidden.
            if (!TextUtils.isEmpty(selectedSku) && item.developerPayload.equalsIgnoreCase(selectedSku)) {
                highlightIndicatorView.setVisibility(View.VISIBLE);
            } else {
                highlightIndicatorView.setVisibility(View.INVISIBLE);
            }
            // Tags are reset on every bind because a recycled view may now show a different
            // product, and onClick relies on the tag.
            holder.itemView.setTag(item);
            binding.purchaseCardBuyButton.setTag(item);
        }

        @Override
        public void onClick(View v) {
            // Every view id falls to the default branch, so the card and the button behave alike.
            switch (v.getId()) {
                default:
                    Product purchase = (Product) v.getTag();
                    // Clicks do nothing until a listener is assigned. The purchase is keyed by
                    // developerPayload and started with the activity taken from the listener's
                    // owner.
                    if (purchaseClickListener != null) {
                        items.indexOf(purchase);
                        PurchaseActivity activity = (PurchaseActivity) purchaseClickListener.owner;
                        Managers.get(BillingManager.class).purchase(activity, purchase.developerPayload);
                    }
                    break;
            }
        }

        public interface OnItemClickListener {
        }
    }

    /**
     * Keeps the binding so onBindViewHolder can reach the card's views directly.
     */
    public static class PurchaseViewHolder extends RecyclerView.ViewHolder {

        final public CardPurchaseBinding binding;

        public PurchaseViewHolder(CardPurchaseBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }

}
