package com.jalrafen.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import unnamed.ProductEventRunnable;
import unnamed.ProductRestoredRunnable;
import unnamed.ResultPoster;
import unnamed.RestoreStartedRunnable;
import unnamed.StoreStatusRunnable;

/**
 * Base store class provides common methods that overridden methods call.
 */
public abstract class BaseStore {

    public static final int DEFAULT_CODE = 0;
    /**
     * One logger shared by every store instance and returned by getLogger.
     */
    private static final Logger _logger = LoggerFactory.getLogger("App Store");

    /**
     * Instantiates a subclass by its fully qualified class name, so the class needs a no-argument
     * constructor. Any failure, including a class that is not a BaseStore, is logged and gives
     * null.
     */
    public static BaseStore createStore(String className) {
        try {
            Class<?> clazz = Class.forName(className);
            Constructor<?> ctor = clazz.getDeclaredConstructor();
            return (BaseStore) ctor.newInstance();
        } catch(Exception ex) {
            _logger.error("createStore", ex);
        }
        return null;
    }

    /**
     * When event synchronizer is present, then dispatch events.
     */
    public abstract static class StoreEvents {
        /**
         * Get the product object for a SKU.
         * @param sku Product SKU to look for.
         * @return The product object, or null.
         */
        public Product findProduct(String sku) { return null; }

        /**
         * A product purchase was canceled.
         * @param product The product concerned.
         * @param token Internal transaction data.
         */
        public void onProductCanceled(Product product, String token) { }

        /**
         * A product purchase failed.
         * @param product The product concerned.
         * @param token Internal transaction data.
         */
        public void onProductError(Product product, String token) { }

        /**
         * A product was purchased.
         * @param product The product that was purchased.
         * @param token Internal transaction data.
         */
        public void onProductPurchased(Product product, String token) { }

        /**
         * The restore process has found a previously purchased product.
         * @param message Description of the product.
         * @param bundle Data describing a restored product.
         * @param done Completion flag of the restore.
         */
        public void onProductRestored(String message, String bundle, boolean done) {}

        /**
         * A restore has started.
        */
        public void onRestoreStarted() {}

        /**
         * The store's restore_transactions routine has finished.
         */
        public void onRestoreFinished() { }

        /**
         * The store manager has encountered an error.
         * @param message Description of the error.
         */
        public void onStoreError(String message) {}

        /**
         * The store manager initialization process is complete.
         */
        public void onStoreInitialized() {}

        /**
         * Prices received notification.
         * @param products Hashmap of product views.
         */
        public void onPricesReceived(Map<String, Map> products) {}
    }

    /** Handle communication of event messages. */
    private StoreEvents _eventSync;
    /**
     * Never null: the constructor sets it empty and setStoreKey maps null to empty.
     */
    private String _publicKey;
    private String _appID;
    private Context _context;
    private boolean _bEnabled;

    /**
     * The strings start empty so their getters never return null before the setters run.
     */
    public BaseStore() {
        _publicKey = "";
        _appID = "";
    }

    /**
     * Post a result made by the store manager to the local event listener.
     * @param products Hashmap of product views.
     */
    public final void dispatchPrices(Map products) {
        // Calls the listener without a null check, so setEventSync must have been called first.
        // The same holds for every dispatch method; the notify methods instead skip when no
        // listener is set.
        _eventSync.onPricesReceived(products);
    }

    /**
     * Post a result made by the store manager to the local event listener.
     * @param product The product that was purchased.
     * @param token Internal transaction data.
     */
    public final void dispatchPurchase(Product product, String token) {
        _eventSync.onProductPurchased(product, token);
    }

    /**
     * Post a result made by the store manager to the local event listener.
     * @param product The product whose purchase was canceled.
     * @param token Internal transaction data.
     */
    public final void dispatchCanceled(Product product, String token) {
        _eventSync.onProductCanceled(product, token);
    }

    /**
     * Called by derived class to determine if the initial restore is supposed to be performed.
     * Checks if the initial restore flag in shared preferences has been set, and, if not, sets it.
     */
    public boolean continueWithRestore() {
        // Returns true only on the first call for the app's data, since the flag lives in the
        // shared preferences file named packageName + "_preferences". An exception before
        // requested is set, such as from a null context, gives false; one after it gives true.
        boolean requested = false;
        try {
            Context context = this.getContext();
            String packageName = context.getPackageName();
            SharedPreferences pref = context.getSharedPreferences(packageName + "_preferences", 0);
            // Do it only once per application.
            if (!pref.getBoolean("app_store_initial_restore_performed_check", false)) {
                requested = true;
                // apply writes to disk in the background, but the in-memory value changes at once,
                // so a second call in the same process already sees true.
                pref.edit().putBoolean("app_store_initial_restore_performed_check", true).apply();
                this.getLogger().info("initial restore requested");
                return true;
            }
        } catch(Exception ex) {
            this.getLogger().error("continueWithRestore", ex);
            return requested;
        }
        return false;
    }

    /**
     * Report any error to the correct event listener.
     * @param product The product concerned.
     * @param token Internal transaction data.
     */
    public final void dispatchError(Product product, String token) {
        _eventSync.onProductError(product, token);
    }

    /**
     * Report that the restore process has started.
     * @param userAsked If true then restore was requested by the user.
     */
    public final void dispatchRestoreStarted(boolean userAsked) {
        // The listener callback takes no arguments, so userAsked is not passed on.
        _eventSync.onRestoreStarted();
    }

    /**
     * Handle item status in the restore process.
     * @param message Product description.
     * @param bundle Restored product view.
     * @param done Completion flag of the restore.
     */
    public final void dispatchRestored(String message, String bundle, boolean done) {
        _eventSync.onProductRestored(message, bundle, done);
    }

    /**
     * Report that the restore process is finished.
     */
    public final void dispatchRestoreFinished() {
        _eventSync.onRestoreFinished();
    }

    public String getAppID() { return _appID; }

    /**
     * Get a ready-made context for this store manager.
     * @return A stored context for this store manager.
     */
    public Context getContext() { return _context; }

    /**
     * Get a ready-made logger for this store manager.
     * @return A preset logger for this store manager.
     */
    public Logger getLogger() {
        return _logger;
    }

    /**
     * Look up a product through the event listener.
     * @param sku Product to obtain.
     * @return A product whose sku identifier matches the passed sku parameter, or null.
     */
    public Product getProductFromSku(String sku) {
        // Without a listener every SKU resolves to null.
        Product product = null;
        if(_eventSync != null) {
            product = _eventSync.findProduct(sku);
        }
        return product;
    }

    /**
     * Get the store's declared key.
     * @return The store's public key.
     */
    public String getStoreKey() { return _publicKey; }

    /**
     * Post a result made by the store manager to the local event listener.
     * @param message Description of the error.
     */
    public final void dispatchStoreError(String message) {
        _eventSync.onStoreError(message);
    }

    /**
     * Report that the store manager initialization process is complete.
     */
    public final void dispatchStoreInitialized() {
        _eventSync.onStoreInitialized();
    }

    public boolean isEnabled() { return _bEnabled; }

    /**
     * Activate the restore transaction loop.
     * @param userAsked - true if the user asked for the restore.
     */
    public abstract void restoreTransactions(boolean userAsked);

    /**
     * Initialize the store manager.
     */
    public abstract void initialize();

    /**
     * Notify the purchase manager on the main thread that the store service is initialized.
     */
    public void notifyStoreInitialized() {
        // May be called from any thread, because the listener callback is posted to the main
        // looper and runs on the UI thread. Nothing is posted when no listener is set.
        if (_eventSync != null) {
            new Handler(Looper.getMainLooper()).post(
                    new StoreStatusRunnable(this, (byte) 1));
        }
    }

    /**
     * Notify the purchase manager on the main thread that the store service is finished restoring transactions.
     */
    public void notifyRestoreFinished() {
        if (_eventSync != null) {
            new Handler(Looper.getMainLooper()).post(
                    new StoreStatusRunnable(this, (byte) 0));
        }
    }

    /**
     * Notify the purchase manager that the store service has found a record of the product.
     * @param message - description of product
     * @param store - product data from store.
     * @param done - completion flag of the restore
     */
    public void notifyProductRestored(String message, String store, boolean done) {
        if (_eventSync != null) {
            // Returns at once; the callback runs later on the main thread, in the order the
            // notifications were posted.
            new Handler(Looper.getMainLooper()).post(
                    new ProductRestoredRunnable((byte) 0, this, message, store, done));
        }
    }

    /**
     * Notify the purchase manager that a restore of the transaction set has started.
     * @param userAsked If true then the user asked for the restore.  Otherwise it was
     *                      started by the app.
     */
    public void notifyProductRestoreStarted(boolean userAsked) {
        if (_eventSync != null) {
            new Handler(Looper.getMainLooper()).post(
                    new RestoreStartedRunnable(this, userAsked, (byte) 1));
        }
    }

    /**
     * Notify the purchase manager of a store error on the main thread.
     * @param reason Failure message.
     */
    public void notifyStoreError(String reason) {
        if (_eventSync != null) {
            new Handler(Looper.getMainLooper()).post(new ResultPoster(this, reason,
                    (byte) 5));
        }
    }

    /**
     * Ensure a product purchased notification is posted to the main thread.
     */
    public void notifyProductPurchase(Product product, String token) {
        if (_eventSync != null) {
            new Handler(Looper.getMainLooper()).post(
                    new ProductEventRunnable(this, product, token, (byte) 0));
        }
    }

    /**
     * An error occurred during the purchase.
     * @param product Product concerned.
     * @param token Purchase data.
     */
    public void notifyProductError(Product product, String token) {
        if (_eventSync != null) {
            new Handler(Looper.getMainLooper()).post(
                    new ProductEventRunnable(this, product, token, (byte) 1));
        }
    }

    /**
     * Notify the purchase manager that prices were received.
     * @param context Hashmap mapping product id to a hashmap of product data.
     */
    public void notifyPricesReceived(Map<String, Map<String, String>> context) {
        if (_eventSync != null) {
            new Handler(Looper.getMainLooper()).post(
                    new ResultPoster(this, context, (byte) 6));
        }
    }

    /**
     * A purchase has been canceled by the store service.
     * @param product Product concerned.
     * @param token Purchase data.
     */
    public void notifyProductCanceled(Product product, String token) {
        if (_eventSync != null) {
            new Handler(Looper.getMainLooper()).post(
                    new ProductEventRunnable(this, product, token, (byte) 2));
        }
    }

    /**
     * Set the listener for store events.
     * @param purchash Object for notifying the purchase manager of store events.
     */
    public void setEventSync(StoreEvents purchash) { _eventSync = purchash; }

    /**
     * Set whether the store is enabled.
     * @param bEnabled If true the store is enabled.
     */
    public void setEnabled(boolean bEnabled) { _bEnabled = bEnabled; }

    /**
     * Set the application identifier.
     * @param appID Application identifier.
     */
    public void setAppID(String appID){
        _appID = appID;
    }

    /**
     * Set access to application context.
     * @param context Application context.
     */
    public void setContext(Context context){
        _context = context;
    }

    /**
     * Set the store's public key.
     * @param key The store's public key.
     */
    public void setStoreKey(String key){
        // A null key is stored as an empty string.
        _publicKey = "";
        if (key != null){
            _publicKey = key;
        }
    }

    /**
     * Shared code should shutdown any other threads and services.
     */
    public abstract void stop();

    /**
     * Request purchase of a new product.
     * @param product The view that represents this product.
     * @param userData Your application-specific string.
     * @param context Request source.
     */
    public abstract void requestPurchase(Product product, String userData, Context context);

    /**
     * Request product details from the store.
     * @param skus Skus to request pricing for.
     * @param isInapp Product type flag.
     */
    public abstract void refreshPrices(List skus, boolean isInapp);

    /**
     * Get the name of the store.
     * @return Name of the store.
     */
    public abstract String getStoreName();
}
