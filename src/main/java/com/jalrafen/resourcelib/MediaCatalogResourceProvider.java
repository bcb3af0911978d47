package com.jalrafen.resourcelib;

import android.content.Context;

import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.billing.Product;

import org.dortefen.lcmbible.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's concrete resource provider (named by the setting "externalResourceProviderClass"): the
 * media catalog of the resource catalogue host (setting "resourceCatalogUrl", default the
 * resource_catalog_url string) under the api id of the setting "resource_catalog_api_id". The
 * catalog files are kept in the app's files folder, under "resources".
 */
public class MediaCatalogResourceProvider extends MediaResourceProvider {

	/**
	 * createProvider calls this right after the no-argument constructor, and no caller passes a
	 * context later, so the provider sets itself up here on the application's context.
	 */
	@Override
	public void registerAppContent() {
		Context context = BibleApplication.getContext();
		initialize(context, new File(context.getFilesDir(), "resources").getAbsolutePath(), false);
	}

	/**
	 * The options are the storage folder: it holds the two catalog files and the media folder.
	 */
	@Override
	public void _initialize(String storageLocation) {
		File root = new File(storageLocation);
		File media = new File(root, "media");
		media.mkdirs();
		setStorageRoot(root.getAbsolutePath());
		setMediaFolder(media.getAbsolutePath());
		setMediaCatalogItemsFile(new File(root, "catalogitems.json").getAbsolutePath());
		setMediaCatalogCategoriesFile(new File(root, "categories.json").getAbsolutePath());
		_bAddFreeContentCateogry = true;

		notifyProviderInitialized();
	}

	@Override
	public void _load() {
		getLogger().info("media catalog holds " + getResourceCount() + " resources");
	}

	/**
	 * The details screen reads these: an item with a paid (buy or rent) option is purchasable, and
	 * its release date is the publish date.
	 */
	@Override
	public void _addExtraResourceInfo(ExternalResource resource, JSONObject obj_value) {
		JSONArray options = obj_value.optJSONArray("PurchaseOptions");
		for (int i = 0; options != null && i < options.length(); i++) {
			JSONObject option = options.optJSONObject(i);
			if (option != null && !option.optString("PurchaseType").equalsIgnoreCase("free"))
				resource.purchasable = true;
		}
		resource.publishDate = obj_value.optString("ReleaseDate");
	}

	/**
	 * The catalog's links are files on the catalogue host, fetched as they are (the details screen
	 * offers the download only for an owned or free item).
	 */
	@Override
	public BufferedInputStream getResourceContentStream(String match, ExternalResource resource,
			Product resourceProduct, JSONObject resourceCredentials) throws ResourceProviderException {
		HttpURLConnection connection = null;
		try {
			connection = NetworkUtils.openConnection(match, getUserAgent());
			if (connection.getResponseCode() != 200) {
				String message = connection.getResponseMessage();
				connection.disconnect();
				throw new ResourceProviderException(message, null);
			}
			return new BufferedInputStream(connection.getInputStream());
		} catch (IOException e) {
			if (connection != null)
				connection.disconnect();
			throw new ResourceProviderException(e.getMessage(), e);
		}
	}

	@Override
	public String getMediaWebservice() {
		String host = AppSettings.Companion.getString("resourceCatalogUrl");
		if (host.isEmpty())
			host = getContext().getString(R.string.resource_catalog_url);
		return host.endsWith("/") ? host.substring(0, host.length() - 1) : host;
	}

	@Override
	public String getMediaWebserviceApiID() {
		return AppSettings.Companion.getString("resource_catalog_api_id");
	}

	@Override
	public String getName() {
		return "Media catalog";
	}

	@Override
	public String getUserAgent() {
		return "AudioBible/" + AppSettings.Companion.getCurrentVersion();
	}

	@Override
	public ExternalResource createResource(String id, ExternalResourceProvider provider) {
		return new ExternalResource(id);
	}

	/**
	 * The catalog loader creates each resource under the catalog's name, then maps it under its own
	 * id (the lowercased SKU): that id becomes the resource's id, which the store screens pass on to
	 * find it again.
	 */
	@Override
	public void mapResourceToId(ExternalResource resource, String id) {
		resource.id = id;
		super.mapResourceToId(resource, id);
	}

	/**
	 * The filter lists resource ids (lowercased SKUs), separated by ";" or ",".
	 */
	@Override
	public ExternalResource[] getResourcesForFilter(String filter) {
		List<ExternalResource> found = new ArrayList<>();
		if (filter != null) {
			for (String id : filter.split("[;,]")) {
				ExternalResource resource = getResourceFromId(id.trim().toLowerCase());
				if (resource != null && !found.contains(resource))
					found.add(resource);
			}
		}
		return found.toArray(new ExternalResource[0]);
	}
}
