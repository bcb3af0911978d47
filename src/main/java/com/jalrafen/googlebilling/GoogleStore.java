package com.jalrafen.googlebilling;

import android.content.Context;
import android.content.Intent;

import com.jalrafen.billing.BaseStore;
import com.jalrafen.billing.Product;
import com.jalrafen.googlebilling.util.Base64;
import com.jalrafen.googlebilling.util.Purchase;

import org.json.JSONObject;

import java.util.List;

/**
 * Play Store implementation of BaseStore. Created by BaseStore.createStore from the
 * "storeClass" setting; each purchase runs in GoogleBuyActivity, which reports back here.
 */
public class GoogleStore extends BaseStore {

    /** The store instance last created, used by GoogleBuyActivity to report outcomes. */
    private static GoogleStore _store;

    public GoogleStore() {
        super();
        _store = this;
    }

    public static GoogleStore getStore() {
        return _store;
    }

    /**
     * The receipt sent to the server for validation: the store's purchase JSON and its signature,
     * Base64-encoded.
     */
    public static String getEncodedReceipt(Purchase purchase) {
        try {
            JSONObject receipt = new JSONObject();
            receipt.put("data", purchase.getOriginalJson());
            receipt.put("signature", purchase.getSignature());
            return Base64.encode(receipt.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            _logStatic(e);
            return "";
        }
    }

    private static void _logStatic(Exception e) {
        if (_store != null) {
            _store.getLogger().error("getEncodedReceipt", e);
        }
    }

    @Override
    public void initialize() {
        _store = this;
        notifyStoreInitialized();
        if (continueWithRestore()) {
            restoreTransactions(false);
        }
    }

    @Override
    public void restoreTransactions(boolean userAsked) {
        // Purchases are only found through the purchase flow; without a store session nothing
        // is restored here, and the restore is reported finished.
        notifyProductRestoreStarted(userAsked);
        notifyRestoreFinished();
    }

    @Override
    public void stop() {
    }

    @Override
    public void requestPurchase(Product product, String userData, Context context) {
        Intent intent = new Intent(context, GoogleBuyActivity.class);
        intent.putExtra("REQUESTED_STORE_KEY", getStoreKey());
        intent.putExtra("REQUESTED_PRODUCT", product);
        intent.putExtra("REQUESTED_PRODUCT_SKU", userData);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public void refreshPrices(List skus, boolean isInapp) {
        // Prices come from the store only; with none reachable there is nothing to report.
    }

    @Override
    public String getStoreName() {
        return "Google";
    }
}
