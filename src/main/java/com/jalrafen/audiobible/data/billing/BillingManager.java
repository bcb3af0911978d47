/*
 * Tracks which store products the app knows about, which of them the user holds, and whether audio
 * or text at a Bible position may be shown. Products live in one in-memory map that can hold the
 * same Product under its description, signature and developerPayload keys, and rows are mirrored
 * to a SQLite products table by saveProduct and loadProductInfo. State changes come from the store
 * adapter through StoreEventSync, from the app server through LoginManager callbacks, and from
 * app, catalog and login listeners. Confirmed purchases and restores become ownership through
 * grantPurchase or grantRental, which persist the product, pass its state to bundled products,
 * register it with the server and notify listeners. initialize must run before postInitialize,
 * which restores purchases and checks subscriptions only once initialized is true.
 */
package com.jalrafen.audiobible.data.billing;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.widget.Toast;

import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.appcatalog.AppCatalog;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.BibleAudioTrack;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Book;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.resources.ResourceManager;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.data.settings.OrganizationSettings;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.login.LoginManagerHelper;
import com.jalrafen.audiobible.login.RegisteredItem;
import com.jalrafen.audiobible.login.UserNotLoggedInException;
import com.jalrafen.audiobible.manager.IManager;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.AnalyticsTracker;
import com.jalrafen.audiobible.util.DeviceUtils;
import com.jalrafen.audiobible.util.EventNotifier;
import com.jalrafen.audiobible.util.EventSync;
import com.jalrafen.audiobible.util.NetworkUtils;
import com.jalrafen.billing.BaseStore;
import com.jalrafen.billing.Product;
import com.jalrafen.resourcelib.ExternalResource;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.dortefen.lcmbible.R;
import org.slf4j.Logger;

import unnamed.AppLogger;
import unnamed.CancelClickListener;
import unnamed.FacebookProfileClickListener;
import unnamed.FeedbackSendTask;
import unnamed.ProductEvent;
import unnamed.SubscriptionSyncTask;

public class BillingManager extends ManagerHelper<BillingManager.BillingManagerEventSync, BillingStatusNotifier>
        implements IManager {
    /**
     * 3 * 60 * 60 * 1000 = 10,800,000 ms; checkSubscriptions asks the server for subscription
     * content at most once per this interval.
     */
    private static final long SYNC_INTERVAL_MS = 3 * 60 * 60 * 1000;
    /**
     * 6 * 60 * 60 * 1000 = 21,600,000 ms between scans of the stored subscriptions in
     * checkSubscriptions.
     */
    private static final long CHECK_SUBSCRIPTION_INTERVAL_MS = 6 * 60 * 60 * 1000;
    /**
     * Static and starting at 0, so the first checkSubscriptions call in a process always passes
     * both interval tests, because the current time minus either interval is far above 0.
     */
    public static long lastExpiredCheckMs;
    public static long lastSubscriptionSyncMs;
    /**
     * Set by the store restore and the server restore respectively; notifyRestoreStatus reads both
     * and clears both once both are true.
     */
    public boolean storeRestoreDone;
    public boolean serverRestoreDone;
    public boolean initialized;
    public ProductDatabase productDatabase;
    /**
     * Cleared by refreshPrices just before it asks the store for prices, set again by
     * onPricesReceived or setPricesAvailable.
     */
    public boolean pricesLoaded;
    /**
     * Every read and write of this map synchronizes on the map itself, and the same Product object
     * can sit under up to three keys, so a change made through one key is seen through the others.
     */
    public HashMap<String, Product> productMap;
    /**
     * Created lazily by getStore, dropped in initialize and shutdown so the next getStore builds a
     * fresh adapter.
     */
    public volatile BaseStore store = null;

    /**
     * Receives callbacks from the store adapter and turns them into product state, persistence and
     * notifier events on the enclosing manager.
     */
    public class StoreEventSync extends BaseStore.StoreEvents {

        @Override
        public Product findProduct(String sku) {
            // The store looks products up by its own ids, which work here because indexProduct
            // also keys each product by its signature and developerPayload.
            return getProduct(sku);
        }

        @Override
        public void onStoreInitialized() {
            getLogger().info("Store initialized");
        }

        @Override
        public void onStoreError(String message) {
            getLogger().info("Store error" + message);
        }

        @Override
        public void onRestoreStarted() {
            getLogger().info("onProductRestoreStarted");
            // Only shown when showPurchaseToast's device and resource checks allow it.
            showPurchaseToast(BibleApplication.getContext().getString(R.string.restoring_purchases_toast));
        }

        @Override
        public void onRestoreFinished() {
            getLogger().info("Restore finished");
            // The combined restore event is sent only after the server side has also finished;
            // until then notifyRestoreStatus reports the store part alone.
            storeRestoreDone = true;
            notifyRestoreStatus();
        }

        @Override
        public void onProductRestored(String id, String receipt, boolean familyShared) {
            getLogger().info("Product restored : " + id);
            Product product = getProduct(id);
            // Ids that match no known product are ignored, so nothing is granted for them.
            if (null != product) {
                product.owned = true;
                product.orderId = receipt;
                product.familyShared = familyShared;

                AnalyticsTracker.getInstance().logEvent(0, "store", "restore", product.sku);

                // Products with familyShared set go to the app server for receipt validation,
                // which decides between saving and granting; the rest are granted directly, with
                // onPurchaseRestored choosing rental or purchase by which store id matches and an
                // empty account name.
                if (product.familyShared) {
                    saveProduct(product);
                    validateReceipt(true, true, product);
                } else {
                    onPurchaseRestored(id, receipt, "", false);
                }
            }
        }

        @Override
        public void onProductPurchased(Product product, String id) {
            getLogger().info("Product purchased : " + id);

            Product storedProduct = getProduct(id);
            // A purchase for a product not yet in the map is indexed using the store's own object,
            // so later lookups by any of its ids find it.
            if (null == storedProduct) {
                indexProduct(product);
                storedProduct = product;
            }

            // Copying onto the stored object keeps every map key that points at it in step with
            // the store's result.
            storedProduct.owned = true;
            storedProduct.orderId = product.orderId;
            storedProduct.familyShared = product.familyShared;
            storedProduct.subscription = product.subscription;
            storedProduct.trialStartTime = product.trialStartTime;
            storedProduct.setLastPurchaseTime(product.lastPurchaseTime);

            AnalyticsTracker.getInstance().logEvent(0, "store", "purchase", product.sku);

            // A product with familyShared set is validated with the server as a new purchase;
            // otherwise an id equal to the signature leads to grantRental and an id equal to
            // developerPayload leads to grantPurchase, both via confirmPurchase. With no match
            // only the in-memory fields set above change.
            if (storedProduct.familyShared) {
                saveProduct(storedProduct);
                validateReceipt(false, true, storedProduct);
            } else if (null != storedProduct.signature && storedProduct.signature.equalsIgnoreCase(id)) {
                confirmPurchase(storedProduct.signature, storedProduct.orderId, storedProduct.purchaseToken);
            } else  if (null != storedProduct.developerPayload && storedProduct.developerPayload.equalsIgnoreCase(id)) {
                confirmPurchase(storedProduct.developerPayload, storedProduct.orderId, storedProduct.purchaseToken);
            }
        }

        @Override
        public void onProductError(Product product, String msg) {
            if (null != product) {
                getLogger().info("Purchase error :" + product.description + " : " + msg);
            }

            // The event is sent even when product is null, carrying the message and code 3.
            getNotifier().notifyEvent(new ProductEvent(product, msg, (byte) 3));
        }

        @Override
        public void onProductCanceled(Product product, String msg) {
            if (null != product) {
                getLogger().info("Purchase canceled :" + product.description + " : " + msg);
            }

            // As with errors, the event is sent even for a null product, here with code 2.
            getNotifier().notifyEvent(new ProductEvent(product, msg, (byte) 2));
        }

        @Override
        public void onPricesReceived(Map<String, Map> prices) {
            // Set before the loop, so an empty price map still marks prices as loaded.
            pricesLoaded = true;
            for (Map.Entry<String, Map> entry : prices.entrySet()) {
                Product product = getProduct(entry.getKey());
                if (null != product) {
                    Map details = entry.getValue();
                    boolean updated = false;

                    // A price keyed by developerPayload is kept in priceCurrency and one keyed by
                    // signature in price; refreshPrices checks these same two fields, so a filled
                    // field stops that id from being requested again.
                    if (!TextUtils.isEmpty(product.developerPayload) && product.developerPayload.equalsIgnoreCase(entry.getKey())) {
                        product.priceCurrency = (String)details.get("price");
                    }
                    if (!TextUtils.isEmpty(product.signature)&& product.signature.equalsIgnoreCase(entry.getKey())) {
                        product.price = (String)details.get("price");
                    }

                    // fill in store details missing from the local data
                    if (null == product.sku || product.sku.length() == 0) {
                        product.sku = (String)details.get("title");
                        updated = true;
                    }
                    if (null == product.title || product.title.length() == 0) {
                        product.title = (String)details.get("description");
                        updated = true;
                    }

                    // A type of "subs" or "subscription", in any case, sets familyShared; any
                    // other or missing type clears it, and this change alone does not save the
                    // product.
                    String productType = (String)details.get("type");
                    if (productType != null &&
                            (productType.equalsIgnoreCase("subs") || productType.equalsIgnoreCase("subscription"))) {
                        product.familyShared = true;
                    } else {
                        product.familyShared = false;
                    }

                    if (updated) {
                        saveProduct(product);
                    }
                } else {
                    BillingManager.this.getLogger().error("Received price for unknown product :" + entry.getKey());
                }
            }

            // Listeners get code 10 only when the store sent at least one price.
            if (prices.size() > 0) {
                getNotifier().notifyEvent(new AppLogger((byte) 10));
            }

        }
    }

    /**
     * Listener base for billing events; every method has an empty or delegating body, so a
     * listener overrides only the hooks it uses.
     */
    public abstract static class BillingManagerEventSync extends EventSync {
        public void onServerRestoreFinished() {}

        public void onStoreRestoreFinished() {}

        public void onRestoreFinished() { onPurchasesRestored(); }

        /**
         * Listeners see onPricesLoaded, then onProductsLoaded, then onRestoreStarted for one
         * prices update.
         */
        public void onPricesUpdated() { onPricesLoaded(); onProductsLoaded(); onRestoreStarted(); }

        public void onProductPurchased(Product product, String id) { onPurchaseComplete(product, id); onPurchaseSucceeded(product, id); }

        public void onProductRestored(Product product, String id) {}

        public void onPurchaseCanceled(Product product, String msg) {}

        public void onPurchaseError(Product product, String msg) { onPurchaseFailed(product, msg); }

        /**
         * A login change reaches listeners as onRestoreFailed.
         */
        public void onLoginChanged() { onRestoreFailed(); }

        // The names other listeners override; the events above call them.
        public void onPurchasesRestored() {}

        public void onPricesLoaded() {}

        public void onProductsLoaded() {}

        public void onRestoreStarted() {}

        public void onPurchaseComplete(Product product, String id) {}

        public void onPurchaseSucceeded(Product product, String id) {}

        public void onPurchaseFailed(Product product, String msg) {}

        public void onRestoreFailed() {}

        /** No rental expiry event is sent yet. */
        public void onRentalExpired(Product product, String id) {}
    }

    /**
     * Returns true when the app setting audio_free is on; otherwise true only if the current Bible
     * lists position.book in freeBooks and the selected audio track is not labelled "tl.nt.audio".
     * With no current Bible the result is false. Example: a book in freeBooks with any other track
     * label gives true, the same book with that track gives false.
     */
    public static boolean isFreeAudioPosition(BiblePosition position) {
        boolean result = false;

        Bible bible = getCurrentBible();
        if (null != bible) {
            if (AppSettings.Companion.getBoolean("audio_free")) {
                result = true;
            } else {
                // the audio only tl.nt.audio track has no free books
                BibleAudioTrack selectedAudioTrack = bible.getSelectedAudioTrack();
                boolean audioOnlyTrack = selectedAudioTrack != null && "tl.nt.audio".equals(selectedAudioTrack.chapterLabel);

                if (!audioOnlyTrack && null != bible.freeBooks) {
                    result = bible.freeBooks.contains(position.book);
                }
            }
        }
        return result;
    }

    /**
     * Returns null for an unknown key and whenever the map is empty.
     */
    public Product getProduct(String sku) {
        Product result = null;
        synchronized (getProductMap()) {
            if (getProductMap().size() > 0) {
                result = (Product) getProductMap().get(sku);
            }
        }
        return result;
    }

    public static BillingManager getInstance() {
        return Managers.get(BillingManager.class);
    }

    public static BillingManager manager() {
        return getInstance();
    }

    /**
     * Created on first use with the file name "product.db" and schema version 4.
     */
    public ProductDatabase getProductDatabase() {
        if (null == productDatabase) {
            productDatabase = new ProductDatabase(BibleApplication.getContext(), "product.db", null, 4);
        }
        return productDatabase;
    }

    public static void showPurchaseToast(String message) {
        if (!DeviceUtils.isTelevision() && BibleApplication.getContext().getResources().getBoolean(R.bool.show_purchase_flow)) {
            Toast.makeText(BibleApplication.getContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    public static Bible getCurrentBible() {
        Library library = Managers.get(Library.class);
        if (library != null) {
            return library.currentBible;
        }
        return null;
    }

    /**
     * Synchronized so only one thread builds the adapter; the class name comes from the storeClass
     * setting. If the name is empty or creation fails, store stays null, the problem is logged and
     * the next call tries again. The event sync is attached before initialize so initialization
     * callbacks reach this manager.
     */
    public synchronized BaseStore getStore() {
        if (null == store) {
            try {
                String storeClass = AppSettings.Companion.getString("storeClass");
                if (!storeClass.isEmpty()) {
                    store = BaseStore.createStore(storeClass);
                }
                if (null != store) {
                    store.setEventSync(new BillingManager.StoreEventSync());
                    store.setContext(BibleApplication.getContext());
                    store.setEnabled(true);
                    store.setAppID(AppSettings.Companion.getString("appID"));
                    store.setStoreKey(AppSettings.Companion.getString("publicKey"));
                    store.initialize();
                } else {
                    getLogger().error("getStore(): createStore returned null for class: " + storeClass);
                }
            } catch (Exception e) {
                getLogger().error("getStore() :", e);
            }
        }
        return store;
    }

    /**
     * Known or empty skus come back unchanged. An unknown sku is first looked up in the package
     * data's skuMap, and that result is used only if it is non-empty and differs from the input
     * ignoring case; failing that, the sku_prefix setting is prepended. Example: prefix "p" and
     * sku "x" give "p.x". With no prefix the input is returned.
     */
    public String resolveSku(String sku) {
        if (null != sku && !sku.isEmpty() && getProduct(sku) == null) {
            PackageData pd = new PackageData();
            if (pd.loadPackageData(false)) {
                String resolved = (String) pd.skuMap.get(sku);
                if (resolved != null && !resolved.isEmpty() && !resolved.equalsIgnoreCase(sku)) {
                    return resolved;
                }
            }

            String prefix = AppSettings.Companion.getString("sku_prefix");
            if (!TextUtils.isEmpty(prefix)) {
                return prefix + "." + sku;
            }
        }
        return sku;
    }

    // --- store area: the resource details screen reports that no price is known ---
    public void setPricesAvailable(boolean available) {
        pricesLoaded = available;
    }

    public String getStoreId(String sku) {
        return resolveSku(sku);
    }

    /**
     * Reports "Unknown" when no store adapter could be created; calling this may create one.
     */
    public String getStoreName() {
        String storeName = "Unknown";
        BaseStore store = getStore();
        if (null != store) {
            storeName = store.getStoreName();
        }
        return storeName;
    }

    // Products offered on the buy screen: unowned, priced free trial products,
    // hidden if any of their linked products is owned, and shown only if one of
    // their categories is owned when categories are listed.
    public ArrayList<Product> getAvailableProducts() {
        // Starts from products that are neither owned nor purchased and have a purchase price,
        // then applies the rules above; products without freeTrial are never returned. The
        // productsLoop label lets the inner loops skip the whole product.
        ArrayList<Product> unownedProducts = getUnownedPricedProducts();
        ArrayList<Product> availableProducts = new ArrayList<Product>();

        productsLoop:
        for (Product product : unownedProducts) {
            // handle Free Trial products
            if (product.freeTrial) {

                if (null != product) {

                    //skip if any of the owned products overlap this one
                    List<String> ownedProductList = product.linkedProductIds;
                    // linkedProductIds is iterated without a null check, so every free trial
                    // product must carry a list, even an empty one.
                    for (String ownedProduct : ownedProductList) {
                        if (isOwned(ownedProduct)) {
                            continue productsLoop;
                        }
                    }

                    //skip unless one of the listed products is owned
                    if (product.categories.size() > 0) {
                        boolean anyOwned = false;
                        for (String requiredProduct : product.categories) {
                            if (isOwned(requiredProduct)) {
                                anyOwned = true;
                                break;
                            }
                        }
                        if (!anyOwned) {
                            continue productsLoop;
                        }
                    }
                }
                availableProducts.add(product);
            }
        }
        return availableProducts;
    }

    /**
     * Does nothing when the sku is unknown or no store adapter exists; the analytics event is
     * logged only after the purchase request was handed to the store.
     */
    public void startPurchase(Context context, String sku) {
        Product product = getProduct(sku);

        if (product != null) {
            BaseStore store = getStore();
            if (store != null) {
                store.requestPurchase(product, sku, context);
                AnalyticsTracker.getInstance().logEvent(0, "store", "details", product.sku);
            }
        }
    }

    /**
     * The three methods below are aliases for startPurchase; note requestPurchase takes its
     * arguments in the other order.
     */
    public void purchase(Context context, String sku) {
        startPurchase(context, sku);
    }

    public void launchPurchase(Context context, String sku) {
        startPurchase(context, sku);
    }

    public void requestPurchase(String sku, Context context) {
        startPurchase(context, sku);
    }

    // a purchase reported by a resource provider
    public void recordPurchase(String purchase, String accountToken, String accountName) {
        confirmPurchase(purchase, accountToken, accountName);
    }

    /**
     * Runs two restores side by side: the store's, which ends in StoreEventSync.onRestoreFinished,
     * and the app server's account status. The server flag is set on success, on error and when
     * the user is not logged in, so the combined restore event can still fire.
     */
    public void restorePurchases(boolean refreshPrices) {
        BaseStore store = getStore();
        if (store != null) {
            store.restoreTransactions(refreshPrices);
        }

        LoginManager.getInstance().requestServerCheck();

        try {
            LoginManager.getInstance().requestAccountStatus(new CallbackUIWithResult<List<RegisteredItem>>() {
                @Override
                public void onSuccess(List<RegisteredItem> result) {
                    // add any previously purchased items
                    applyRegisteredItems(result, false);
                    serverRestoreDone = true;
                    notifyRestoreStatus();
                }

                @Override
                public void onError(int code, String msg) {
                    getLogger().error("Error restoring purchases from app server : (" +
                            code + ") : " + msg);
                    serverRestoreDone = true;
                    notifyRestoreStatus();
                }
            });

        } catch (UserNotLoggedInException nie) {
            getLogger().info("User not logged into app account, purchase restore from server not attempted: " + nie.getLocalizedMessage());
            serverRestoreDone = true;
            notifyRestoreStatus();
        }
    }

    /**
     * With both flags set, listeners get code 9 and both flags are reset for the next restore;
     * with only one set they get 8 for the store or 7 for the server and the flag stays. Example:
     * store first gives 8, then server completion gives 9.
     */
    public void notifyRestoreStatus() {
        if (storeRestoreDone && serverRestoreDone) {
            getNotifier().notifyEvent(new AppLogger((byte) 9));
            storeRestoreDone = false;
            serverRestoreDone =  false;
        }
        else if (storeRestoreDone) {
            getNotifier().notifyEvent(new AppLogger((byte) 8));
        }
        else if (serverRestoreDone) {
            getNotifier().notifyEvent(new AppLogger((byte) 7));
        }
    }
    public boolean isOwned(String sku) {
        // Null and empty skus are never owned, which keeps isEntitled from being called with null.
        if (sku != null && sku.length() > 0) {
            return isEntitled(sku, null);
        }
        return false;
    }

    /**
     * Runs only once until shutdown clears initialized. Opening the writable database first lets
     * SQLite create or upgrade it; local packages are then registered, followed by two fixed
     * products, and any existing store adapter is stopped so getStore builds a fresh one.
     * Listeners are attached last and prices refreshed.
     */
    public void initialize() {
        if (!initialized) {
            getLogger().info("Billing manager initialized.");
            getProductDatabase().getWritableDatabase();
            PackageData pd = new PackageData();
            pd.loadPackageData(true);
            ArrayList<PackageData.Package> packageList = pd.packageList;

            // fetch info for local grouped packages
            // do it twice.
            for (PackageData.Package localPackage : packageList) {
                Product product = registerProduct(localPackage.sku, localPackage.id, localPackage.name, false, localPackage.includedItems, localPackage.hideIfAnyOwned, localPackage.showIfAnyOwned, localPackage.sku);
                // set isFreeTrial to false only if this is not an default trail item.
                if (AppSettings.Companion.getString("bibleType").contains("tl")) {
                    switch (localPackage.packageCode) {
                        case "combo.rsvce.study.tl.nt.audio":
                        case "tl.nt.audio":
                        case "rsvce.study":
                            product.freeTrial = false;
                            break;

                        default:
                            product.freeTrial = true;
                            break;
                    }
                } else {
                    // for other types, everything is free trial
                    product.freeTrial = true;
                }
            }
            // The packages are registered again; registerProduct finds each Product under its sku,
            // so the same objects are updated rather than duplicated, and their database rows are
            // loaded again.
            for (PackageData.Package localPackage : packageList) {
                Product product = registerProduct(localPackage.sku, localPackage.id, localPackage.name, false, localPackage.includedItems, localPackage.hideIfAnyOwned, localPackage.showIfAnyOwned, localPackage.sku);
                if (AppSettings.Companion.getString("bibleType").contains("tl")) {
                    switch (localPackage.packageCode) {
                        case "combo.rsvce.study.tl.nt.audio":
                        case "tl.nt.audio":
                        case "rsvce.study":
                            product.freeTrial = false;
                            break;

                        default:
                            product.freeTrial = true;
                            break;
                    }
                } else {
                    // for other types, everything is free trial
                    product.freeTrial = true;
                }
            }

            // Registering these fixed products puts them in the map, so isOwned can answer for
            // them from their stored rows.
            String scode = "show_unpublished";
            registerProduct(scode, scode, scode, false, null, null, null, scode);

            scode = "tg_patron";
            registerProduct(scode, "Patron", "Patron", false, null, null, null, scode);

            if (null != store) {
                store.stop();
                store = null;
            }

            // These listeners are final fields so shutdown can remove the same instances it added
            // here.
            BibleApplication.addSync(bibleEventSync);
            AppCatalog.instance.addSync(catalogEventSync);
            refreshPrices(false);

            initialized = true;
        }
    }
    public final BibleApplication.BibleApplicationEventSync bibleEventSync = new BibleApplication.BibleApplicationEventSync() {
        @Override
        public void onAppResumed() {
            // checkSubscriptions throttles itself, so frequent resumes cost little.
            checkSubscriptions();
        }
    };

    public final AppCatalog.AppCatalogEventSync catalogEventSync = new AppCatalog.AppCatalogEventSync() {
        @Override
        public void onCatalogUpdated() {
            // A changed or cleared catalog triggers a price request for products not yet
            // purchased.
            refreshPrices(false);
        }
        @Override
        public void onCatalogCleared() {
            refreshPrices(false);
        }
    };

    /**
     * Parameter sku becomes the description, which is the map and database key; id becomes
     * product.sku, name the title, isRental the purchased flag and appItemId the developerPayload,
     * and the signature is cleared. An existing product under sku is reused, and list arguments
     * only replace the current lists when non-null. indexProduct then loads the stored row, which
     * can overwrite these values.
     */
    public Product registerProduct(String sku, String id, String name, Boolean isRental, List<String> iapProducts, List<String> hideIfAnyOwned, List<String> showIfAnyOwned, String appItemId) {
        Product product = getProduct(sku);

        if (null == product) {
            product = new Product();
        }
        product.sku = id;
        product.description = sku;
        product.title = name;
        product.purchased = isRental;
        product.developerPayload = appItemId;
        product.signature = null;

        if (null != iapProducts) {
            product.productIds = iapProducts;
        }
        if (null != hideIfAnyOwned) {
            product.linkedProductIds = hideIfAnyOwned;
        }

        if (null != showIfAnyOwned) {
            product.categories = showIfAnyOwned;
        }

        indexProduct(product);

        return product;
    }

    /**
     * A key already in the map keeps its first product, so a later product with the same id never
     * displaces it. Because loadProductInfo runs after the keys are added, a signature or
     * developerPayload read from the database here is not indexed until indexProduct runs again.
     */
    public void indexProduct(Product product) {
        synchronized (getProductMap()) {

            if (!getProductMap().containsKey(product.description)) {
                getProductMap().put(product.description, product);
            }

            // also index by rental and purchase ids
            if (null != product.signature && !product.signature.isEmpty()) {
                if (!getProductMap().containsKey(product.signature)) {
                    getProductMap().put(product.signature, product);
                }
            }

            if (null != product.developerPayload && !product.developerPayload.isEmpty()) {
                if (!getProductMap().containsKey(product.developerPayload)) {
                    getProductMap().put(product.developerPayload, product);
                }
            }
        }
        loadProductInfo(product);
    }

    /**
     * Reads the stored rows keyed by the sku column and, if one exists for this description,
     * copies every column onto the product; the mapping mirrors saveProduct, e.g. the owned column
     * sets refundable and bought_from_app_store sets owned.
     */
    public void loadProductInfo(Product product) {
        ProductDatabase db = getProductDatabase();
        Map<String, ProductDatabase.ProductRow> products = db.getProducts();

        ProductDatabase.ProductRow info = products.get(product.description);
        if (null != info) {
            product.sku = info.name;
            product.title = info.description;
            product.familyShared = info.subscription;
            product.availableAt = info.expirationMs;
            product.orderId = info.receipt;
            product.purchaseToken = info.downloadToken;
            product.refundable = info.owned;
            product.owned = info.boughtFromAppStore;
            product.subscription = info.rented;
            product.consumable = info.rental;
            product.cooldownHours = info.rentalWatchPeriodHours;
            product.trialDays = info.rentalPeriodDays;
            product.trialStartTime = info.dateRentedMs;
            product.setLastPurchaseTime(info.dateRentalStartedMs);
            product.signature = info.rentalSku;
            product.developerPayload = info.purchaseSku;

            // immediately void the rental period if expired
            if (product.subscription && product.isExpired()) {
                product.refundable = false;
                product.subscription = false;
            }
        }

        // propagate rental info to children
        propagateToBundled(product);

        // filter out expired access tokens
        if (product.familyShared && product.isAvailable()) {
            // Applies whether or not a row was found.
            product.refundable = false;
        }

        // Everything below only writes a log entry for rented products; dates use the default
        // locale, and purchasedAt stays empty when lastPurchaseTime is 0.
        if (product.subscription) {
            Logger logger = getLogger();

            String rentedAt = "";
            if (product.subscription) {
                Date rentedDate = new Date(product.trialStartTime);
                DateFormat dateFormat = DateFormat.getDateTimeInstance();
                rentedAt = dateFormat.format(rentedDate);
            }

            String purchasedAt = "";
            if (product.subscription) {
                if (product.lastPurchaseTime > 0) {
                    Date purchaseDate = new Date(product.lastPurchaseTime);
                    DateFormat dateFormat = DateFormat.getDateTimeInstance();
                    purchasedAt = dateFormat.format(purchaseDate);
                }
            }

            String rentalStartBy = product.getTrialEndDate();
            String nextPurchase = product.getNextPurchaseDate();

            StringBuilder sb = new StringBuilder("Rental info for ");
            sb.append(product.sku).append("\n\trented: ").append(rentedAt).append("\n\tstart by: ");
            sb.append(rentalStartBy).append("\n\tstarted: ").append(purchasedAt).append("\n\tfinish if started by: ");
            sb.append(nextPurchase);
            sb.append("\n");
            logger.info("Loading purchase info for rental: " + sb.toString());
        }
    }

    /**
     * Collects store ids that still lack a price: the signature of a product that is not rented
     * and has no price, and the developerPayload of one with no priceCurrency. allProducts also
     * includes products with purchased set. The contains checks drop repeats, since one product
     * can be reached under several keys. The store is called outside the lock and only when at
     * least one id was found.
     */
    public void refreshPrices(boolean allProducts) {
        List<String> ids = null;
        synchronized (getProductMap()) {
            if (getProductMap().size() > 0) {
                Collection<Product> products = getProductMap().values();

                for (Product product : products) {
                    if (allProducts || !product.purchased) {
                        if (null == ids) {
                            ids = new ArrayList<>();
                        }

                        if (!product.subscription && null != product.signature && !product.signature.isEmpty()) {
                            if ((null == product.price || product.price.isEmpty()) && !ids.contains(product.signature)) {
                                ids.add(product.signature);
                            }
                        }

                        if (null != product.developerPayload && !product.developerPayload.isEmpty()) {
                            if ((null == product.priceCurrency || product.priceCurrency.isEmpty()) && !ids.contains(product.developerPayload)) {
                                ids.add(product.developerPayload);
                            }
                        }
                    }
                }
            }
        }
        if (null != ids && ids.size() > 0) {
            pricesLoaded = false;
            BaseStore store = getStore();
            if (null != store) {
                store.refreshPrices(ids, true);
            }
        }
    }

    @Override
    public void doUpdate() {
    }

    /**
     * Applies items the app server reports for the account. Unknown items are taken only if their
     * id starts with "promotion." or "special.", and such items are registered and marked owned.
     * familyShared only ever turns acknowledged on, never off; acknowledged items keep their
     * ownership on logout.
     */
    public void applyRegisteredItems(List<RegisteredItem> registeredItems, boolean familyShared) {
        if (null != registeredItems) {
            for (RegisteredItem item : registeredItems) {
                Product product = getProduct(item.itemId);
                if (null != product || item.itemId.startsWith("promotion.") || item.itemId.startsWith("special.")) {
                    if (null == product) {
                        product = registerProduct(item.itemId, item.itemId, item.itemId, false, null, null, null, item.itemId);
                        // These values are set again because registerProduct's database load may
                        // have replaced the ones it was given.
                        product.description = item.itemId;
                        product.developerPayload = item.itemId;
                        product.sku = item.itemId;
                        product.title = item.itemId;
                        product.refundable = true;
                        product.purchaseToken = item.itemName;
                        product.orderId = item.itemKey;
                    }

                    if (!product.acknowledged) {
                        product.acknowledged = familyShared;
                    }
                    product.purchaseToken = item.itemName;
                    product.orderId = item.itemKey;

                    // For products with familyShared set the item's createdTime becomes
                    // availableAt and is logged in a fixed US format; isAvailable then decides
                    // between saving with ownership cleared and granting as a cached purchase
                    // without a toast.
                    if (product.familyShared) {
                        product.availableAt = item.createdTime;

                        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy hh:mm:ss z", Locale.US);
                        final Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(product.availableAt);
                        String expiryDate = simpleDateFormat.format(cal.getTime());

                        getLogger().info(product.description + " expires on " +
                                expiryDate);

                        if (product.isAvailable()) {
                            product.refundable = false;

                            saveProduct(product);
                        } else {
                            grantPurchase(product, true, false);
                        }
                    } else if (product.consumable && null != product.signature && product.signature.equalsIgnoreCase(item.itemId)) {
                        product.subscription = item.active;

                        if (item.expiryTime > product.trialStartTime) {
                            product.trialStartTime = item.expiryTime;
                        }
                        if (item.lastUpdated == 0 || item.lastUpdated > product.lastPurchaseTime) {
                            product.setLastPurchaseTime(item.lastUpdated);
                        }

                        if (item.endTime > 0) {
                            product.cooldownHours = (int) item.endTime;
                        }
                        if (item.startTime > 0) {
                            product.trialDays = (int) item.startTime;
                        }

                        // An expired rental has its ownership and tokens cleared and is saved; an
                        // active one is granted again as a restored rental.
                        if (product.isExpired()) {
                            product.refundable = false;
                            product.orderId = "";
                            product.purchaseToken = "";
                            saveProduct(product);
                        } else {
                            onPurchaseRestored(item.itemId, item.itemKey, item.itemName, false);
                        }
                    } else {
                        // Any other item is restored through onPurchaseRestored, which grants only
                        // when the id matches the signature or developerPayload.
                        onPurchaseRestored(item.itemId, item.itemKey, item.itemName, false);
                    }
                }
            }
        }
    }
    /**
     * Two independent throttled checks. Example: lastSubscriptionSyncMs 0 lets the server sync run
     * and stores the time; another call within three hours skips it. The time is stored before the
     * request, so being offline or a failed request still waits a full interval.
     */
    public void checkSubscriptions() {
        // sync with the app server for any subscriptions and their contents
        long syncTime = System.currentTimeMillis();
        if (syncTime - SYNC_INTERVAL_MS > lastSubscriptionSyncMs) {
            lastSubscriptionSyncMs = syncTime;
            getLogger().info("checking for subscription content");

            LoginManager lm = LoginManager.getInstance();
            if (lm != null) {
                CallbackWithResult<JSONArray> callback = new CallbackWithResult<JSONArray>() {
                    @Override
                    public void onSuccess(JSONArray result) {
                        // Each entry is parsed on its own, so one bad entry is logged and skipped;
                        // a non-empty reply refreshes prices for all products, purchased ones
                        // included.
                        if (null != result) {
                            int maxItems = result.length();
                            for (int i = 0; i < maxItems; i++) {
                                try {
                                    JSONObject itemObj = result.getJSONObject(i);
                                    parseSubscription(itemObj);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (maxItems > 0) {
                                refreshPrices(true);
                            }
                        }
                    }

                    @Override
                    public void onError(int code, String msg) {
                    }
                };
                if (NetworkUtils.isNetworkAvailable()) {
                    runWorker(new SubscriptionSyncTask(lm, callback, (byte) 1), false);
                }
            }
        }

        // Rebuilds every subscription saved by parseSubscription in the availableSubscriptions
        // preferences as a product with familyShared set, whose value lists the included ids
        // joined by ';'. An empty stored value splits into a single empty id.
        if (syncTime - CHECK_SUBSCRIPTION_INTERVAL_MS > lastExpiredCheckMs) {
            getLogger().info("checking for expired subscriptions");

            // reverify orphan subscriptions
            for (String subscription : BibleApplication.getContext().getSharedPreferences("availableSubscriptions", 0).getAll().keySet()) {
                ArrayList<String> products = new ArrayList<String>();
                products.addAll(Arrays.asList(BibleApplication.getContext().getSharedPreferences("availableSubscriptions", 0).getString(subscription, "").split(";")));

                Product product = getProduct(subscription);
                if (null == product) {
                    product = new Product();
                    product.description = subscription;
                }
                product.developerPayload = subscription;
                product.familyShared = true;
                product.productIds = products;
                // The second indexProduct call indexes any signature or developerPayload that the
                // first call's database load put on the product.
                indexProduct(product);
                indexProduct(product);
                // Only products that pass isAvailable have ownership cleared and are sent to
                // validateReceipt as a restore, which then asks the server again.
                if (product.isAvailable()) {
                    product.refundable = false;
                    validateReceipt(true, false, product);
                }

                refreshPrices(false);
            }

            // designate when this check was performed
            lastExpiredCheckMs = syncTime;
        }
    }

    /**
     * Needs subscriptionId and includedItems; if either is missing the JSONException is printed
     * and nothing is stored. Included ids are saved ';'-joined, e.g. ["a", "b"] becomes "a;b", for
     * checkSubscriptions to rebuild later. showOnBuyPage sets freeTrial, which
     * getAvailableProducts requires. The product is saved before it is indexed, so indexProduct's
     * database load reads back these values.
     */
    public void parseSubscription(JSONObject itemObj) {
        try {
            String expiredSubscription = itemObj.getString("subscriptionId");
            getLogger().info("Available Subscription:" + expiredSubscription);

            boolean addToBuy = itemObj.optBoolean("showOnBuyPage", false);

            ArrayList<String> products = null;
            JSONArray jsonArray = itemObj.getJSONArray("includedItems");

            products = new ArrayList<String>();

            StringBuilder storedList = new StringBuilder();
            String itemId = "";

            int maxItems = jsonArray.length();
            for (int n = 0; n < maxItems; n++) {
                itemId = jsonArray.getString(n);
                products.add(itemId);
                storedList.append(itemId);
                if (n+1 < maxItems) {
                    storedList.append(';');
                }
            }
            BibleApplication.getContext().getSharedPreferences("availableSubscriptions", Context.MODE_PRIVATE).edit().putString(expiredSubscription, storedList.toString()).apply();

            Product product = getProduct(expiredSubscription);
            if (null == product) {
                product = new Product();
                product.description = expiredSubscription;
                product.developerPayload = expiredSubscription;
            }
            product.familyShared = true;

            product.productIds = products;
            product.freeTrial = addToBuy;

            saveProduct(product);

            indexProduct(product);
        } catch(JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns at once for products without familyShared, and for restore checks (newPurchase
     * false) unless isAvailable holds. restored decides whether a grant after validation counts as
     * cached or new.
     */
    public void validateReceipt(boolean restored, final boolean newPurchase, Product product) {
        if (!product.familyShared || (!newPurchase && !product.isAvailable())) {
            return;
        }

        getLogger().info("validating receipt");

        LoginManager lm = LoginManager.getInstance();
        if (null != lm) {
            final boolean isCache = restored;
            CallbackUIWithResult<JSONObject> callback = new CallbackUIWithResult<JSONObject>() {
                @Override
                public void onError(int errorCode, String error) {
                    getLogger().warn("Error validating receipt: " + errorCode + " : " + error);
                }

                @Override
                public void onSuccess(JSONObject result) {
                    getLogger().info("Receipt validated: " + result.toString());
                    String itemId = result.optString("itemId");
                    Product product = getProduct(itemId);
                    if (null != product) {
                        product.availableAt = result.optLong("expirationDateMS");

                        if (product.isAvailable()) {
                            product.refundable = false;
                            saveProduct(product);
                        } else {
                            grantPurchase(product, isCache, true);
                        }
                    } else {
                        getLogger().warn(String.format("Unknown item: %s", result));
                    }
                }
            };

            // With no network nothing happens and the callback is never called; an empty orderId
            // reports error -1001 through the callback instead of contacting the server.
            if (NetworkUtils.isNetworkAvailable()) {
                String receipt = product.orderId;

                if (null != receipt && !receipt.isEmpty()) {
                    runWorker(new FeedbackSendTask(lm, product, callback, (byte) 10), false);
                } else {
                    lm.handleCallbackError(callback, -1001, "Missing receipt");
                }
            }
        }
    }

    /**
     * The special id "LIGHT-HOUSE-SPECIAL-SKU" is entitled when any published resource is owned.
     * Any other id is entitled when its product is refundable or purchased, or when a product
     * whose productIds contains it, ignoring case, is entitled. parentCheckList records every id
     * already checked so cycles between bundles end. Example: A listed in B, B listed in C, C
     * refundable: A fails directly, B fails, the recursion on B finds C and returns true.
     */
    public boolean isEntitled(String docOrPackageId, Map<String, Boolean> parentCheckList) {
        if (docOrPackageId.equalsIgnoreCase("LIGHT-HOUSE-SPECIAL-SKU")) {

            // list of public docs - if we own any of them, we're good to go
            ResourceManager rm = ResourceManager.getInstance();
            if (rm == null)
                return false;
            for (ExternalResource resource : rm.getResources()) {
                if (!resource.unpublished && isOwned(resource.fileName)) {
                    return true;
                }
            }
            return false;
        }

        if (null == parentCheckList) {
            parentCheckList = new HashMap<>();
        }
        parentCheckList.put(docOrPackageId, true);

        Product product = getProduct(docOrPackageId);
        if (product == null) {
            return false;
        }

        // fast avoidance check to see if individual item will likely be purchased by itself
        if (product.refundable || product.purchased) {
            return true;
        }

        // if item not independently purchased, check if this resides inside other products
        synchronized (getProductMap()) {
            // The lock is reentrant, so the recursive call can take it again; a product held under
            // several keys may be scanned more than once, but the visited list stops repeated
            // recursion into it.
            for (Product combo : getProductMap().values()) {
                for (String id : combo.productIds) {
                    if (id.equalsIgnoreCase(docOrPackageId)) {
                        if (combo.refundable) {
                            return true;
                        } else if (!parentCheckList.containsKey(combo.description) && isEntitled(combo.description, parentCheckList)) {
                            return true;
                        }
                        break;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Walks the same bundle tree as isEntitled and returns the first refundable product that
     * contains this id. It returns the product itself when it is owned directly or no owner is
     * found, and null for an unknown id.
     */
    public Product findOwningProduct(String docOrPackageId) {
        Product product = getProduct(docOrPackageId);
        if (product != null) {

            // fast avoidance check to see if individual item will likely be purchased by itself
            if (!product.refundable && !product.purchased) {
                // if item not independently purchased, check if this resides inside other products
                synchronized (getProductMap()) {
                    for (Product combo : getProductMap().values()) {
                        for (String id : combo.productIds) {
                            if (id.equalsIgnoreCase(docOrPackageId)) {
                                if (combo.refundable) {
                                    return combo;
                                } else {
                                    // go up the purchase tree
                                    Product owner = findOwningProduct(combo.description);
                                    if (null != owner) {
                                        return owner;
                                    }
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }
        return product;
    }

    /**
     * Looks up the resource's fileName first and falls back to its resourceId; null when neither
     * is a key.
     */
    public Product getProductForResource(ExternalResource resource) {
        Product result = null;
        synchronized (getProductMap()) {
            if (getProductMap().size() > 0) {
                if (null != resource.fileName) {
                    result = (Product) getProductMap().get(resource.fileName);
                }
                if (null == result && null != resource.resourceId) {
                    result = (Product) getProductMap().get(resource.resourceId);
                }
            }
        }
        return result;
    }

    public Product findProductForResource(ExternalResource resource) {
        return getProductForResource(resource);
    }

    /**
     * Picks products that are neither refundable nor purchased and have a purchase price in
     * priceCurrency. values() yields one entry per key, so a product stored under two distinct
     * keys appears twice.
     */
    public ArrayList<Product> getUnownedPricedProducts() {
        ArrayList<Product> result = new ArrayList<>();
        synchronized (getProductMap()) {
            Collection<Product> products = getProductMap().values();
            for (Product product : products) {
                if (!product.refundable && !product.purchased) {
                    if (null != product.priceCurrency && product.priceCurrency.length() > 0) {
                        result.add(product);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Only products without familyShared that are owned or rented pass their state on. Each
     * bundled product that is not yet refundable copies the rental periods and tokens, keeps the
     * later trialStartTime, becomes refundable, is saved and is registered with the server.
     * Bundles already refundable are skipped, which ends repeated passes through the same bundles.
     */
    public void propagateToBundled(Product product) {
        if (!product.familyShared && (product.refundable || product.subscription)) {
            for (String id: product.productIds) {
                Product bundle = getProduct(id);
                if (null != bundle && !bundle.refundable) {
                    bundle.subscription = product.subscription;
                    if (product.trialStartTime > bundle.trialStartTime) {
                        bundle.trialStartTime = product.trialStartTime;
                    }
                    bundle.trialDays = product.trialDays;
                    bundle.cooldownHours = product.cooldownHours;
                    bundle.refundable = true;
                    bundle.orderId = product.orderId;
                    bundle.owned = product.owned;
                    bundle.pending = product.pending;
                    bundle.purchaseToken = product.purchaseToken;
                    saveProduct(bundle);

                    String devPayload = bundle.developerPayload;

                    // A rented bundle is registered under its own signature, or the parent's when
                    // it has none; otherwise under its developerPayload.
                    if (bundle.subscription) {
                        if (!TextUtils.isEmpty(bundle.signature)) {
                            devPayload = bundle.signature;
                        } else {
                            devPayload = product.signature;
                        }
                    }

                    // register bundled product item
                    LoginManager.getInstance().requestProductPurchase(bundle, devPayload, new RegisterItemCallback(this, bundle));
                }
            }
        }
    }

    /**
     * description is the row key in the sku column; whether to insert or update is decided from
     * the rows getProducts returns, and the new row is put into that same map afterwards so later
     * calls see it. An expired rental loses refundable on the object itself before writing.
     */
    public void saveProduct(Product product) {
        ProductDatabase db = getProductDatabase();
        SQLiteDatabase dbWritableDb = db.getWritableDatabase();
        Map<String, ProductDatabase.ProductRow> products = db.getProducts();
        boolean exists = products.containsKey(product.description);

        if (product.subscription && product.isExpired()) {
            product.refundable = false;
        }

        ContentValues initialValues = new ContentValues();
        initialValues.put("sku", product.description);
        initialValues.put("name", product.sku);
        initialValues.put("receipt", product.orderId);
        initialValues.put("download_token", product.purchaseToken);
        initialValues.put("bought_from_app_store", product.owned ? 1 : 0);
        initialValues.put("owned", product.refundable ? 1 : 0);
        initialValues.put("description", product.title);
        initialValues.put("isSubscription", product.familyShared ? 1 : 0);
        initialValues.put("expirationMS", product.availableAt);
        initialValues.put("isRented", product.subscription);
        initialValues.put("isRental", product.consumable);
        initialValues.put("rental_watch_period_hours", product.cooldownHours);
        initialValues.put("rental_period_days", product.trialDays);
        initialValues.put("date_rental_started_ms", product.lastPurchaseTime);
        initialValues.put("date_rented_ms", product.trialStartTime);
        initialValues.put("rental_sku", product.signature);
        initialValues.put("purchase_sku", product.developerPayload);

        if (!exists) {
            dbWritableDb.insert("products", null, initialValues);
        } else {
            dbWritableDb.update("products", initialValues, "sku=?", new String[] {product.description});
        }

        ProductDatabase.ProductRow info = new ProductDatabase.ProductRow();
        info.name = product.sku;
        info.description = product.title;
        info.subscription = product.familyShared;
        info.expirationMs = product.availableAt;
        info.receipt = product.orderId;
        info.downloadToken = product.purchaseToken;
        info.owned = product.refundable;
        info.boughtFromAppStore = product.owned;
        info.rented = product.subscription;
        info.rental = product.consumable;
        info.rentalWatchPeriodHours = product.cooldownHours;
        info.rentalPeriodDays = product.trialDays;
        info.dateRentedMs = product.trialStartTime;
        info.dateRentalStartedMs = product.lastPurchaseTime;
        info.rentalSku = product.signature;
        info.purchaseSku = product.developerPayload;
        products.put(product.description, info);
    }

    /**
     * Owning replaces renting, so subscription is cleared when refundable is set. The server
     * registration uses developerPayload. A cached grant shows the restore toast and sends code 1;
     * a new one shows the purchase toast, sends code 0 and, for products with owned set, runs a
     * FeedbackSendTask.
     */
    public void grantPurchase(Product product, boolean isCache, Boolean showToast) {
        String purchaseId;

        // set product as Owned
        product.refundable = true;
        product.subscription = false;
        saveProduct(product);

        if (!product.familyShared) {
            propagateToBundled(product);
        }
        purchaseId = product.developerPayload;

        RegisterItemCallback callback = new RegisterItemCallback(this, product);
        LoginManager.getInstance().requestProductPurchase(product, purchaseId, callback);

        if (isCache) {
            if (showToast) {
                showPurchaseToast(BibleApplication.getContext().getString(R.string.product_restored_toast) +
                        " " + product.sku);
            }
            getNotifier().notifyEvent(new ProductEvent(product, purchaseId, (byte) 1));
        } else {
            if (showToast) {
                showPurchaseToast(BibleApplication.getContext().getString(R.string.product_purchased_toast) + " " + product.sku);
            }
            getNotifier().notifyEvent(new ProductEvent(product, purchaseId, (byte) 0));

            if (product.owned) {
                runWorker(new FeedbackSendTask(this, product, purchaseId, (byte) 0), false);
            }
        }
    }

    /**
     * The purchase id is matched against the signature first, so an id equal to both is treated as
     * a rental; with no match the tokens are stored in memory but nothing is granted.
     */
    public void confirmPurchase(String purchase, String accountToken, String accountName) {
        Product product = getProduct(purchase);
        if (null != product) {
            product.orderId = accountToken;
            product.purchaseToken = accountName;

            if (null != product.signature && purchase.equalsIgnoreCase(product.signature)) {
                grantRental(product, false, true);
            } else if (null != product.developerPayload && purchase.equalsIgnoreCase(product.developerPayload)) {
                grantPurchase(product, false, true);
            }
        }
    }

    /**
     * Same matching as confirmPurchase, but grants are marked as cached, i.e. restored rather than
     * newly bought.
     */
    public void onPurchaseRestored(String purchase, String accountToken, String accountName, Boolean showToast) {
        Product product = getProduct(purchase);
        if (null != product) {
            product.orderId = accountToken;
            product.purchaseToken = accountName;

            if (null != product.signature && purchase.equalsIgnoreCase(product.signature)) {
                grantRental(product, true, showToast);
            } else if (null != product.developerPayload && purchase.equalsIgnoreCase(product.developerPayload)) {
                grantPurchase(product, true, showToast);
            }
        }
    }

    /**
     * A product with productIds is treated as a suite: it is not marked itself, and each known
     * bundled product becomes a rental that copies the periods and tokens and is granted in turn,
     * recursing through nested suites. When the suite's start time is later, the bundle takes it
     * and its lastPurchaseTime is reset to 0. A product without productIds is marked rented, saved
     * and registered under its signature.
     */
    public void grantRental(Product product, boolean isCache, Boolean showToast) {
        if (product.productIds.size() > 0) {
            // treat like suite of items
            product.refundable = false;
            product.subscription = false;
            for (String id: product.productIds) {
                Product bundle = getProduct(id);
                if (null != bundle) {
                    bundle.consumable = true;
                    bundle.subscription = true;
                    if (bundle.trialStartTime < product.trialStartTime) {
                        bundle.trialStartTime = product.trialStartTime;
                        bundle.setLastPurchaseTime(0);
                    }
                    bundle.cooldownHours = product.cooldownHours;
                    bundle.trialDays = product.trialDays;
                    bundle.purchaseToken = product.purchaseToken;
                    bundle.orderId = product.orderId;
                    grantRental(bundle, isCache, showToast);
                }
            }
        } else {
            product.subscription = true;

            saveProduct(product);

            if (!product.familyShared) {
                propagateToBundled(product);
            }

            String purchaseId = product.signature;

            LoginManager.getInstance().requestProductPurchase(product, purchaseId, new RegisterItemCallback(this, product));

            // Unlike grantPurchase, the rental toast is shown for cached grants too when showToast
            // is true.
            if (showToast) {
                showPurchaseToast("Rental: " + product.sku);
            }

            if (isCache) {
                getNotifier().notifyEvent(new ProductEvent(product, purchaseId, (byte) 1));
            } else {
                getNotifier().notifyEvent(new ProductEvent(product, purchaseId, (byte) 0));

                if (product.owned) {
                    runWorker(new FeedbackSendTask(this, product, purchaseId, (byte) 0), false);
                }
            }
        }
    }

    /**
     * The returned map is also the lock object that every map access synchronizes on.
     */
    public Map<String, Product> getProductMap() {
        if (null == productMap) {
            productMap = new HashMap<String, Product>();
        }
        return productMap;
    }

    @Override
    public void postInitialize() {
        // The login listener is added on every call; the restore, registered-items listener and
        // subscription check follow only after initialize has run.
        LoginManager.getInstance().addSync(loginEventSync);
        if (initialized) {
            LoginManager.getInstance().addSync(new LoginManagerHelper.LoginEventSync() {
                @Override
                public void onStatusChanged() {
                }

                @Override
                public void onRegisteredItemsLoaded(List items) {
                    // Items loaded through the login pass true, so existing products get
                    // acknowledged set, which keeps them on logout.
                    applyRegisteredItems(items, true);
                }

                @Override
                public void onLogin() {
                }

                @Override
                public void onLogout() {
                }
            });
            restorePurchases(false);
            checkSubscriptions();
        }
    }

    @Override
    public void shutdown() {
        // Only an initialized manager is torn down; clearing initialized lets initialize run
        // again.
        if (initialized) {
            getStore().stop();
            store = null;
            BibleApplication.removeSync(bibleEventSync);
            AppCatalog.instance.removeSync(catalogEventSync);
            LoginManager.getInstance().removeSync(loginEventSync);
            initialized = false;
        }
    }

    /**
     * On login purchases are restored; on logout server-granted ownership and rentals are cleared.
     */
    public final LoginManagerHelper.LoginEventSync loginEventSync = new LoginManagerHelper.LoginEventSync() {
        @Override
        public void onLogin() {
            getLogger().info("user login");
            restorePurchases(false);
            Library.getInstance().onLogin();
        }

        @Override
        public void onLogout() {
            getLogger().info("user logout");
            synchronized ((getProductMap())) {
                for (Product productItem : getProductMap().values()) {
                    // && binds tighter than ||, so an item is skipped when it is neither owned nor
                    // rented, or is pending, bought from the store, or acknowledged. Example:
                    // refundable true with the other three false is cleared and saved.
                    if (!productItem.refundable && !productItem.subscription || productItem.pending || productItem.owned || productItem.acknowledged)
                        continue;

                    productItem.refundable = false;
                    productItem.subscription = false;
                    productItem.orderId = "";
                    productItem.purchaseToken = "";
                    saveProduct(productItem);
                }
            }
            // Listeners get code 11 only after every product has been processed.
            getNotifier().notifyEvent(new AppLogger((byte) 11));

            Library.getInstance().onLogout();

            LoginManager.getInstance().requestServerCheck();
        }
    };

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public BillingStatusNotifier createNotifier() {
        return new BillingStatusNotifier();
    }

    /**
     * Audio is unlocked when there is no current Bible or it has no productId, or when that
     * product is owned. Otherwise a position in a known book needs isFreeAudioPosition, a position
     * outside the Bible's books is allowed and a null position is refused. granted can only be
     * false here when currentBible is non-null, so getBook is not reached with a null Bible.
     */
    public boolean isAudioUnlocked(BiblePosition position) {
        Bible currentBible = getCurrentBible();
        boolean granted = true;
        if (currentBible != null && !TextUtils.isEmpty(currentBible.productId))
            granted = isOwned(currentBible.productId);

        if (!granted) {
            if (null != position) {
                if (currentBible.getBook(position) != null) {
                    granted = isFreeAudioPosition(position);
                } else {
                    granted = true;
                }
            } else {
                granted = false;
            }
        }
        return granted;
    }

    /**
     * Text is shown for a known book when the position is free audio, when a logged-in user is
     * allowed by allowTextIfLoggedIn or an organisation id other than "default", when neither the
     * Bible nor the testament has a product id, or when either is owned. No current Bible or
     * unknown book gives false.
     */
    public boolean canShowText(BiblePosition position) {
        Bible currentBible = getCurrentBible();
        if (null != currentBible) {
            Book book = currentBible.getBook(position);
            if (null != book) {
                // get the product ids which are associated with the currently displayed bible
                String docProductId = currentBible.productSku;
                String bookProductId = book.testament.sku;

                boolean isFreeAudioPosition = isFreeAudioPosition(position);
                // check login status which may grant audio and text purchases
                boolean loggedIn = LoginManager.getInstance() != null && LoginManager.getInstance().isLoggedIn();

                String orgID = OrganizationSettings.Companion.getOrgSetting("OrgSettingsOrgID");
                boolean bypassForLogin = false;
                if (loggedIn && (AppSettings.Companion.getBoolean("allowTextIfLoggedIn") || (null != orgID && !orgID.equalsIgnoreCase("default")))) {
                    bypassForLogin = true;
                }

                if (isFreeAudioPosition || bypassForLogin || (TextUtils.isEmpty(docProductId) && TextUtils.isEmpty(bookProductId)) || isOwned(docProductId) || isOwned(bookProductId)) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Prompt the user for a positive purchase action for this position's Bible product.
     * The prompt is shown only when showPrompt is false.
     * @return whether the position is unlocked
     */
    public boolean showPurchasePromptIfNeeded(Context context, BiblePosition position, String source, boolean showPrompt) {
        // The result depends only on isAudioUnlocked; false is returned whether or not the dialog
        // is shown, and the positive button passes the position and source on to its listener.
        if (!getInstance().isAudioUnlocked(position)) {
            if (!showPrompt) {
                    new AlertDialog.Builder(context)
                            .setTitle(context.getString(R.string.purchase_study_bible_purchase_required_prompt_title))
                            .setMessage(context.getString(R.string.purchase_study_notes_prompt_message))
                            .setNegativeButton(context.getString(R.string.cancel), new CancelClickListener((byte) 1))
                            .setPositiveButton(context.getString(R.string.view_price_string), new FacebookProfileClickListener(this, context, position, source))
                            .create().show();
            }
            return false;
        }
        return true;
    }

}
