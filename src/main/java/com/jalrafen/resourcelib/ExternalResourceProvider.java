/*
 * Base for content providers. It keeps four indexes of ExternalResource objects: a list, an id
 * map, a sku map and a category map. Each index is locked on its own collection. Subclasses fill
 * them through addResource, addCategory and the map methods, and readers get copies back. Events
 * go to an optional ExternalResourceProviderEvents sink, and every notify method does nothing, or
 * returns false, when no sink is set. createProvider builds a subclass by class name and calls
 * registerAppContent. initialize then stores the context and debug flag before calling the
 * subclass's _initialize.
 */
package com.jalrafen.resourcelib;

import android.content.Context;
import android.text.TextUtils;

import com.jalrafen.billing.Product;
import com.jalrafen.fscommon.AppContent.AppContentItem;

import java.io.BufferedInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Providers of downloadable content packs that may be enabled (installed) or disabled (not installed)
 * by users at runtime.
 *
 * Concrete implementations of ExternalResourceProvider support a specific downloadable content provider.
 */
abstract public class ExternalResourceProvider {

    //region Fields

    private static final Logger _logger = LoggerFactory.getLogger("ExternalResourceProvider");
    /**
     * Keeps insertion order and allows the same resource twice; guarded by synchronizing on
     * itself.
     */
    private final ArrayList<ExternalResource> _allResources = new ArrayList<ExternalResource>();
    private final Map<String, ExternalResource> _resourcesBySku = new HashMap<String, ExternalResource>();
    private final Map<String, ExternalResource> _resourcesById = new HashMap<String, ExternalResource>();
    /**
     * Sorted by Category.compareTo, that is by name, so a second Category with the same name finds
     * the first one's entry and that first key object is kept.
     */
    private final TreeMap<Category, ArrayList<ExternalResource>> _categories = new TreeMap<Category, ArrayList<ExternalResource>>();
    /**
     * Null until initialize() runs.
     */
    private Context _context;
    private boolean _isDebugMode;
    private ExternalResourceProviderEvents _eventSync;
    /**
     * Read by addFreeContentCategory(); false unless a subclass sets it.
     */
    protected boolean _bAddFreeContentCateogry;
    private boolean _bShowUnpublishedContent;

    //endregion Fields

    //region Protected

    public final Category findCategory(String catName)
    {
        // Linear scan that ignores case, unlike the map lookups, which compare names exactly; a
        // null catName never matches and yields null.
        synchronized (_categories)
        {
            for (Category c: _categories.keySet())
            {
                if (c.name != null && c.name.equalsIgnoreCase(catName)) { return c; }
            }
        }
        return null;
    }

    public abstract void _initialize(String optionsJson);

    //endregion Protected

    //region Value Accessors

    public abstract String getName();

    abstract public String getUserAgent();

    /**
     * Return the {@link Context}
     */
    public Context getContext()
    {
        return _context;
    }


    /**
     * Return the collection of ExternalResources that are available from this ExternalResourceProvider
     */
    public ExternalResource[] getAllResources()
    {
        synchronized (_allResources)
        {
            // Returns a snapshot array, so callers can iterate without holding the lock.
            return _allResources.toArray(new ExternalResource[] {});
        }
    }

    public long getResourceCount() { return _allResources.size(); }

    /**
     * Null when nothing was mapped under id.
     */
    public ExternalResource getResourceFromId(String id) { synchronized (_resourcesById) { return _resourcesById.get(id); } }

    public ExternalResource getResourceFromSku(String sku) { synchronized (_resourcesBySku) { return _resourcesBySku.get(sku); } }

    /**
     * Return the collection of ExternalResources that are available from this ExternalResourceProvider,
     * grouped by their category.
     */
    public Map<Category, ArrayList<ExternalResource>> getResourcesByCategory()
    {
        // Copies the map and each per-category list, so later mapResourceToCategory calls do not
        // change the result.
        TreeMap<Category, ArrayList<ExternalResource>> result = new TreeMap<Category, ArrayList<ExternalResource>>();
        synchronized (_categories)
        {
            for (Map.Entry<Category, ArrayList<ExternalResource>> entry : _categories.entrySet())
            {
                // The ExternalResource objects themselves are shared with the provider, not
                // copied.
                result.put(entry.getKey(), new ArrayList<ExternalResource>(entry.getValue()));
            }
        }
        return result;
    }

    public boolean isDebugMode()
    {
        return _isDebugMode;
    }

    public boolean isShowUnpublishedContent()
    {
        return _bShowUnpublishedContent;
    }

    /**
     * Instantiates the concrete provider class of the given name through its no-argument
     * constructor and calls registerAppContent() on it.
     */
    public static ExternalResourceProvider createProvider(String concreteProviderClassName)
    {
        ExternalResourceProvider result = null;
        try
        {
            Class<?> providerClass = Class.forName(concreteProviderClassName);
            // A missing class, a constructor that cannot be invoked, or a class that is not an
            // ExternalResourceProvider all land in the catch and leave result null.
            result = (ExternalResourceProvider)providerClass.getDeclaredConstructor().newInstance();
            // If this throws, the error is logged but the instance already built on the line above
            // is still returned.
            result.registerAppContent();
        }
        catch (Exception e)
        {
            getLogger().error("createProvider", e);
        }
        return result;
    }

    public abstract ExternalResource createResource(String id, ExternalResourceProvider provider);

    public void addCategory(Category category)
    {
        synchronized (_categories)
        {
            // An existing category with the same name keeps its list and its key object, so the
            // new instance's label, group and sortOrder are dropped.
            if (!_categories.containsKey(category))
            {
                _categories.put(category, new ArrayList<ExternalResource>());
            }
        }
    }

    public void addResource(ExternalResource resource)
    {
        synchronized (_allResources)
        {
            _allResources.add(resource);
        }
    }

    public void mapResourceToCategory(ExternalResource resource, Category category)
    {
        synchronized (_categories)
        {
            // category must not be null, because TreeMap rejects null keys. The String overload
            // skips names that findCategory does not know.
            ArrayList<ExternalResource> resources = _categories.computeIfAbsent(category, k -> new ArrayList<ExternalResource>());
            // No duplicate check: mapping the same resource twice lists it twice.
            resources.add(resource);
            if (!TextUtils.isEmpty(category.group))
            {
                // Each call overwrites type, so the last resource mapped into a grouped category
                // decides it; the type goes on the object passed in, which may differ from the
                // same-named key already in the map.
                category.type = resource.type;
            }
        }
    }

    public void mapResourceToId(ExternalResource resource, String id)
    {
        synchronized (_resourcesById)
        {
            // Replaces any earlier resource for this id; one resource may be mapped under several
            // ids, and its resourceId ends as the last one.
            _resourcesById.put(id, resource);
            resource.resourceId = id;
        }
    }

    public void mapResourceToSku(ExternalResource resource, String sku)
    {
        synchronized (_resourcesBySku)
        {
            // Unlike mapResourceToId, this does not write the sku back into the resource.
            _resourcesBySku.put(sku, resource);
        }
    }

    //endregion Value Accessors

    //region Add Handlers

    public void mapResourceToCategory(ExternalResource resource, String category) { Category found = findCategory(category); if (found != null) mapResourceToCategory(resource, found); }

    //endregion Add Handlers

    //region Get Handlers

    public abstract void itemPurchased(Product item, String licenseResult);

    public abstract BufferedInputStream getResourceContentStream(String id, ExternalResource lastResource, Product item, JSONObject extraViewConfigurationData) throws ExternalResourceProvider.ResourceProviderException;

    public ExternalResource[] getResourcesForCategory(Category category)
    {
        synchronized (_categories)
        {
            // Lookup is by name, so any Category instance with the right name works; null or an
            // unknown category gives an empty array.
            if (category != null && _categories.containsKey(category))
            {
                return _categories.get(category).toArray(new ExternalResource[] {});
            }
        }
        return new ExternalResource[] {};
    }

    /**
     * The name is matched ignoring case, through findCategory.
     */
    public ExternalResource[] getResourcesForCategory(String category) { return getResourcesForCategory(findCategory(category)); }

    public abstract ExternalResource[] getResourcesForFilter(String filter);

    /**
     * The base versions here and below return empty arrays; subclasses may override them.
     */
    public ExternalResource[] getResourcesForAuthor(String resourceFilter) { return new ExternalResource[] {}; }

    public ExternalResource[] getResourcesForType(String type) { return new ExternalResource[] {}; }

    public Category[] getCategories()
    {
        synchronized (_categories)
        {
            Category[] result = _categories.keySet().toArray(new Category[] {});
            // Order categories by their sort order, then by name.
            Arrays.sort(result, (left, right) -> {
                // Null sort orders count as "" and so come first; orders compare as text, so "10"
                // sorts before "2".
                String leftOrder = (left.sortOrder != null) ? left.sortOrder : "";
                String rightOrder = (right.sortOrder != null) ? right.sortOrder : "";
                int order = leftOrder.compareTo(rightOrder);
                // Equal sort orders fall back to the name, so two categories with order "1" come
                // out alphabetically.
                return (order != 0) ? order : left.name.compareTo(right.name);
            });
            return result;
        }
    }

    public Map<String, List<Category>> getCategoriesGroupedByType()
    {
        Category[] theCategories = getCategories();
        Map<String, List<Category>> resultsByType = new HashMap<>();
        for (Category category : theCategories) {
            // Categories whose type was never set are grouped under ""; each list keeps
            // getCategories() order, but the HashMap itself has no key order.
            String type = (category.type != null) ? category.type : "";
            List<Category> listForType =
                resultsByType.computeIfAbsent(type, k -> new ArrayList<Category>());
            listForType.add(category);
        }
        return resultsByType;
    }

    /**
     * The default passes url through unchanged.
     */
    public String getResourceUrl(Product product, ExternalResource activeResource, String url) { return url; }

    //endregion Get Handlers

    //region Other Methods

    public JSONObject addCustomDataToPurchaseNotification(String productSku, JSONObject data) { return data; }

    public boolean addFreeContentCategory() { return _bAddFreeContentCateogry; }

    public abstract void applicationEnteredBackground();

    public abstract void applicationEnteredForeground();

    abstract public <T extends AppContentItem> void appContentDownloaded(T item, String downloadedFilePath);

    abstract public <T extends AppContentItem> void availableAppContentItems(List<T> response);

    public <T extends AppContentItem> void getAppContentList(String filter, Class<T> contentType) {
        if (_eventSync != null) { _eventSync.onAppContentList(filter, this); }
    }

    public <T extends AppContentItem> void getAppContentItem(T item)
    {
        if (_eventSync != null)
        {
            _eventSync.onAppContentItem(this, item);
        }
    }

    public static Logger getLogger() { return _logger; }

    public void handlePromoCodeEntry(String userPromoCode, Context context)
    {
    }

    public void handleUserSelectedPromoItem(ExternalResource selectedItem, Context context)
    {
    }

    public void initialize(Context context, String optionsJson, boolean useTestData)
    {
        // Context and debug flag are stored first so _initialize can read them through
        // getContext() and isDebugMode().
        _context = context;
        _isDebugMode = useTestData;
        _initialize(optionsJson);
    }

    /**
     * Called by createProvider() right after the provider has been instantiated.
     */
    public abstract void registerAppContent();

    public void notifyProviderDeleteSourceRecords(String context, boolean permanent)
    {
        if (_eventSync != null) { _eventSync.onDeleteSourceRecords(context, permanent); }
    }

    public boolean notifyProviderDiscontinuedResource(ExternalResource r)
    {
        // Without a sink the resource is reported as not handled.
        if (_eventSync != null) { return _eventSync.onDiscontinuedResource(r); }
        return false;
    }

    public void notifyProviderDisplayRequestedResourcesForUserSelection(Context context, String title, String message, String itemClass, boolean unpublishedContent)
    {
        if (_eventSync != null) { _eventSync.onDisplayRequestedResources(context, title, message, itemClass, unpublishedContent); }
    }

    public void notifyProviderError(String message)
    {
        if (_eventSync != null) { _eventSync.onError(message); }
    }

    public void notifyProviderInitialized()
    {
        if (_eventSync != null) { _eventSync.onInitialized(this); }
    }

    public void notifyProviderLoadedContent()
    {
        if (_eventSync != null) { _eventSync.onContentLoaded(this); }
    }

    public void notifyProviderLoadingContent()
    {
        if (_eventSync != null) { _eventSync.onLoadingContent(this); }
    }

    public void notifyProviderResourceAvailable(ExternalResource resource, boolean installed)
    {
        if (_eventSync != null) { _eventSync.onResourceAvailable(resource, installed); }
    }

    public void notifyProviderSetItemPurchased(String item, String orderId)
    {
        if (_eventSync != null) { _eventSync.onItemPurchased(item, orderId); }
    }

    //endregion Other Methods

    //region Other Public Methods
    public abstract void load();

    public void registerPurchasbleProduct(String productSku, String productPriceText, String productDescription, String productTitle, boolean isSubscription)
    {
        // Only the sku, price text, description and subscription flag reach the sink.
        if (_eventSync != null) { _eventSync.onProductRegistered(productSku, productPriceText, productDescription, isSubscription); }
    }

    public void resetResources()
    {
        // Each index is cleared under its own lock in turn, so a concurrent reader may briefly see
        // some cleared and others not; categories added with addCategory are removed too.
        synchronized (_categories)
        {
            _categories.clear();
        }
        synchronized (_allResources)
        {
            _allResources.clear();
        }
        synchronized (_resourcesBySku)
        {
            _resourcesBySku.clear();
        }
        synchronized (_resourcesById)
        {
            _resourcesById.clear();
        }
    }

    public abstract void shutdown();
    //endregion Other Public Methods

    //region Other Public Method Arguments
    public void setEventSync(ExternalResourceProvider.ExternalResourceProviderEvents eventSync)
    {
        // Passing null turns every notification back into a no-op.
        this._eventSync = eventSync;
    }

    public void setShowUnpublishedContent( boolean bShowUnpublishedContent )
    {
        this._bShowUnpublishedContent = bShowUnpublishedContent;
    }
    //endregion Other Public Method Arguments

    public String[] getCategoryTypeDisplayOrder(Map<String, List<Category>> categories) {
        String[] displayOrder = categories.keySet().toArray(new String[]{});
        // Natural String order puts the untyped "" group first and capitals before lower case,
        // e.g. [Video, "", audio] becomes ["", Video, audio].
        Arrays.sort(displayOrder, String::compareTo);
        return displayOrder;
    }

    /**
     * Receiver for provider notifications; the notify methods above forward to it one to one.
     */
    public static abstract class ExternalResourceProviderEvents
    {
        //region Other Methods

        public abstract void onContentLoaded(ExternalResourceProvider provider);

        public abstract void onDeleteSourceRecords(String context, boolean permanent);

        public abstract boolean onDiscontinuedResource(ExternalResource r);

        public abstract void onDisplayRequestedResources(Context context, String title, String message, String itemClass, boolean unpublishedContent);

        public abstract void onError(String message);

        public abstract void onAppContentItem(ExternalResourceProvider provider, AppContentItem item);

        public abstract void onAppContentList(String response, ExternalResourceProvider provider);

        public abstract void onInitialized(ExternalResourceProvider provider);

        public abstract void onLoadingContent(ExternalResourceProvider provider);

        public abstract void onProductRegistered(String productSku, String productPriceText, String productDescription, boolean isSubscription);

        public abstract void onResourceAvailable(ExternalResource resource, boolean installed);

        public abstract void onItemPurchased(String item, String orderId);

        //endregion Other Methods
    }//endclass

    public static class ResourceProviderException extends Exception {

        public ResourceProviderException(String errorMessage, Throwable error) { super(errorMessage, error); }

    }
}
