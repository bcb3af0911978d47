/*
 * Reads a provider's XML catalog file and turns each Resource element into an ExternalResource,
 * then registers it by id and, when it has a Sku, as a purchasable product. load runs the parse on
 * a background thread, and a downloaded catalog update re-runs it with notifications turned on.
 * setupStorage must run first, since it sets the storage, media and catalog paths that parsing and
 * content links rely on. getResourceContentStream builds a GetFile request from the purchase token
 * and the resource's fields, and returns the open HTTP stream.
 */
package com.jalrafen.resourcelib;

import android.content.Context;
import android.os.Build;

import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.billing.Product;
import com.jalrafen.fscommon.AppContent.AppContentItem;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.dortefen.lcmbible.R;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public abstract class StandardResourceProvider extends ExternalResourceProvider {

	/**
	 * Holds the running background load thread, or null when no load is in progress. _load and
	 * applicationEnteredForeground check it to avoid starting overlapping work.
	 */
	private Thread _loadThread;
	private String _storageLocation;
	private String _mediaFolder;
	private String _catalogFilename;
	/**
	 * A single instance that each parse refills in place, so callers of getCatalogInfo see the
	 * latest Version and Id.
	 */
	private final CatalogInfo _catalogInfo = new CatalogInfo();

	public StandardResourceProvider() {
		_catalogInfo.version = "";
		_catalogInfo.id = "";
	}

	public static void runLoad(final StandardResourceProvider provider) {
		provider.loadInBackground();
	}

	private void _load() {
		// Starts at most one load thread at a time. loadInBackground clears the field when it
		// finishes, so a later load can start another.
		if (_loadThread == null) {
			_loadThread = new Thread(new Runnable() { @Override public void run() {
					runLoad(StandardResourceProvider.this);
				}}, "load thread");
			_loadThread.start();
		}
	}

	/**
	 * When notifyNewContent is true, the caller is told to drop records for this catalog id, and
	 * then each resource is reported as new content. On a first load the flag is false. Parser,
	 * SAX or IO failures are printed and end the parse, so resources already added stay in place.
	 */
	private void _loadCatalog(boolean notifyNewContent) {
		final File f = new File(getCatalogFilename());
		if (!f.exists()) return;

		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance(); 
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

			Document doc = dBuilder.parse(f);
			doc.getDocumentElement().normalize();
			Element library = doc.getDocumentElement();

			// Clears the previous resource set before rebuilding it, so a re-parse replaces the
			// catalog instead of adding duplicates.
			resetResources();

			_catalogInfo.version = "";
			_catalogInfo.id = "";

			_catalogInfo.version = XMLUtils.getTagValue("Version", library);
			_catalogInfo.id = XMLUtils.getTagValue("Id", library);
			
			if (notifyNewContent)
				notifyProviderDeleteSourceRecords(_catalogInfo.id, false);
			
			String defaultTitle = XMLUtils.getTagValue("Name", library);

			NodeList nList = doc.getElementsByTagName("Resource");

			for (int i=0; i<nList.getLength(); i++) {
				Node nNode = nList.item(i);

				if (nNode.getNodeType() == Node.ELEMENT_NODE) {

					Element resourceElement = (Element) nNode;
					String title = XMLUtils.getTagValue("SectionTitle", resourceElement);
					// An empty SectionTitle falls back to the catalog-level Name. For example, a
					// resource with no SectionTitle in a catalog named "Library" gets the title
					// "Library".
					if (title.length() <= 0) {
						title = defaultTitle;
					}
					
					final ExternalResource resource = createResource(title, this);
					
					resource.basePath = _mediaFolder;
					resource.copyright = _catalogInfo.id;
					resource.displayDate = XMLUtils.getTagValue("Id", resourceElement);
					resource.language = XMLUtils.getTagValue("Author", resourceElement);

					String previewPath = XMLUtils.getTagValue("ImageUrl", resourceElement);

					// main image link
					{
						final ExternalResource.ContentLink imageLink = resource.new ContentLink();
						
						imageLink.path = previewPath;

						resource.previewLink = imageLink;
					}

					// content link
					{
						NodeList resourceNodes = resourceElement.getElementsByTagName("Link");
						// A download link is built only when there is exactly one Link element.
						// With zero or several, downloadLink is left unset and the type is never
						// assigned here.
						if (resourceNodes != null && resourceNodes.getLength() == 1) {

							Element linkElement = (Element)resourceNodes.item(0);

							ExternalResource.ContentLink contentLink = resource.new ContentLink();

							String contentType = linkElement.getAttribute("type");
							String fileSizeString = linkElement.getAttribute("size");
							String length = linkElement.getAttribute("length");

							String contentPath = linkElement.getAttribute("url");	

							contentLink.label = contentType;
							// The link's length attribute goes into checksum, and its size
							// attribute is parsed into kind. A non-numeric size is printed and
							// leaves kind at its existing value.
							contentLink.checksum = length;
							try {
								contentLink.kind = Integer.parseInt(fileSizeString);
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
							contentLink.path = contentPath;

							// The MIME label picks the type. audio/mpeg gives "Audio", EPUB or
							// Mobipocket gives "eBook", and anything else gives "unknown".
							if (contentLink.label.equalsIgnoreCase("audio/mpeg")) {
								resource.type = "Audio";
							}
							else if (contentLink.label.equalsIgnoreCase("application/epub+zip") ||
									 contentLink.label.equalsIgnoreCase("application/x-mobipocket-ebook"))
							{
								resource.type = "eBook";
								String path = contentLink.path.trim();
								// Amazon devices get the .prc variant of the book
								boolean amazon = Build.MANUFACTURER.equalsIgnoreCase("Amazon");
								if (amazon) {
									contentLink.label = "application/x-mobipocket-ebook";
									// For example, "books/gen.epub" becomes "books/gen.prc". A
									// path without ".epub" is left as is, but the label is still
									// switched.
									contentLink.path = path.replace(".epub", ".prc");
								}
							}
							else {
								resource.type = "unknown";
							}

							resource.downloadLink = contentLink;
						}
					}

					// thumbnail link
					{
						// title is reused to hold the Preview path. A thumbnail link is created
						// only when that path is non-empty, and it copies the download label if
						// there is one.
						title = XMLUtils.getTagValue("Preview", resourceElement);
						if (title.length() > 0) {

							final ExternalResource.ContentLink thumbnailLink = resource.new ContentLink();

							thumbnailLink.path = title;
							if (resource.downloadLink != null) {
								thumbnailLink.label = resource.downloadLink.label;
							}

							resource.thumbnailLink = thumbnailLink;
						}
					}

					{
						title = XMLUtils.getTagValue("Categories", resourceElement);

						// The Categories text is split by XMLUtils.parseList and appended to the
						// resource's category list.
						final ArrayList<String> categories = XMLUtils.parseList(title);
						resource.categories.addAll(categories);
						
						title = XMLUtils.getTagValue("Categories", resourceElement);
					}

					resource.name = XMLUtils.getTagValue("Title", resourceElement);
					// Description is stored in version, and Sku is stored in fileName. fileName
					// later becomes both the SKU key and the iid query value when the file is
					// downloaded.
					resource.version = XMLUtils.getTagValue("Description", resourceElement);
					resource.fileName = XMLUtils.getTagValue("Sku", resourceElement);
					boolean showOnBuyPage = XMLUtils.getTagValue("ShowOnBuyPage", resourceElement).equalsIgnoreCase("true");

					final String resourceID = resource.displayDate;

					mapResourceToId(resource, resourceID);

					String sku = resource.fileName;
					// Only resources with a non-empty Sku are marked discontinued, mapped by SKU
					// and registered as purchasable. They are registered with their title,
					// description, image URL and buy-page flag.
					if (sku.length() > 0) {
						resource.discontinued = true;
						mapResourceToSku(resource, sku);
						registerPurchasbleProduct(resource.name, resource.version, resource.fileName, 
								previewPath, showOnBuyPage);
					}
					
					resource.sizeDescription = XMLUtils.getTagValue("BibleLinks", resourceElement);

					addResource(resource);
					
					notifyProviderResourceAvailable(resource, notifyNewContent);
				}
			}

			// Sent once, after every Resource element has been processed.
			notifyProviderLoadedContent();

		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
    private void loadInBackground() {
    	// Lowers this thread's priority so catalog parsing does not compete with the UI thread.
    	android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

		File catalogFile = new File(getCatalogFilename());
		if (catalogFile.exists()) {
			_loadCatalog(false);
		}

		// Runs whether or not a catalog exists yet, so a first launch can still fetch one. It runs
		// before the thread field is cleared, so foreground events skip a duplicate update while
		// this one is running.
		updateAppContentList();
		_loadThread = null;
    }

	@Override
	public void _initialize(String storageLocation) {

		// Storage paths must be set before notifying, because loading depends on
		// getCatalogFilename.
		setupStorage(storageLocation);
		
		notifyProviderInitialized();
	}

	@Override
	public void applicationEnteredForeground() {
		// Check for content updates unless a load is already running
		if (_loadThread == null) {
			updateAppContentList();
		}
	}

	@Override
	public void applicationEnteredBackground() {
	}
	
	@Override
	public BufferedInputStream getResourceContentStream(String filter, ExternalResource resource, Product product, JSONObject params) 
			throws ExternalResourceProvider.ResourceProviderException {
		// A null resource or product, a missing purchase token, or a missing download link each
		// end the request before any network call.
		if (resource == null || product == null) {
			throw new ExternalResourceProvider.ResourceProviderException("Invalid Resource", null);
		}
		
		String token = product.purchaseToken;
		if (token == null || token.isEmpty()) {
			throw new ExternalResourceProvider.ResourceProviderException("Error verifying purchase.", null);
		}
		
		final String purchaseToken = product.purchaseToken;
		final String sku = resource.fileName;

		// Drops the first three characters of the purchase token and uses the rest as the path
		// segment. For example, "abc12345" gives "12345".
		final String iid = purchaseToken.substring(3);
		final String cid = NetworkUtils.urlEncode(resource.copyright);
		final String path = NetworkUtils.urlEncode(sku);
		if (resource.downloadLink == null) {
			throw new ExternalResourceProvider.ResourceProviderException("Invalid Resource", null);
		}
		final String fp = NetworkUtils.urlEncode(resource.downloadLink.path.trim());

		// The catalog host comes from the "resourceCatalogUrl" setting (default: the
		// resource_catalog_url string resource).
		String host = AppSettings.Companion.getString("resourceCatalogUrl");
		if (host.isEmpty()) {
			// An empty setting falls back to the built-in string resource. The host is
			// concatenated directly, so it is expected to end with a slash.
			host = BibleApplication.getContext().getString(R.string.resource_catalog_url);
		}
		String url = host + "wop/wopservice.svc/GetFile/" + iid + "?sid=" + cid + "&iid=" + path + "&f=" + fp;

		HttpURLConnection connection = null;
		try {
			connection = NetworkUtils.openConnection(url, getUserAgent());
			connection.setRequestMethod("GET");
			connection.connect();
			
			// Will return 200 on success
			int responseCode = connection.getResponseCode();
			if (responseCode != 200) {
				String message = connection.getResponseMessage();
				connection.disconnect();

				throw new ExternalResourceProvider.ResourceProviderException(message, null);
			}

			// getContentLength returns -1 when the length is unknown. In that case the File-Size
			// header is used, and 0 is used when that header is also absent.
			int fileSize = connection.getContentLength();
			if (fileSize <= 0) {		
				fileSize = connection.getHeaderFieldInt("File-Size", 0);
			}

			// Overwrites the size parsed from the catalog with the size reported by the server, so
			// download progress can use it.
			resource.downloadLink.kind = fileSize;

			// The caller owns the returned stream. The connection is disconnected only on the
			// error paths above.
			return new BufferedInputStream(connection.getInputStream());
		} catch (IOException e) {
			if (connection != null) {
				connection.disconnect();
			}
			throw new ExternalResourceProvider.ResourceProviderException("Invalid Resource Request", e);
		}
	}

	@Override
	public void load() {
		getLogger().info("loading");
		_load();
	}

	@Override
	public void shutdown() {
		getLogger().info("shutting down");
		
		Thread thread = _loadThread;
		if (thread != null) {
			// Only requests an interrupt. The load code shown does not check for it, so a parse
			// already in progress may still finish.
			thread.interrupt();
		}
	}
	
	public String getStorageLocation() {
		return _storageLocation;
	}

	public String getStorageRoot() {
		return _storageLocation;
	}
	
	public void setStorageLocation(String storageLocation) {
		_storageLocation = storageLocation;
	}

	public String getMediaFolder() {
		return _mediaFolder;
	}

	public void setMediaFolder(String mediaFolder) {
		_mediaFolder = mediaFolder;
	}

	public abstract String getProviderRelativeRootFolderName();
	public abstract String getProviderRelativeMediaFolderName();
	
	public String getCatalogFilename() {
		return _catalogFilename;
	}

	public void setCatalogFilename(String filename) {
		_catalogFilename = filename;
	}
	
	public CatalogInfo getCatalogInfo() {
		return _catalogInfo;
	}

	public static class CatalogInfo {
		public String version;
		public String id;
	}

	public void setupStorage(String storageRoot) {

		// Creates <storageRoot>/<root folder>, then the media folder inside it. The media folder
		// gets a no-media marker, and the catalog file is named "catalog" in the storage folder.
		// mkdirs returns false when the folder already exists, so logging happens only on first
		// creation.
		File folder = new File(storageRoot, 
				"/" + getProviderRelativeRootFolderName() + "/");

		if (folder.mkdirs()) {
			getLogger().info("folder created: " + folder.getAbsolutePath());
		}

		setStorageLocation(folder.getAbsolutePath());

		folder = new File(getStorageLocation(), "/" + getProviderRelativeMediaFolderName() + "/");
		if (folder.mkdirs()) {
			getLogger().info("folder created: " + folder.getAbsolutePath());
		}
		setMediaFolder(folder.getAbsolutePath());

		FileUtils.createNoMediaFile(getMediaFolder());

		File catalogFile = new File(getStorageLocation(), "catalog");
		setCatalogFilename(catalogFile.getAbsolutePath());
	}
	
	@Override
	public ExternalResource[] getResourcesForFilter(String filter) {
		// The filter is ignored, and every loaded resource is returned.
		return getAllResources();
	}

    public abstract void updateAppContentList();
    public abstract <T extends AppContentItem> boolean handleDownloadedAppItem(T item, String downloadPath);
	
	@Override
	public <T extends AppContentItem> void appContentDownloaded(T item, String filSystemPath) 
	{
		// Re-parses the catalog with notifications only when a path was given and the subclass
		// reports that it accepted the downloaded item.
		if (filSystemPath != null) {
			if (handleDownloadedAppItem(item, filSystemPath)) {
				_loadCatalog(true);					
			}
		}		
	}
	
	@Override
	public <T extends AppContentItem> void availableAppContentItems(List<T> items) {
		// Only the first item is checked. It is downloaded when debug mode is on or its version
		// differs from the loaded catalog Version, ignoring case. For example, "1.2" against "1.3"
		// triggers a download.
		if (items != null && items.size() > 0) {
			AppContentItem item = items.get(0);
			if (isDebugMode() || !getCatalogInfo().version.equalsIgnoreCase(item.getVersionString())) {
				getAppContentItem(item);
			}
		}
	}

	@Override
	public void itemPurchased(Product product, String resourceID) {	}

	@Override
	public void handleUserSelectedPromoItem(ExternalResource resource, Context context) {}

	@Override
	public void handlePromoCodeEntry(String promoCode, Context context) { }
}
