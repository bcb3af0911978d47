/*
 * Keeps a local database of downloaded Bible extension packages and answers lookups about them by
 * Bible position. checkForExtensions starts CheckExtensionsTask on a worker, and checkInProgress
 * stops a second check from starting while one runs. ExtensionListCallback takes the list of
 * available packages, skips those whose installed version matches, and requests a download for the
 * rest. Each finished download goes to ExtensionDownloadCallback, which unzips the file if needed,
 * parses its XML, deletes the package's old rows and saves the package and each Extension element.
 * The position lookups return empty results while ready is false, and openExtension turns one
 * stored row into a purchase dialog or a started activity.
 */
package com.jalrafen.audiobible.data.bibleextensions;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalrafen.audiobible.activity.MediaPlayerActivity;
import com.jalrafen.audiobible.activity.ResourceStoreItemDetailsActivity;
import com.jalrafen.audiobible.activity.WebActivity;
import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.parser.item.MediaItem;
import com.jalrafen.audiobible.data.resources.ResourceManager;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.manager.IManager;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.EventNotifier;
import com.jalrafen.audiobible.util.EventSync;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.billing.Product;
import com.jalrafen.fscommon.AppContent.AppContentItem;
import com.jalrafen.resourcelib.ExternalResource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.dortefen.lcmbible.R;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.ActivityCallback;
import unnamed.CancelClickListener;
import unnamed.DialogClickListener;
import unnamed.EventAction;

/**
 * Listeners are BibleExtensionEventSync subclasses, and events go out through the
 * BibleExtensionNotifier built by createNotifier.
 */
@SuppressWarnings("WeakerAccess")
public class BibleExtensionManager extends ManagerHelper<BibleExtensionManager.BibleExtensionEventSync, BibleExtensionNotifier> implements IManager {

    /**
     * Runs a new extension check on every application event. shutdown unregisters this same
     * instance, so the field must keep its identity.
     */
    public final BibleApplication.BibleApplicationEventSync appListener = new BibleApplication.BibleApplicationEventSync() {
        @Override
        public final void onBibleApplicationEvent() {
            checkForExtensions();
        }
    };

    /**
     * onChanged is an empty default, so a listener overrides only the callbacks it needs.
     */
    abstract public static class BibleExtensionEventSync extends EventSync {
        public void onChanged() {
        }
    }

    /**
     * Looks the instance up through Managers by class instead of constructing it, so all callers
     * share what that registry holds.
     */
    public static BibleExtensionManager getInstance() {
        return Managers.get(BibleExtensionManager.class);
    }

    //
    //  BIBLE XML PARSER CONSTANTS
    //
    public static final String XmlNodeTitle = "Title";
    public static final String XmlNodeAuthor = "Author";
    public static final String XmlNodeCopyright = "Copyright";
    public static final String XmlNodeDescription = "Description";
    public static final String XmlNodeBibleTranslation = "BibleTranslation";
    public static final String XmlNodeDate = "Date";
    public static final String XmlNodeBibleLinks = "BibleLinks";
    public static final String XmlNodeMediaType = "MediaType";
    public static final String XmlNodeType = "Type";
    public static final String XmlNodeSku = "Sku";
    public static final String XmlVersion = "Version";
    public static final String XmlNodeId = "ID";
    public static final String XmlNodeExtension = "Extension";
    public static final String XmlNodeName = "Name";
    public static final String XmlNodeTimestamp = "Timestamp";
    public static final String XmlNodeArtwork = "Artwork";
    public static final String XmlNodeSkuShowOnBuyPage = "SkuOnBuyPage";
    public static final String XmlNodeImageUrl = "ImageUrl";
    public static final String XmlNodeContentLink = "ContentLink";
    public static final String xmlNodeTags = "Tags";

    /**
     * This field stays null until getDatabase first runs. Code should go through getDatabase
     * rather than read this field directly.
     */
    public BibleExtensionsDatabase database;
    // Set once getDatabase has opened the database file.
    public boolean databaseAvailable;
    // Set with ready once the first extension check has finished, so extensions can be shown.
    public boolean enabled;
    /**
     * The position lookups return nothing while this is false, and isInitialized reports its
     * value.
     */
    public boolean ready;
    /**
     * Set inside the synchronized checkForExtensions and cleared by ExtensionListCallback in a
     * finally block, on both success and error. If neither callback runs, no later check can
     * start.
     */
    public boolean checkInProgress;

    // this will make sure the Bible Extension content handler is registered
    static {
        // Runs once when the class loads, before any manager instance exists. It ties the
        // "application/fs.bibleext" content type to BibleExtensionAppContentItem.
        AppContentItem.AppContentFactory.register(BibleExtensionAppContentItem.class, "application/fs.bibleext");
    }

    //
    //      PUBLIC METHODS
    //

    @Override
    public final BibleExtensionNotifier createNotifier() {
        return new BibleExtensionNotifier();
    }

    @Override
    public final void doUpdate() {
    }

    @Override
    public final boolean isInitialized() {
        return ready;
    }

    /**
     * The synchronized test-and-set means only one caller can see the flag as false. A call made
     * while a check is running is dropped, not queued.
     */
    public final synchronized void checkForExtensions() {
        if (!checkInProgress) {
            checkInProgress = true;

            getLogger().info("checking for new extensions");
            runWorker(new CheckExtensionsTask(this), false);
        }
    }

    /**
     * Returns the stored version of the first matching row, or null when the package was never
     * saved. A null result makes ExtensionListCallback download the package.
     */
    private String getInstalledVersion(String packageId) {
        String version = null;
        Cursor cursor = getDatabase().getReadableDatabase().rawQuery("select version from extensionPackages where packageID =?", new String[]{packageId});
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    version = cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        }

        return version;
    }

    /**
     * Ids are collected before the delete because extensionLinks rows are keyed by the extension
     * _id, and that is lost once the extensions rows are gone. A null or empty packageId does
     * nothing. Any exception is logged and swallowed, so the caller cannot tell whether the rows
     * went.
     */
    public final void removeExtensionPackage(String packageId, boolean alsoRemovePackage) {
        BibleExtensionsDatabase extensionsDb = getDatabase();
        if (packageId != null && packageId.length() > 0) {
            extensionsDb.getLogger().info("Deleting records for package ".concat(packageId));
            try {
                SQLiteDatabase db = extensionsDb.getWritableDatabase();
                ArrayList<Integer> extensionIds = new ArrayList<>();
                // The same extensionSourceID that ExtensionDownloadCallback writes as
                // extensionSourceId ties these rows to their package.
                try (Cursor cursor = db.rawQuery("select _id from extensions where extensionSourceID = ?", new String[]{packageId})) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        do {
                            extensionIds.add(cursor.getInt(0));
                        } while (cursor.moveToNext());
                    }
                }

                int linksDeleted = 0;
                if (extensionIds.size() > 0) {
                    extensionsDb.getLogger().info("Removing " + extensionIds.size() + " extensions.");
                    int deleted = db.delete("extensions", "extensionSourceID = ?", new String[]{packageId});
                    // A mismatch between collected and deleted rows is only logged, and the link
                    // cleanup still runs for every collected id.
                    if (deleted != extensionIds.size()) {
                        extensionsDb.getLogger().warn(deleted + " records extension records moved, expecting to delete " + extensionIds.size());
                    }

                    extensionsDb.getLogger().info("Removing links to deleted extension: " + packageId + ".");
                    for (Integer extensionId : extensionIds) {
                        // One delete runs per extension id, and the counts add up. For example, 3
                        // extensions with 2, 0 and 4 links log "6 links ... deleted".
                        linksDeleted += db.delete("extensionLinks", "extensionID = ?", new String[]{String.valueOf(extensionId.intValue())});
                    }
                    extensionsDb.getLogger().info(linksDeleted + " links to " + packageId + " deleted.");
                } else {
                    extensionsDb.getLogger().info("No records found for extension " + packageId + ".");
                }

                // The package row is removed only on request. ExtensionDownloadCallback asks for
                // this only when the new file has no Extension elements. Otherwise it keeps the
                // row and saves the package again.
                if (alsoRemovePackage) {
                    if (db.delete("extensionPackages", "packageID=?", new String[]{packageId}) > 0) {
                        extensionsDb.getLogger().info("Extension package deleted : " + packageId);
                    } else {
                        extensionsDb.getLogger().warn("Failed to delete extension package : " + packageId);
                    }
                }
            } catch (Exception e) {
                extensionsDb.getLogger().error("Error deleting extension records.", e);
            }
        }
    }

    /**
     * Selects only extensions._id and appends LIMIT 1, because one row is enough to prove content
     * exists. It returns false when not ready, when the position is null, when buildPositionQuery
     * returns null, or when the query throws.
     */
    public final boolean isContentAvailableForPosition(BiblePosition biblePosition) {
        boolean available = false;
        if (ready && biblePosition != null) {
            BibleExtensionsDatabase extensionsDb = getDatabase();
            try {
                String query = BibleExtensionsDatabase.buildPositionQuery(biblePosition, null, "extensions._id");
                if (query != null) {
                    try (Cursor cursor = extensionsDb.getReadableDatabase().rawQuery(query.concat(" LIMIT 1"), null)) {
                        if (cursor.getCount() > 0) {
                            available = true;
                        }
                    }
                }
            } catch (Exception e) {
                extensionsDb.getLogger().error("Error in isContentAvailableForPosition() for " + biblePosition.toString(), e);
            }
        }

        return available;
    }

    /**
     * Reads all columns for the position, with no subtype filter, and converts them through
     * readExtensions. The result is sorted by BibleExtension's own ordering. When not ready or
     * when the position is null, it returns an empty array rather than null.
     */
    public final BibleExtension[] getExtensionsForPosition(BiblePosition position) {
        if (ready && position != null) {
            BibleExtensionsDatabase extensionsDb = getDatabase();
            BibleExtension[] extensions = new BibleExtension[0];
            try {
                String query = BibleExtensionsDatabase.buildPositionQuery(position, null, "*");
                if (query != null) {
                    try (Cursor cursor = extensionsDb.getReadableDatabase().rawQuery(query, null)) {
                        extensions = BibleExtensionsDatabase.readExtensions(cursor);
                    }
                }
            } catch (Exception e) {
                extensionsDb.getLogger().error("Error in getExtensionsForBiblePosition() for " + position.toString(), e);
            }

            if (extensions != null && extensions.length > 0) {
                Arrays.sort(extensions);
            }
            return extensions;
        }

        return new BibleExtension[0];
    }

    @Override
    public final void postInitialize() {
        // The first extension check starts here once the manager framework finishes initialising.
        checkForExtensions();
    }

    @Override
    public final void shutdown() {
        BibleApplication.unregisterEventSync(appListener);
    }

    /**
     * Loads one row by _id and acts only when exactly one row matches, so an unknown id does
     * nothing. The subtype picks the path: "BibleExtension" rows get a purchase check and then
     * open by type, "ExternalResource" rows open the resource details screen, and any other
     * subtype is ignored.
     */
    public final void openExtension(Context context, int itemId) {
        BibleExtension ext = null;
        SQLiteDatabase db = getDatabase().getReadableDatabase();
        try (Cursor cursor = db.rawQuery("select * from extensions" + " where _id=" + itemId, null)) {
            if (cursor.getCount() == 1) {
                cursor.moveToFirst();
                ext = BibleExtension.fromCursor(cursor);
            }
        }

        if (ext != null) {
            // Every row saved by ExtensionDownloadCallback has this subtype, so downloaded items
            // always pass through this purchase check.
            if (ext.subType.equalsIgnoreCase("BibleExtension")) {
                Product product = BillingManager.getInstance().getProduct(ext.sku);
                // The dialog appears only when a product exists for the sku and is neither
                // purchased nor refundable. When getProduct returns null, the content opens
                // straight away.
                if (product != null && !product.purchased && !product.refundable) {
                    new AlertDialog.Builder(context)
                            .setTitle(R.string.purchase_required_string)
                            .setMessage(String.format(
                                    context.getString(R.string.bible_extension_purchase_info_string),
                                    product.sku))
                            .setNegativeButton(context.getString(R.string.cancel), new CancelClickListener((byte) 0))
                            .setPositiveButton(context.getString(R.string.view_price_string), new DialogClickListener(product, context, (byte) 2))
                            .create()
                            .show();
                } else {
                    // Matching is case-insensitive because the type is lower-cased first, so
                    // "WebLink" from the package XML reaches the "weblink" case.
                    switch (ext.type.toLowerCase()) {
                        case "weblink":
                            // Opens the link in WebActivity using the extension title, with the
                            // navigation bar hidden.
                            Intent intent = new Intent(context, WebActivity.class);
                            intent.putExtra("url", ext.contentLink);
                            intent.putExtra("title", ext.title);
                            intent.putExtra("hideNavBar", true);
                            context.startActivity(intent);
                            break;

                        case "videolink":
                            intent = new Intent(context, MediaPlayerActivity.class);
                            intent.putExtra("videoURL", ext.contentLink);
                            intent.putExtra("mediaTitle", ext.title);
                            // The video branch keys the start time by the extension's itemId. The
                            // audio branch below keys it by the title instead.
                            intent.putExtra("startTimeKey", ext.itemId);
                            context.startActivity(intent);
                            break;

                        case "audiolink":
                            // Audio goes to the same player activity as video, but as a whole
                            // MediaItem built from the extension's link, image and title instead
                            // of separate extras.
                            MediaItem mediaItem = new MediaItem();
                            mediaItem.mediaType = MediaItem.MediaType.AUDIO;
                            mediaItem.url = ext.contentLink;
                            mediaItem.imageUrl = ext.imageUrl;
                            mediaItem.name = ext.title;
                            intent = new Intent(context, MediaPlayerActivity.class);
                            intent.putExtra("mediaItem", mediaItem);
                            intent.putExtra("startTimeKey", mediaItem.name);
                            context.startActivity(intent);
                            break;

                        default:
                            // Any other type, including an empty Type tag, is only logged, and
                            // nothing opens.
                            getLogger().warn("Unknown bible extension type clicked: {}", ext.type);
                    }
                }
            } else {
                ResourceManager rm = Managers.get(ResourceManager.class);
                if (ext.subType.equalsIgnoreCase("ExternalResource")) {
                    // The extension's itemId is used as the resource id. When the library has no
                    // such resource, nothing opens.
                    ExternalResource resource = rm.getResourceLibrary().getResourceFromId(ext.itemId);
                    if (resource != null) {
                        Intent intent = new Intent(context, ResourceStoreItemDetailsActivity.class);
                        intent.putExtra("resourceID", resource.resourceId);
                        context.startActivity(intent);
                    }
                }
            }
        }
    }

    /**
     * Restricts the position query to the "ExternalResource" subtype and selects only itemId,
     * returning one string per matching row. It returns an empty array when not ready, when the
     * position is null, when no query can be built, or when the query fails.
     */
    public final String[] getResourceItemIds(BiblePosition biblePosition) {
        if (ready && biblePosition != null) {
            BibleExtensionsDatabase extensionsDb = getDatabase();
            ArrayList<String> itemIds = new ArrayList<>();
            try {
                String query = BibleExtensionsDatabase.buildPositionQuery(biblePosition, "ExternalResource", "itemId");
                if (query != null) {
                    try (Cursor cursor = extensionsDb.getReadableDatabase().rawQuery(query, null)) {
                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            do {
                                itemIds.add(cursor.getString(cursor.getColumnIndexOrThrow("itemId")));
                            } while (cursor.moveToNext());
                        }
                    }
                }
            } catch (Exception e) {
                extensionsDb.getLogger().error("Error in getExtensionsFieldForPosition() for " + biblePosition.toString(), e);
            }

            return itemIds.size() > 0 ? itemIds.toArray(new String[0]) : new String[0];
        }

        return new String[0];
    }

    //
    //  HELPER METHODS
    //
    public static String getElementText(String tagName, Element element) {
        // Takes the first element with this tag at any depth below the element and joins the
        // trimmed values of its direct children. Child elements have no node value and are
        // skipped. For example, <Title> Genesis <b>x</b> Intro </Title> gives "GenesisIntro".
        // Because the search is by descendant, a root-level lookup can return an Extension
        // element's tag if the root has none of its own. A missing tag gives "".
        StringBuilder sb = new StringBuilder();

        NodeList nlList = element.getElementsByTagName(tagName);
        if (nlList != null) {
            // item(0) returns null for an empty list, which is what makes a missing tag come back
            // as an empty string.
            Node nValue = nlList.item(0);
            if (nValue != null) {
                NodeList txtNodes = nValue.getChildNodes();
                if (txtNodes != null && txtNodes.getLength() > 0) {
                    for (int i = 0; i < txtNodes.getLength(); i++) {
                        Node txtNode = txtNodes.item(i);
                        String nodeValue = txtNode.getNodeValue();
                        if (nodeValue != null) {
                            sb.append(nodeValue.trim());
                        }
                    }
                }
            }
        }

        return sb.toString();
    }

    /**
     * This and getExtensions below are plain aliases for getDatabase and getExtensionsForPosition.
     */
    public final BibleExtensionsDatabase getDatabaseHelper() {
        return getDatabase();
    }

    public final BibleExtension[] getExtensions(BiblePosition position) {
        return getExtensionsForPosition(position);
    }

    /**
     * Synchronized, so only one database object is ever created. getWritableDatabase runs at once,
     * which makes the file open under this lock rather than on the first query, and
     * databaseAvailable is set only after it returns.
     */
    public final synchronized BibleExtensionsDatabase getDatabase() {
        if (database == null) {
            database = new BibleExtensionsDatabase(BibleApplication.getAppContext(), "bible_ext.db", null, 2);
            database.getWritableDatabase();
            databaseAvailable = true;
        }

        return database;
    }

    // Receives the list of available extension packages and downloads the ones not yet installed.
    static class ExtensionListCallback implements ManagerHelper.CallbackWithResult<List<BibleExtensionAppContentItem>> {
        private final BibleExtensionManager manager;

        ExtensionListCallback(BibleExtensionManager manager) {
            this.manager = manager;
        }

        /**
         * Compares versions by case-insensitive equality, not by order. For example, installed
         * "1.2" with offered "1.1" still downloads, while "V2" against "v2" is skipped. Each
         * download gets its own ExtensionDownloadCallback bound to that item.
         */
        @Override
        public final void onSuccess(List<BibleExtensionAppContentItem> result) {
            try {
                for (BibleExtensionAppContentItem item : result) {
                    // check if package is already installed
                    String installedVersion = manager.getInstalledVersion(item.getId());
                    if (installedVersion != null && installedVersion.equalsIgnoreCase(item.getVersionString())) {
                        manager.getLogger().info("Extension package already installed: " + item.getName() + " : version " + item.getVersionString() + " : " + item.getId());
                        continue;
                    }

                    manager.getLogger().info("Processing extension: " + item.getName());
                    LoginManager.getInstance().downloadAppContent(item, new ExtensionDownloadCallback(manager, item));
                }
            } finally {
                // The finally block clears the flag even if a download request throws, so a later
                // checkForExtensions can run again.
                manager.checkInProgress = false;
                ManagerHelper.runWorker(new ActivityCallback(manager, (byte) 3), false);
                manager.getNotifier().notifyEvent(new EventAction((byte) 6));
            }
        }

        /**
         * The error path clears the flag and starts the same worker, but posts no notifier event.
         */
        @Override
        public final void onError(int error, String message) {
            try {
                manager.getLogger().warn("Error checking new content: " + message);
            } finally {
                manager.checkInProgress = false;
                ManagerHelper.runWorker(new ActivityCallback(manager, (byte) 3), false);
            }
        }
    }

    // Installs a downloaded extension package into the extensions database.
    static class ExtensionDownloadCallback implements ManagerHelper.CallbackWithProgressAndResult<BibleExtensionAppContentItem> {
        /**
         * The item is used only for its name in the error log. onSuccess works from the object the
         * download passes in.
         */
        private final BibleExtensionAppContentItem item;
        private final BibleExtensionManager manager;

        ExtensionDownloadCallback(BibleExtensionManager manager, BibleExtensionAppContentItem item) {
            this.item = item;
            this.manager = manager;
        }

        /**
         * Download start and progress are ignored, and only completion and errors are handled.
         */
        @Override
        public final void onStart(Object appContent) {
        }

        @Override
        public final void onProgress(Object appContent, float progress) {
        }

        /**
         * If there is no local file, or the file is missing after the optional unzip, it returns
         * without touching the database.
         */
        @Override
        public final void onSuccess(BibleExtensionAppContentItem bibleExtPackage) {
            String extensionFile = bibleExtPackage.getLocalFile();
            if (extensionFile == null) {
                return;
            }

            //
            //  If extension is a zip file, extract the first file in the archive.
            //
            if (extensionFile.toLowerCase().endsWith(".zip")) {
                // Only the first zip entry is extracted into a temp file named from the path's
                // hash, and the archive is then deleted. On IOException the temp file is removed,
                // and extensionFile still names the archive.
                File extractedFile = null;
                try {
                    extractedFile = File.createTempFile(Integer.toString(extensionFile.hashCode()), ".tmp");
                    FileUtils.extractFirstEntry(extensionFile, extractedFile.getAbsolutePath());
                    (new File(extensionFile)).delete();
                    extensionFile = extractedFile.getAbsolutePath();
                } catch (IOException e) {
                    e.printStackTrace();
                    if (extractedFile != null) {
                        extractedFile.delete();
                    }
                }
            }

            File file = new File(extensionFile);
            if (!file.exists()) {
                return;
            }

            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setIgnoringElementContentWhitespace(true);
                // refuse DTDs so that external entities are never resolved
                try {
                    // When the parser does not recognise this feature, the exception is swallowed
                    // and parsing carries on with the parser's defaults.
                    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException ignored) {
                }
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document doc = builder.parse(file);
                Element docEl;

                // normalize merges adjacent text nodes, so getElementText joins fewer fragments.
                doc.getDocumentElement().normalize();
                docEl = doc.getDocumentElement();
                // The package ID is the first ID tag found under the root, and it is the key used
                // for both deleting and saving.
                String packageID = getElementText(XmlNodeId, docEl);

                // Searching from the document finds Extension elements at any depth. Their count
                // decides between refreshing the package and removing it entirely.
                NodeList extensionNodes = doc.getElementsByTagName(XmlNodeExtension);
                int extensionCount = extensionNodes.getLength();
                if (extensionCount == 0) {
                    manager.getLogger().info("Package " + packageID + " doesn't have any items.  Deleting all associated records.");
                } else {
                    // we know that we have a valid package and has some active extensions
                    manager.getLogger().info("Processing ".concat(packageID));
                }

                // always delete records associated with previous packaging; an empty package is removed entirely
                manager.removeExtensionPackage(packageID, extensionCount == 0);
                // Package-level fields are read only when there are items to store. An empty
                // package ends with just the deletion above.
                if (extensionCount > 0) {
                    String version = getElementText(XmlVersion, docEl);
                    String product = getElementText(XmlNodeSku, docEl);
                    // Only the text "true", in any case, turns this on. A missing tag gives "",
                    // which means false.
                    boolean showOnBuyPage = getElementText(XmlNodeSkuShowOnBuyPage, docEl).equalsIgnoreCase("true");
                    if (showOnBuyPage) {
                        manager.getLogger().info("test");
                    }

                    String copyright = getElementText(XmlNodeCopyright, docEl);
                    String date = getElementText(XmlNodeTimestamp, docEl);
                    String artwork = getElementText(XmlNodeArtwork, docEl);
                    String name = getElementText(XmlNodeName, docEl);
                    String description = getElementText(XmlNodeDescription, docEl);
                    String type = getElementText(XmlNodeType, docEl);

                    BibleExtensionPackage newPackage = new BibleExtensionPackage();
                    newPackage.version = version;
                    newPackage.packageId = packageID;
                    newPackage.name = name;
                    newPackage.type = type;
                    newPackage.description = description;
                    newPackage.copyright = copyright;
                    newPackage.date = date;
                    newPackage.imageUrl = artwork;
                    newPackage.sku = product;
                    newPackage.showOnBuyPage = showOnBuyPage;
                    // The package row is saved before its extensions, so its version is recorded
                    // even while items are still being written.
                    manager.getDatabase().savePackage(newPackage);

                    manager.getLogger().info("\n**************\n" +
                            "Bible extension package loaded: " + extensionFile + "\n\tversion: " +
                            version + "\n\tproduct: " + product + "\n\tid: " + packageID +
                            "\n**************");

                    for (int temp = 0; temp < extensionNodes.getLength(); temp++) {
                        Node nNode = extensionNodes.item(temp);
                        if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                            Element eElement = (Element) nNode;
                            BibleExtension extension = new BibleExtension();
                            // extensionSourceId carries the package ID that removeExtensionPackage
                            // later matches on extensionSourceID. extensionSource holds the
                            // package name.
                            extension.extensionSource = name;
                            extension.extensionSourceId = packageID;
                            extension.title = getElementText(XmlNodeTitle, eElement);
                            extension.description = getElementText(XmlNodeDescription, eElement);
                            extension.author = getElementText(XmlNodeAuthor, eElement);
                            extension.copyright = getElementText(XmlNodeCopyright, eElement);
                            extension.bibleTranslation = getElementText(XmlNodeBibleTranslation, eElement);
                            extension.date = getElementText(XmlNodeDate, eElement);
                            // The item sku follows these rules. "free", in any case, leaves the
                            // sku unset. Any other non-empty value is kept. An empty value falls
                            // back to the package Sku. For example, with a package Sku of
                            // "pkg.pro", an item with no Sku gets "pkg.pro" and an item marked
                            // "FREE" gets none.
                            String itemSku = getElementText(XmlNodeSku, eElement);
                            //noinspection StatementWithEmptyBody
                            if (itemSku.equalsIgnoreCase("free")) {
                                // item is flagged as free content
                            } else if (itemSku.length() > 0) {
                                // item is premium content
                                extension.sku = itemSku;
                            } else {
                                // price defaults to package value
                                extension.sku = product;
                            }

                            extension.itemId = getElementText(XmlNodeId, eElement);
                            extension.bibleLocations = getElementText(XmlNodeBibleLinks, eElement);
                            extension.mediaType = getElementText(XmlNodeMediaType, eElement);
                            extension.type = getElementText(XmlNodeType, eElement);
                            extension.imageUrl = getElementText(XmlNodeImageUrl, eElement);
                            extension.contentLink = getElementText(XmlNodeContentLink, eElement);
                            // The subtype is fixed here, which routes every downloaded item
                            // through openExtension's purchase branch.
                            extension.subType = "BibleExtension";
                            extension.tags = getElementText(xmlNodeTags, eElement);
                            manager.getDatabase().saveExtension(extension);
                        }
                    }

                    // Listeners are notified once, after all items are saved. An empty package
                    // that was only deleted posts no event from this point.
                    manager.getNotifier().notifyEvent(new EventAction((byte) 6));
                }
            } catch (Exception e) {
                // Parse and save errors are logged with the item name, and control still reaches
                // the delete below, so the downloaded file is removed either way.
                manager.getLogger().error("Error processing extensions file: " + item.getName(), e);
            }

            // delete the extension file.  We don't need it anymore as it is now added to the DB.
            file.delete();
        }

        @Override
        public final void onError(int error, String message) {
            // A failed download is only logged. The package has no version row, so the next check
            // asks for it again.
            manager.getLogger().error("Error getting extensions from server: {}", message);
        }
    }

}
