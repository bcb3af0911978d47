/*
 * Manages access to the external resource provider, which is created lazily from a class name in
 * app settings. All resources are kept in a sorted cache, and the provider's loading, loaded and
 * available events clear it. Those provider events also mirror resources into billing products and
 * Bible extensions, and broadcast player events to listeners. initialize registers the billing and
 * lifecycle listeners and postInitialize loads the provider; shutdown removes both listeners and
 * shuts the provider down. Most provider calls are gated on providerReady, which getProvider sets
 * only after creating and configuring a provider.
 */
package com.jalrafen.audiobible.data.resources;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.jalrafen.audiobible.activity.ResourceListActivity;
import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bibleextensions.BibleExtension;
import com.jalrafen.audiobible.data.bibleextensions.BibleExtensionManager;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.manager.IManager;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.EventNotifier;
import com.jalrafen.audiobible.util.EventSync;
import com.jalrafen.billing.Product;
import com.jalrafen.fscommon.AppContent.AppContentItem;
import com.jalrafen.resourcelib.ExternalResource;
import com.jalrafen.resourcelib.ExternalResourceProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import unnamed.DeviceFlowConfigCallback;
import unnamed.PlayerEvent;

public class ResourceManager extends ManagerHelper<ResourceManager.ResourceManagerEventSync, ResourceManagerNotifier>
		implements IManager {

	/**
	 * Sorts in place by the natural ordering of ExternalResource; null and empty arrays are left
	 * as they are.
	 */
	public static void sortResources(ExternalResource[] resources)
	{
		if (resources != null && resources.length > 0)
			Arrays.sort(resources);
	}

	public abstract static class ResourceManagerEventSync extends EventSync
	{
		/**
		 * The default is a no-op, so listeners override only the events they need.
		 */
		public void onResourcesChanged() {}
	}
	
	/**
	 * Null means the cache must be rebuilt; provider events clear it while holding the manager's
	 * lock.
	 */
	public ExternalResource[] resourceCache;
	
	/**
	 * The cached array itself is returned, so all callers share one array. Before the provider is
	 * ready, a fresh empty array is returned and nothing is cached, so a later call tries again.
	 */
	public ExternalResource[] getResources()
	{
		synchronized (this)
		{
			ExternalResource[] resources = resourceCache;
			if (resources == null)
			{
				if (!providerReady || getProvider() == null)
					return new ExternalResource[0];

				resources = getProvider().getAllResources();
				sortResources(resources);
				resourceCache = resources;
			}
			return resources;
		}
	}

	/**
	 * Goes straight to the provider, bypassing both the cache and the readiness flag.
	 */
	public ExternalResource getResourceById(String resourceId) {
		return getProvider().getResourceFromId(resourceId);
	}
	
	/**
	 * Created once by getProvider. providerReady turns true only after creation, event wiring and
	 * the unpublished-content setting have all succeeded.
	 */
	public ExternalResourceProvider provider;
	public boolean providerReady;
	/**
	 * Set by initialize; getResourcesForPosition and its list variant return empty results until
	 * it is true.
	 */
	public boolean initialized;
	
	public static ResourceManager getInstance()
	{
		return Managers.get(ResourceManager.class);
	}

	public static ResourceManager manager()
	{
		return getInstance();
	}

	/**
	 * Registers the billing and lifecycle listeners that shutdown removes.
	 */
	public void initialize()
	{
		// The guard stops repeated calls from registering the same listeners twice.
		if (!initialized)
		{
			BillingManager.getInstance().addSync(billingEvents);
			BibleApplication.addEventSync(appLifecycleEvents);
			initialized = true;
		}
	}

	public boolean isProviderReady()
	{
		return providerReady;
	}

	public ExternalResourceProvider getResourceLibrary()
	{
		return getProvider();
	}

	public int getResourceCountPosition(BiblePosition biblePosition)
	{
		// Counts only the ids the provider can resolve.
		return getResourcesForPosition(biblePosition).length;
	}

	public void handlePromoCodeEntry(String promoCode, Context context)
	{
		// Ignored until the provider is ready.
		if (providerReady)
			getProvider().handlePromoCodeEntry(promoCode, context);
	}

	@Override
	public ResourceManagerNotifier createNotifier()
	{
		return new ResourceManagerNotifier();
	}

	@Override
	public void doUpdate() {}

	/**
	 * An empty class setting returns null without caching, so each call re-reads the setting. If
	 * createProvider succeeds but a later step throws, provider stays set while providerReady
	 * stays false, and later calls return that provider at once.
	 */
	public ExternalResourceProvider getProvider()
	{
		if (provider != null)
			return provider;
		
		try
		{
			String providerClass = AppSettings.Companion.getString("externalResourceProviderClass");
			if (TextUtils.isEmpty(providerClass))
				return provider;

			provider = ExternalResourceProvider.createProvider(providerClass);
			provider.setEventSync(new ProviderEvents());
			// The show_unpublished ownership is set here and set again whenever billingEvents
			// reports a purchase or cancellation.
			provider.setShowUnpublishedContent(BillingManager.getInstance().isOwned("show_unpublished"));

			providerReady = true;
		}
		catch (Exception e)
		{
			getLogger().error("getResourceProvider():", e);
		}
		
		return provider;
	}

	@Override
	public void postInitialize()
	{
        // Loading starts only for a provider that was created and configured successfully.
        if (getProvider() != null && providerReady)
            getProvider().load();
	}

	@Override
	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * Takes resource ids for the position from BibleExtensionManager, drops ids the provider does
	 * not know, then sorts. For ids [a, b, c] with b unknown, the result holds the sorted
	 * resources for a and c.
	 */
	public ExternalResource[] getResourcesForPosition(BiblePosition biblePosition) {
        if (biblePosition == null || !initialized || !providerReady)
			return new ExternalResource[0];

		String[] ids = BibleExtensionManager.getInstance().getResourceItemIds(biblePosition);
		
		ArrayList<ExternalResource> resources = new ArrayList<>();
		for (String id : ids)
		{
			ExternalResource resource = getProvider().getResourceFromId(id);
			if (resource != null)
				resources.add(resource);
		}
		
		ExternalResource[] found = resources.toArray(new ExternalResource[0]);
		sortResources(found);
		
		return found;
	}

    /**
     * Same lookup as getResourcesForPosition, but the result is returned as a list sorted with
     * Collections.sort.
     */
    public ArrayList<ExternalResource> getSortedResourcesForPosition(BiblePosition biblePosition) {
        if (biblePosition == null || !initialized || !providerReady)
            return new ArrayList<>();

        String[] ids = BibleExtensionManager.getInstance().getResourceItemIds(biblePosition);

        ArrayList<ExternalResource> resources = new ArrayList<>();
        for (String id : ids)
        {
            ExternalResource resource = getProvider().getResourceFromId(id);
            if (resource != null)
                resources.add(resource);
        }

        Collections.sort(resources);

        return resources;
    }
	
    public void downloadResource(Product product, ExternalResource resource,
    		CallbackUIWithResult callback)
    {
        // The download link's content type serves as the app content id, so an empty one is
        // rejected with -2 before any task runs.
        if (resource.downloadLink == null || resource.downloadLink.getContentType().isEmpty())
        {
            handleCallbackError(callback, -2, "Missing resource link.");
            return;
        }

        String appContentId = resource.downloadLink.getContentType();

        // The download runs as a background task through ManagerHelper.runTask, with this manager,
        // product, resource and callback passed along.
        ManagerHelper.runTask(new DeviceFlowConfigCallback(this, product, resource, appContentId, callback, (byte) 3), false);
    }

	/**
	 * Bridges provider callbacks into billing, Bible extensions, login and this manager's
	 * notifier.
	 */
	public class ProviderEvents extends ExternalResourceProvider.ExternalResourceProviderEvents
    {
		@Override
		public boolean onDiscontinuedResource(ExternalResource resource)
		{
			BillingManager bm = BillingManager.getInstance();
            Product product = bm.findProductForResource(resource);
            if (product == null)
            {
               product = new Product();
               product.sku = resource.name;
               product.title = resource.version;
               product.description = resource.displayDate;
               product.signature = resource.author;
               product.developerPayload = resource.fileName;
               product.introductory = true;

               bm.loadProductInfo(product);
            }

			return product.refundable;
		}

		@Override
		public void onDisplayRequestedResources(Context context, String query, String title, 
				String message, boolean hidePrices)
		{
			// Opens ResourceListActivity filtered by the provider's query, using filter type
			// "other".
			Intent intent = new Intent(context, ResourceListActivity.class);

			intent.putExtra("title", title);
			intent.putExtra("message", message);
			intent.putExtra("hidePricesAndRegisterSelection", hidePrices);
			
			intent.putExtra("resourceFilterType", "other");
			intent.putExtra("resourceFilter", query);

			context.startActivity(intent);
		}

        @Override
        public void onProductRegistered(String id, String provider, String sku, boolean purchaseRequired) {
            BillingManager billManager = BillingManager.getInstance();
            Product product = billManager.getProduct(sku);
            if (product == null)
                product = new Product();

            product.sku  = id;
            product.title = provider;
            product.description = sku;
            product.introductory = true;
            product.freeTrial = purchaseRequired;
            billManager.indexProduct(product);
        }

        @Override
		public void onContentLoaded(ExternalResourceProvider provider)
		{
            getLogger().info("content loaded for " + provider.getName());
            synchronized (ResourceManager.this)
            {
                resourceCache = null;
            }

            BillingManager bm = BillingManager.getInstance();
            bm.refreshPrices(false);

			PlayerEvent event = new PlayerEvent((byte) 23);
			ResourceManagerNotifier notifier = getNotifier();
			notifier.notifyEvent(event);
		}

		@Override
		public void onDeleteSourceRecords(String sourceId, boolean forever)
		{
			BibleExtensionManager bem = BibleExtensionManager.getInstance();
			bem.removeExtensionPackage(sourceId, forever);
		}

		@Override
		public void onError(String errorMsg) {
            getLogger().warn("Resource provider error: " + errorMsg);
		}

		@Override
		public void onInitialized(ExternalResourceProvider provider) {
            getLogger().info(provider.getName() + " initialized.");
		}

		@Override
		public void onItemPurchased(String packageName, String resourceName)
		{
			BillingManager bm = BillingManager.getInstance();
			bm.recordPurchase(packageName, resourceName, "");
		}

		@Override
		public void onLoadingContent(ExternalResourceProvider provider)
		{
			getLogger().info("loading content for " + provider.getName());
			synchronized (ResourceManager.this)
			{
				resourceCache = null;
			}

			ResourceManagerNotifier notifier = getNotifier();
			PlayerEvent event = new PlayerEvent((byte) 24);
			notifier.notifyEvent(event);
		}

		@Override
		public void onAppContentItem(ExternalResourceProvider provider, AppContentItem item)
		{
			LoginManager loginManager = LoginManager.getInstance();
			// The value returned by the login manager's download is passed straight back to the
			// provider.
			String success = loginManager.downloadAppContent(item, null);
			provider.appContentDownloaded(item, success);
		}

		@Override
		public void onAppContentList(String key, ExternalResourceProvider provider)
		{
			LoginManager loginManager = Managers.get(LoginManager.class);
			// Errors are dropped, so the provider is called back only when the list arrives.
			loginManager.requestServiceWithId(key, new CallbackWithResult<List<AppContentItem>>() {

				@Override
				public void onError(int code, String errorMsg)
				{
				}

				@Override
				public void onSuccess(List<AppContentItem> result)
				{
					provider.availableAppContentItems(result);
				}});
		}

		/**
		 * Product fields are refreshed on every call, but the product is indexed only when newly
		 * created. doUpdate also controls cache invalidation and extension registration.
		 */
		@Override
		public void onResourceAvailable(ExternalResource resource, boolean doUpdate)
		{
            if (doUpdate)
            {
                synchronized (ResourceManager.this)
                {
                    resourceCache = null;
                }
            }

            BillingManager bm = BillingManager.getInstance();

            Product product = bm.findProductForResource(resource);
			boolean newProduct = false;
            if (product == null)
            {
            	product = new Product();
				newProduct = true;
            }

            // Copies resource fields onto the product field by field, as listed.
            product.purchased = resource.unpublished;
            product.sku = resource.name;
            product.title = resource.version;
            product.description = resource.displayDate;
			product.signature = resource.author;
			product.developerPayload = resource.fileName;
			product.introductory = true;
			product.consumable = resource.available;
            product.trialDays = resource.sizeBytes;
	        product.cooldownHours = resource.expandedSizeBytes;
			product.productIds = resource.linkedResources;

			if (newProduct)
				bm.indexProduct(product);

			// register the resource as a bible extension when it has bible locations
			if (doUpdate)
			{
				BibleExtensionManager bm2 = BibleExtensionManager.getInstance();

				// Registration needs a ready extension manager and a non-empty sizeDescription,
				// which becomes the extension's Bible locations.
				if (bm2.ready && resource.sizeDescription != null && !resource.sizeDescription.isEmpty())
				{
					BibleExtension extension = new BibleExtension();

					extension.type = resource.type;
					extension.subType = "ExternalResource";
					extension.mediaType = resource.downloadLink.label;
					extension.language = resource.bannerUrl;

					extension.title = resource.name;
					extension.description = resource.version;
					extension.author = resource.language;
					extension.copyright = resource.description;
					extension.date = resource.imageUrl;

					// The preview and thumbnail links are optional; when either is absent, its
					// extension fields are left unset.
					if (resource.previewLink != null)
						extension.imageUrl = resource.previewLink.path.trim();
					extension.contentLink = resource.downloadLink.path.trim();

					extension.bibleLocations = resource.sizeDescription;

					extension.extensionSource = resource.id;
					extension.sku = resource.fileName;
					extension.itemId = resource.displayDate;
					extension.extensionSourceId = resource.copyright;

					if (resource.thumbnailLink != null)
					{
						extension.contextOne = resource.thumbnailLink.path.trim();
						extension.contextTwo = resource.thumbnailLink.label;
					}

					// Categories are joined with a trailing separator, e.g. [Study, Notes] becomes
					// "Study;Notes;".
					ArrayList<String> cats = resource.categories;
					StringBuilder tags = new StringBuilder();
					for (String cat : cats)
					{
						tags.append(cat);
						tags.append(";");
					}

					extension.tags = tags.toString();

					bm2.getDatabase().addExtension(extension);
				}
			}
		}
	}

    /**
     * A purchase or cancellation is forwarded to the provider, and show_unpublished is re-read so
     * the provider's visibility follows the current ownership.
     */
    public final BillingManager.BillingManagerEventSync billingEvents = new BillingManager.BillingManagerEventSync()
    {
        @Override
        public void onProductPurchased(Product product, String purchaseToken)
        {
			if (providerReady)
			{
				getProvider().itemPurchased(product, purchaseToken);
				boolean showUnpublished = BillingManager.getInstance().isOwned("show_unpublished");
				provider.setShowUnpublishedContent(showUnpublished);
			}
        }

		@Override
		public void onPurchaseCanceled(Product product, String purchaseToken)
		{
			if (providerReady)
			{
				// The cancellation path makes the same itemPurchased call as a completed purchase.
				getProvider().itemPurchased(product, purchaseToken);
				boolean showUnpublished = BillingManager.getInstance().isOwned("show_unpublished");
				provider.setShowUnpublishedContent(showUnpublished);
			}
		}
    };

	/**
	 * Foreground and background changes reach the provider only once it is ready.
	 */
	public final BibleApplication.BibleApplicationEventSync appLifecycleEvents = new BibleApplication.BibleApplicationEventSync()
	{
		@Override
		public void onApplicationEnteredForeground()
		{
			if (providerReady)
				getProvider().applicationEnteredForeground();
		}

		@Override
		public void onApplicationEnteredBackground()
		{
			if (providerReady)
				getProvider().applicationEnteredBackground();
		}
	};


    @Override
    public void shutdown()
	{
        BillingManager bm = BillingManager.getInstance();
        bm.removeSync(billingEvents);
        BibleApplication.removeEventSync(appLifecycleEvents);
		if (providerReady)
			getProvider().shutdown();
    }

}
