/*
 * Runs one Google Play in-app purchase for the product and SKU supplied by BaseBuyActivity.
 * onCreate shows a waiting message, creates IabHelper with the key and starts setup in the
 * background. If setup succeeds, it launches the purchase flow; the result comes back through
 * onActivityResult to the helper, which calls m_PurchaseFinishedListener. That listener stores the
 * receipt on the product, consumes rentals, and tells GoogleStore about a purchase, cancellation
 * or error. onDestroy disposes the helper.
 */
package com.jalrafen.googlebilling;

import android.content.Intent;
import android.os.Bundle;

import com.jalrafen.billing.BaseBuyActivity;
import com.jalrafen.billing.Product;
import com.jalrafen.googlebilling.util.IabHelper;
import com.jalrafen.googlebilling.util.IabResult;
import com.jalrafen.googlebilling.util.Purchase;

import java.util.UUID;

public class GoogleBuyActivity extends BaseBuyActivity {

    // (arbitrary) request code for the purchase flow
    static final int RC_PURCHASE_REQUEST = 10001;

    // The helper object
    IabHelper m_Helper;

    // Callback for when a purchase is finished
    private IabHelper.OnIabPurchaseFinishedListener m_PurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {
            getLogger().info("Purchase finished: " + result + ", purchase: " + purchase);

            // Without a helper there is no billing connection to finish the purchase, so the
            // activity simply closes.
            if (m_Helper == null) {
                finish();
                return;
            }

            if (purchase != null) {
                // The encoded receipt is stored on the product before GoogleStore is told about
                // the purchase.
                String receipt = GoogleStore.getEncodedReceipt(purchase);

                final Product product = getProduct();
                product.setReceipt(receipt);
                product.setBoughtFromAppStore(true);

                // A purchase is treated as a rental only if the product is rentable and the SKU
                // bought matches its rental SKU, ignoring case. Rentals are consumed so the same
                // SKU can be bought again.
                if (product.isRentable() && getSku().equalsIgnoreCase(product.getRentalSku())) {
                    getLogger().info("Rental successful.");

                    m_Helper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                        @Override
                        public void onConsumeFinished(Purchase purchase, IabResult result) {
                            // The rental date comes from the purchase time, and the rental start
                            // is reset to 0. The store is told and the activity closes only after
                            // consumption returns.
                            product.setRented(true);
                            product.setRentalDateMS(purchase.getPurchaseTime());
                            product.setRentalStartedMS(0);

                            getLogger().info("Rental marked as consumed.");

                            GoogleStore.getStore().notifyProductPurchase(product, getSku());
                            finish();
                        }
                    });

                } else {
                    getLogger().info("Purchase successful.");

                    GoogleStore.getStore().notifyProductPurchase(getProduct(), getSku());
                    finish();
                }
            }
            else {
                // Without a purchase, the response code picks the outcome. If the item is already
                // owned, a restore is started and the cancellation is reported with an
                // already-owned reason. Any other code only shows its response text and does not
                // notify the store.
                switch (result.getResponse()) {
                    case -1005: // user canceled
                        displayMessage(getString(R.string.purchase_canceled), getString(R.string.purchase_canceled_message), true);
                        GoogleStore.getStore().notifyProductCanceled(getProduct(), getString(R.string.user_purchase_canceled));
                        break;
                    case IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
                        GoogleStore.getStore().restoreTransactions(true);
                        displayMessage(getString(R.string.purchase_already_owned_user_notice), getString(R.string.purchase_already_owned_restore_notice), true);
                        GoogleStore.getStore().notifyProductCanceled(getProduct(), getString(R.string.purchase_already_owned));
                        break;
                    default:
                        displayMessage(getString(R.string.purchase_status), IabHelper.getResponseDesc(result.getResponse()), true);
                }
            }
        }
    };

    @Override
    public void onDestroy(){
        super.onDestroy();

        // very important:
        if (m_Helper != null)
            m_Helper.dispose();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.google_buy_activity);

        Product product = getProduct();

        // The product name is appended to the waiting message, for example
        // "<purchase_msg>Genesis".
        showWaiting(getString(R.string.purchase_msg) + product.getName());

        // Create the helper, passing it our context and the public key to verify signatures with
        m_Helper = new IabHelper(this, getKey());

        // enable debug logging (for a production application, you should set this to false).
        m_Helper.enableDebugLogging(true);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        getLogger().info("Starting setup.");

        try {
            m_Helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    getLogger().info("Setup finished.");
                    // The store is told it is initialized before the result is checked, so this
                    // happens on failure too.
                    GoogleStore.getStore().notifyStoreInitialized();

                    if (!result.isSuccess()) {
                        // Oh noes, there was a problem.
                        String error = IabHelper.getResponseDesc(result.getResponse());

                        displayMessage(getString(R.string.play_store_error_message),
                                        IabHelper.getResponseDesc(result.getResponse()), true);
                        GoogleStore.getStore().notifyStoreError(error);
                    } else {
                        // IAB is set up, start the purchase flow.
                        if (m_Helper != null) {
                            // The helper is checked again because this callback runs after setup
                            // finishes. The random UUID is sent as the purchase payload.
                            m_Helper.launchPurchaseFlow(GoogleBuyActivity.this,
                                    getSku(), RC_PURCHASE_REQUEST,
                                    m_PurchaseFinishedListener, UUID.randomUUID().toString());
                        }
                    }
                }
            });
        }
        catch (Exception e) {
            // If starting setup throws, the error is reported to the store and no purchase flow is
            // launched.
            getLogger().error("Error connecting to store", e);
            GoogleStore.getStore().notifyStoreError(getString(R.string.play_store_error_message));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        getLogger().info("onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // Pass on the activity result to the helper for handling
        if (m_Helper != null && !m_Helper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
