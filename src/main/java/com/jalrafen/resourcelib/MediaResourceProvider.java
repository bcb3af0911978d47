/*
 * Keeps a provider's media catalog in step with a web service and turns the catalog JSON into
 * ExternalResource entries, categories and SKU mappings. load starts a single background thread.
 * loadInBackground first parses any local items file, then asks the service for the catalog's last
 * update time. When the server's timestamp is newer it downloads the paged categories and items
 * into local files and parses them again, and it finally calls the subclass's _load. The catalog
 * file paths and storage root must be set before load runs; the last parsed timestamp and the
 * running thread are the state shared between calls.
 */
package com.jalrafen.resourcelib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;

import com.jalrafen.billing.Product;
import com.jalrafen.fscommon.AppContent.AppContentItem;
import com.jalrafen.resourcelib.ExternalResource.ContentLink;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.dortefen.lcmbible.R;

import unnamed.AllExtensionsLoadTask;

public abstract class MediaResourceProvider extends ExternalResourceProvider {
	private String _storageLocation;
	private String _mediaFolder;
	
	private String _catalogItemsFilename;
	private String _catalogCategoriesFilename;

	/**
	 * Non-null while a load is running. load uses it to avoid starting a second thread, and
	 * loadInBackground sets it back to null when it finishes, even after an error.
	 */
	private Thread _loadThread;
	
	/**
	 * Holds the timestamp from the last parsed items file. It stays empty until a file with
	 * catalog.timestamp is read, so any non-empty server timestamp compares as newer.
	 */
	private String _catalogTimestamp = "";

	/**
	 * Subclass hook, called on the load thread after the local catalog has been read and the
	 * update check has run.
	 */
	public abstract void _load();
	/**
	 * Base URL for every catalog request, for example <base>/lastcatalogupdatetime/<api id> and
	 * <base>/catalogitems/<api id>?max=100&offset=...
	 */
	public abstract String getMediaWebservice();
	public abstract String getMediaWebserviceApiID();
	
	/**
	 * Parses the categories file and then the items file into resources. Items of unknown type are
	 * dropped, and unpublished items are dropped unless they are shown or the discontinued
	 * callback keeps them. A parse error partway through stops the remaining items and reports an
	 * error instead of calling notifyProviderLoadedContent.
	 */
	private void _loadCatalog(boolean isExtraProcessingOnly)
	{
		File catalogFile = new File(getMediaCatalogItemsFile());

		// A first load (false) only runs while no resources exist yet; a refresh (true) always
		// rebuilds. If the file exists but resources are already loaded and this is not a refresh,
		// nothing happens and no callback fires.
		if ((isExtraProcessingOnly || getResourceCount() == 0) && catalogFile.exists())
		{			
			String str_array_data;
			JSONObject obj_json;
			JSONArray values = null;
			
			notifyProviderLoadingContent();

			// Called before parsing, so a refresh rebuilds the resource list from the file rather
			// than adding to the previous one.
			resetResources();
			
			try
			{			
				loadCategories();
				
				// Get the catalog JSON array data and create array of catalog items
				str_array_data = FileUtils.readTextFile(getMediaCatalogItemsFile());

				obj_json = new JSONObject(str_array_data);

				// optJSONArray returns null when "values" is missing, so a file without it loads
				// categories and no items, yet still reports loaded content.
				values = obj_json.optJSONArray("values");
				
				String catalogUuid = null;
				if (obj_json.has("catalog")) {
					JSONObject catalogObj = obj_json.getJSONObject("catalog");
					
					if (catalogObj.has("uuid")) {
						catalogUuid = catalogObj.getString("uuid");
					}
					if (catalogObj.has("timestamp")) {
						_catalogTimestamp = catalogObj.getString("timestamp");
					}
				}

				getLogger().info("\n**************\nMedia catalog loading: " + getMediaCatalogItemsFile()
					+ "\nTimestamp: " + _catalogTimestamp + "\n**************");
				
				if (values != null)
				{
					for (int i = 0; i < values.length(); i++)
					{
						JSONObject obj_value = values.getJSONObject(i);

						String sku, uniqueId;
						ExternalResource resource = createResource(this.getName(), this);
						
						resource.basePath = getMediaFolder();
						resource.copyright = catalogUuid;
						resource.name = obj_value.optString("Title");
						// The lowercased SKU is the item's unique id. It is stored in displayDate
						// and is later the key for mapResourceToId, so "ABC1" and "abc1" map to
						// the same entry.
						sku = obj_value.optString("SKU").toLowerCase(Locale.getDefault());
						obj_value.optInt("Id");
						uniqueId = sku;
						resource.displayDate = uniqueId;
						resource.version = obj_value.optString("Description");
						resource.description = obj_value.optString("Copyright");
						resource.imageUrl = obj_value.optString("ReleaseDate");
						resource.bannerUrl = obj_value.optString("Language");
						_addExtraResourceInfo(resource, obj_value);
						
						if (obj_value.has("PurchaseOptions")) {
							// Each option overwrites the fields set below, so with several options
							// the last one decides the free/paid flags. The last option that
							// carries a MediaItem supplies downloadLink.
							JSONArray purchaseOptions = obj_value.getJSONArray("PurchaseOptions");
							if (purchaseOptions.length() > 0) {
								for (int j = 0; j < purchaseOptions.length(); j++) {
									JSONObject purchaseOption = purchaseOptions.getJSONObject(j);
	
									resource.unpublished = purchaseOption.getString("PurchaseType").equalsIgnoreCase("free");
									// unpublished is true exactly when the last option is free,
									// which is what later puts the item in the free category.
									resource.discontinued = !resource.unpublished;
									// A rental option marks the item available and stores its
									// product SKU in author. Any other option stores its SKU in
									// fileName. Both keys are registered with mapResourceToSku
									// after the item is added.
									boolean isRentOrSubscribe = purchaseOption.getString("PurchaseType").equalsIgnoreCase("rent");
									String productId = purchaseOption.getString("SKU").toLowerCase(Locale.getDefault());
									
									if (isRentOrSubscribe) {
										getLogger().info("Item for rent: " + resource.name);
										resource.available = true;
										
										// Defaults apply when the option omits the fields: 30 for
										// RentalPeriod and 48 for RentalWatchPeriod.
										resource.sizeBytes = purchaseOption.optInt("RentalPeriod", 30);
										resource.expandedSizeBytes = purchaseOption.optInt("RentalWatchPeriod", 48);
										resource.author = productId;
									} else {
										resource.fileName = productId;
									}
									
									if (purchaseOption.has("MediaItem")) {
										JSONObject mediaItem = purchaseOption.getJSONObject("MediaItem");
										
										ContentLink downloadLink = resource.createContentLink();
										downloadLink.path = mediaItem.optString("DownloadLink");
										downloadLink.contentType = mediaItem.optString("StreamLink");
										String format = mediaItem.optString("Format");
										// Format is preferred as the link label; the MediaItem's
										// Type is the fallback when Format is empty. The label
										// later decides whether the item counts as Video, Audio or
										// eBook.
										if (!TextUtils.isEmpty(format)) {
											downloadLink.label = format;
										} else {
											downloadLink.label = mediaItem.optString("Type");
										}
										downloadLink.kind = mediaItem.optInt("Size");
										
										String length = mediaItem.optString("Length").trim();
										downloadLink.checksum = length;
										
										resource.downloadLink = downloadLink;
									}
								}
							}
						}
						
						if (obj_value.has("MediaPreviews")) {
							JSONArray previews = obj_value.getJSONArray("MediaPreviews");
							if (previews.length() > 0) {
								// If several entries are named "Preview", the last one becomes
								// thumbnailLink.
								for (int j = 0; j < previews.length(); j++) {
									JSONObject preview = previews.getJSONObject(j);
									
									// only the "Preview" entry is used
									if (preview.getString("Name").equalsIgnoreCase("Preview")) {
										ContentLink previewLink = resource.createContentLink();
										previewLink.path = preview.optString("DownloadLink");
										previewLink.contentType = preview.optString("StreamLink");
										previewLink.label = preview.optString("Format");
										previewLink.kind = preview.optInt("Size");

										String length = preview.optString("Length");
										previewLink.checksum = length;
										resource.thumbnailLink = previewLink;
									}
								}
							}
						}
						
						// The SKUs of sub-items are lowercased the same way as the item's own SKU
						// so that linked identifiers match the ids used in mapResourceToId.
						if (obj_value.has("Subitems")) {
							JSONArray subItems = obj_value.getJSONArray("Subitems");
							List<String> linkedIdentifers = new ArrayList<String>();
							for (int j = 0; j < subItems.length(); j++) {
								JSONObject subItem = subItems.getJSONObject(j);
								if (subItem.has("SKU")) {
									String productName = subItem.getString("SKU").toLowerCase();
									linkedIdentifers.add(productName);
								}
							}
							resource.addLinkedResources(linkedIdentifers);
						}

						// "series" wins regardless of media; otherwise the type comes from the
						// download label. Items with no download link, or with a label not listed
						// here, keep their existing type.
						if (obj_value.has("Type")) {
							if (obj_value.getString("Type").equalsIgnoreCase("series")) {
								resource.type = "Series";
							} else {
								ContentLink download = resource.downloadLink;
								if (download != null) {
									if (download.label.equalsIgnoreCase("video/mpeg")
											|| download.label.equalsIgnoreCase("video")) {
										resource.type = "Video";
									} else if (download.label.equalsIgnoreCase("audio/mpeg")
											|| download.label.equalsIgnoreCase("audio")) {
										resource.type = "Audio";
									} else if (download.label.equalsIgnoreCase("application/epub+zip")
											|| download.label.equalsIgnoreCase("application/x-mobipocket-ebook")) {
										resource.type = "eBook";
										
										String downloadLink = download.getPath();
										
										// On Amazon devices the eBook link is switched to the
										// mobipocket format. For example, ".../book.epub" becomes
										// ".../book.prc". String.replace changes every ".epub" in
										// the path.
										if (Build.MANUFACTURER.equalsIgnoreCase("Amazon")) {
											download.label = "application/x-mobipocket-ebook";
											download.path = downloadLink.replace(".epub", ".prc");
										}
									}
								}
							}
						}
						
						// Items whose type is still "unknown" at this point are skipped entirely.
						// They are not added, mapped or announced.
						if (resource.type.equalsIgnoreCase("unknown")) {
							getLogger().info("Unknown resource: " + resource.name);
							continue;
						}
						
						obj_value.optString("LargeBannerUrl");
						
						obj_value.optString("SmallBannerUrl");
						
						String licenseUrl = null;
						// The large banner is preferred; the small banner is used only when the
						// large key is absent.
						if (obj_value.has("LargeBannerUrl")) {
							licenseUrl = obj_value.getString("LargeBannerUrl");
						} else if (obj_value.has("SmallBannerUrl")) {
							licenseUrl = obj_value.getString("SmallBannerUrl");
						}
						
						if (licenseUrl != null) {
							ContentLink licenseLink = resource.createContentLink();
							licenseLink.path = licenseUrl;
							resource.licenseLink = licenseLink;
						}

						if (obj_value.has("LargeCoverArtUrl")) {
							ContentLink coverArt = resource.createContentLink();
							coverArt.path = obj_value.getString("LargeCoverArtUrl");
							resource.previewLink = coverArt;
						}
						resource.sku = obj_value.optString("LargeCoverArtUrl");
						resource.title = obj_value.optString("SmallCoverArtUrl");
						resource.language = obj_value.optString("Actors");
						
						List<String> catalogCategories = new ArrayList<>();
						// The free category is added only for items whose last purchase option was
						// free, and only when the provider enables that category. loadCategories
						// creates the matching Category.
						if (resource.unpublished && addFreeContentCategory()) {
							catalogCategories.add(getContext().getString(R.string.free_content_category_string));
							mapResourceToCategory(resource, getContext().getString(R.string.free_content_category_string));
						}
						if (obj_value.has("Categories")) {
							JSONArray obj_categories = obj_value.getJSONArray("Categories");
							for (int ih = 0; ih < obj_categories.length(); ih++) {
								String categoryName = obj_categories.getString(ih);
								if (categoryName != null && categoryName.length() > 0) {
									catalogCategories.add(categoryName);
									mapResourceToCategory(resource, categoryName);
								}
							}
						}

						if (catalogCategories.size() > 0) {
							resource.categories.addAll(catalogCategories);
						}
						
						// optBoolean returns false when "Published" is missing, so such items are
						// treated as unpublished. When shown, they get a " *" suffix on the name;
						// otherwise notifyProviderDiscontinuedResource returning false drops them.
						if (!obj_value.optBoolean("Published")) {
							if (isShowUnpublishedContent()) {
								resource.name = resource.name + " *";
							} else {
								if (!notifyProviderDiscontinuedResource(resource)) {
									continue;
								}
							}
						}
						resource.sizeDescription = obj_value.optString("BibleLinks");

						// The item is added and mapped by id and SKUs before the availability
						// callback, so a listener can already look it up.
						addResource(resource);
						mapResourceToId(resource, resource.displayDate);
						
						String rentOrSubKey = resource.author;
						if (rentOrSubKey != null)
							mapResourceToSku(resource, rentOrSubKey);
						String purchaseKey = resource.fileName;
						if (purchaseKey != null)
							mapResourceToSku(resource, purchaseKey);

						notifyProviderResourceAvailable(resource, isExtraProcessingOnly);
					}
				}

				notifyProviderLoadedContent();

				getLogger().info("*** Media catalog loaded ***");
			}
			catch (IOException e)
			{
				notifyProviderError("Unable to process catalog: " + e.getMessage());
				getLogger().error("Unable to process catalog", e);
			} catch (Exception e) {
				notifyProviderError("Unable to process catalog: " + e.getMessage());
				getLogger().error("Error processing Acme catalog", e);
			}
		}
		else
		{
			// Only a missing file is reported. An existing file that was skipped because resources
			// are already loaded produces no error.
			if (!catalogFile.exists()) {
				notifyProviderError("catalog not found.");
			}
		}
	}
	
	public void _addExtraResourceInfo(ExternalResource resource, JSONObject obj_value) {
	};

	@Override
	public <T extends AppContentItem> void appContentDownloaded(T content, String contentFileName) {
	}
	
	@Override
	public void applicationEnteredForeground() {
		// Let's check for any change in content upon entry to the application		
		load();
	}

	@Override
	public void applicationEnteredBackground() {
	}
	
	@Override
	public <T extends AppContentItem> void availableAppContentItems(List<T> contentItems) {
	}
	
	@Override
	public BufferedInputStream getResourceContentStream(String match, ExternalResource resource,
			Product resourceProduct, JSONObject resourceCredentials)
			throws ResourceProviderException {
		// This provider never supplies a content stream; callers receive null.
		return null;
	}

	@Override
	public void itemPurchased(Product product, String status)
	{
		if (product != null) {
			getLogger().info("Item purchased: " + status);
		}
	}

	@Override
	public void load(){
		getLogger().info("loading");
		// The check-then-start is not synchronized, so it relies on load being called from one
		// thread at a time.
		if (_loadThread == null)
		{
			_loadThread = new Thread(new AllExtensionsLoadTask(this, (byte) 25), "load thread");
			_loadThread.start();
		}
	}
	
	/**
	 * Runs the whole background load on the caller's thread; it does not start a thread itself.
	 */
	public static void runLoadTask(MediaResourceProvider provider) {
		provider.loadInBackground();
	}
	
	private void loadInBackground()
	{
		// On televisions the load thread gets THREAD_PRIORITY_BACKGROUND; other devices get
		// THREAD_PRIORITY_LOWEST.
		if (DeviceUtils.isTelevision(getContext()))
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		else
			Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);

		try
		{
			boolean _loaded_media_catalog_file = false;

			// Loading the local file first lets resources appear before any network call and sets
			// _catalogTimestamp for the update check.
			if ((new File(getMediaCatalogItemsFile())).exists())
			{ // load the local media catalog file first
				_loadCatalog(false);
				_loaded_media_catalog_file = true;
			}
			
			// A download is forced only when no local file existed. With no local file the
			// timestamp is still empty, so a reachable server normally reports an update anyway.
			updateCatalog(!_loaded_media_catalog_file);

			_load();
		}
		catch (Exception e)
		{
			getLogger().error("loading error", e);
		}
		_loadThread = null;
	}

	/**
	 * Each category entry becomes a Category with its name, ImageUrl as the large banner,
	 * BannerUrl as the small one, and, for alias entries, the SKU from aliasFor. A missing
	 * aliasFor on an alias entry throws JSONException, which aborts _loadCatalog.
	 */
	private void loadCategories() throws IOException, JSONException {
		String str_array_data = FileUtils.readTextFile(getMediaCatalogCategoriesFile());

		JSONObject obj_json = new JSONObject(str_array_data);

		JSONArray values = obj_json.optJSONArray("values");
		
		if (values != null)
		{
			for (int i = 0; i < values.length(); i++) {
				JSONObject categoryInfo = values.getJSONObject(i);
				String category = categoryInfo.optString("Name");
				String smallBanner = categoryInfo.optString("BannerUrl");
				String largeBanner = categoryInfo.optString("ImageUrl");
				String categoryAlias = null;
				
				if (categoryInfo.optBoolean("isAlias", false)) {
					JSONObject aliasInfo = categoryInfo.getJSONObject("aliasFor");
					categoryAlias = aliasInfo.optString("SKU");
				}

				Category newCat = new Category(category, largeBanner, smallBanner, categoryAlias);
				addCategory(newCat);
			}

			// The free category is appended only when the file has a "values" array. Otherwise no
			// categories are added at all.
			if (addFreeContentCategory()) {
				Category freeCategory = new Category(getContext().getString(R.string.free_content_category_string), null, null, null);
				addCategory(freeCategory);
			}
		}
	}

	/**
	 * Checks the catalog on the media server to see if it is newer than the local catalog.
	 * If local catalog file is not found, or it is newer, we retrieve a new version
	 *
	 * @param forceLoad If true, the catalog is always loaded, even if there is no update
	 */
	private void updateCatalog(final boolean forceLoad) {
		boolean updateAvailable = false;

		Context context = getContext();
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		Network network = cm.getActiveNetwork();
		NetworkCapabilities ncap = network != null ? cm.getNetworkCapabilities(network) : null;
		WifiManager.WifiLock wifiLock = null;

		// A non-reference-counted Wi-Fi lock is held only while the active network uses Wi-Fi. The
		// finally block releases it on every path.
		if (ncap != null && ncap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
			WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			wifiLock = Objects.requireNonNull(wm).createWifiLock(ExternalResourceProvider.class.getName());
			wifiLock.setReferenceCounted(false);
			wifiLock.acquire();
		}

		try {
			HttpURLConnection connection = NetworkUtils.openConnection(getMediaWebservice() + "/lastcatalogupdatetime/" + getMediaWebserviceApiID(), getUserAgent());
			connection.setRequestMethod("GET");
			connection.connect();
			StringBuilder result = new StringBuilder();
			String lastUpdateTime = "";

			try {
				result.append(NetworkUtils.readResponse(connection));

				JSONObject json_result = new JSONObject(result.toString());
				lastUpdateTime = json_result.getString("timestamp");

			} catch (Exception e) {
				getLogger().error("Error checking catalog timestamp", e);
			}

			// The timestamps are compared as plain strings. For example, "" < "x" means update,
			// while equal strings mean no update. This is only correct if the server's format
			// sorts lexically.
			if (_catalogTimestamp.compareTo(lastUpdateTime) < 0) {
				updateAvailable = true;
			}
			getLogger().info("Catalog timestamps : " + (!_catalogTimestamp.isEmpty() ? _catalogTimestamp : "[no local catalog]")
					 + " " + (updateAvailable ? "<" : ">=") + " " + lastUpdateTime + " update "	+ (updateAvailable ? "Available" : "NOT Available"));


			if (updateAvailable) {
				// Categories are downloaded before items. If the items download fails after that,
				// the newer categories file stays on disk, and the exception skips the reparse
				// below.
				updateCatalogCategories();
				updateCatalogResources();
			}

			if (forceLoad || updateAvailable) { // load new catalog data
				_loadCatalog(true);
			}
		} catch (MalformedURLException e) {
			getLogger().error("updateCatalog() bad url", e);
		} catch (IOException e) {
			getLogger().error("updateCatalog() IO error", e);
		} catch (JSONException e) {
			getLogger().error("updateCatalog() JSON error", e);
		} catch (Exception e) {
			getLogger().error("updateCatalog() error", e);
		} finally {
			NetworkUtils.releaseWifiLock(wifiLock);
		}
	}

	private void updateCatalogCategories() throws IOException, JSONException
	{
		updateCatalogValues("categories", getMediaCatalogCategoriesFile());
	}

	private void updateCatalogResources() throws IOException, JSONException
	{
		updateCatalogValues("catalogitems", getMediaCatalogItemsFile());
	}

	/**
	 * Fetches one catalog endpoint in pages of up to 100, merges all pages' "values" into the
	 * first response, and writes the result to outputFile.
	 */
	private void updateCatalogValues(String catalogName, String outputFile) throws IOException, JSONException
	{
		int _total_media_items = 0, _current_media_item = 0;
			String source = isShowUnpublishedContent() ? "showunpublished" : "production";
			JSONObject result = null;
			do
			{
				HttpURLConnection connection = NetworkUtils.openConnection(getMediaWebservice() + "/" + catalogName + "/" + getMediaWebserviceApiID() + "?max=100&offset=" + _current_media_item + "&flags=" + NetworkUtils.urlEncode(source), getUserAgent());
				connection.setRequestMethod("GET");
				connection.connect();
				StringBuilder builder = new StringBuilder();
				builder.append(NetworkUtils.readResponse(connection));

				JSONObject obj_json = new JSONObject(builder.toString());
				if (result == null)
					result = obj_json;
				else
				{
					JSONArray current_array = result.getJSONArray("values");
					JSONArray appended_array = obj_json.getJSONArray("values");
					for (int a = 0; a < appended_array.length(); a++)
						current_array.put(appended_array.getJSONObject(a));
				}
				// Paging stops once the running offset reaches total_count. For example, a total
				// of 250 with pages of 100, 100 and 50 uses offsets 0, 100 and 200; then 250 ≥ 250
				// resets the offset to 0 and ends the loop.
				_total_media_items = obj_json.getJSONObject("range").getInt("total_count");
				_current_media_item += obj_json.getJSONObject("range").getInt("returned_count");
				if (_current_media_item >= _total_media_items)
					_current_media_item = 0;
			} while (_current_media_item != 0);
			
			// First save to a temp file
			File temp_catalog = new File(getStorageRoot(), "tmp_data");
			// The temp file lives in the storage root and is reused by both catalog downloads, so
			// the two calls must not run at the same time.
			temp_catalog.delete();
			String json_data = result.toString();
			// The whole merged JSON is written with the platform's default charset; it is read
			// back later by FileUtils.readTextFile.
			try (BufferedOutputStream stream = new BufferedOutputStream(Files.newOutputStream(temp_catalog.toPath()), 2048))
			{
				final byte[] buffer = json_data.getBytes();
				stream.write(buffer, 0, buffer.length);
			}
			// The old catalog is deleted before the copy, so if the copy fails there is no catalog
			// file until the next successful update.
			new File(outputFile).delete();
			// Then move it into place, overwriting the previous file
			File catalog_output_file = new File(outputFile);
			FileInputStream inStream = null;
			FileOutputStream outStream = null;
			try
			{
				catalog_output_file.delete();
				inStream = new FileInputStream(temp_catalog);
				outStream = new FileOutputStream(catalog_output_file);
				FileChannel inChannel = inStream.getChannel();
				FileChannel outChannel = outStream.getChannel();
				// Copies the temp file into place through file channels. The finally block closes
				// both streams even when the copy throws.
				inChannel.transferTo(0, inChannel.size(), outChannel);
			}
			finally
			{
				if (inStream != null)
					inStream.close();
				if (outStream != null)
					outStream.close();
			}
			
			temp_catalog.delete(); // remove the temp file
	}

	@Override
	public void shutdown()
	{
		getLogger().info("shutting down");
		// Reads the field once into a local variable, so the null check and the interrupt act on
		// the same thread even if loadInBackground clears the field in between.
		Thread loadThread = _loadThread;
		if (loadThread != null) loadThread.interrupt();
	}
	
	/**
	 * These paths are read on the load thread, so they must be set before load is called.
	 */
	public String getMediaCatalogItemsFile() {
		return _catalogItemsFilename;
	}
	
	public void setMediaCatalogItemsFile(String fileName) {
		_catalogItemsFilename = fileName;
	}

	public String getMediaCatalogCategoriesFile() {
		return _catalogCategoriesFilename;
	}
	
	public void setMediaCatalogCategoriesFile(String fileName) {
		_catalogCategoriesFilename = fileName;
	}

	public String getStorageRoot() {
		return _storageLocation;
	}
	
	public void setStorageRoot(String storagePath ) {
		_storageLocation = storagePath;
	}

	public String getMediaFolder() {
		return _mediaFolder;
	}

	public void setMediaFolder(String mediaFolder ) {
		_mediaFolder = mediaFolder;
	}
}
