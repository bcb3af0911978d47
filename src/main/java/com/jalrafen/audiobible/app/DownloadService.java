/*
 * Runs as an Android service that downloads Bible chapter audio, and its timing-mark file, one
 * queued request at a time. Callers queue chapters through addToQueue, queueChapters or the Single
 * helpers. buildRequest turns each chapter into a PriorityRequest with a JSON body, and enqueue
 * puts it on a priority queue. A background worker started by startDownloadThread handles the
 * queue. resolveAndDownload posts the body to a link endpoint, then writeStream and downloadAudio
 * store the returned audio and timing files through a temp file. Network callbacks, stopDownloads
 * and onTimeout start or stop that worker by sharing threadRunning, stopRequested and
 * activeConnection. Queue and file events go to subscribers through EVENT_NOTIFIER.
 */
package com.jalrafen.audiobible.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.BibleAudioTrack;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.data.settings.OrganizationSettings;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.login.NetworkHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.network.PAAEndpoint;
import com.jalrafen.audiobible.network.PAAManager;
import com.jalrafen.audiobible.storage.StorageManager;
import com.jalrafen.audiobible.util.EventNotifier;
import com.jalrafen.audiobible.util.EventSync;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.audiobible.util.NetworkUtils;
import com.jalrafen.audiobible.util.ThreadUtils;
import com.jalrafen.billing.Product;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;

import javax.net.ssl.HttpsURLConnection;

import com.jalrafen.audiobible.data.bible.Book;
import com.jalrafen.audiobible.data.bible.Chapter;
import com.jalrafen.audiobible.data.bible.Testament;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;
import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;
import org.dortefen.lcmbible.R;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import unnamed.AllExtensionsLoadTask;
import unnamed.ApiNetworkAuthorizationErrorEvent;
import unnamed.LayoutInflaterHelper;
import unnamed.ProgressEvent;
import unnamed.ProviderErrorEvent;

public class DownloadService extends Service {
    public final Logger logger = LoggerFactory.getLogger(DownloadService.class);

    /**
     * One static notifier shared by every service instance, so listeners can subscribe before the
     * service is created; the static helpers such as notifyQueueEvent post through it.
     */
    public static final DownloadServiceEventNotifier EVENT_NOTIFIER = new DownloadServiceEventNotifier();
    // Names the callers use for the same notifier.
    public static final DownloadServiceEventNotifier eventNotifier = EVENT_NOTIFIER;
    public static final DownloadServiceEventNotifier notifier = EVENT_NOTIFIER;

    /**
     * One channel carries both the progress notification and the error notification; they are kept
     * apart only by the two notification ids below.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "bible_audio_download_channel";
    private static final int DOWNLOAD_NOTIFICATION_ID = 12321;
    private static final int ERROR_NOTIFICATION_ID = 102002;
    /**
     * Minimum free space addToQueue demands before queuing anything, 10 * 1024 * 1024 = 10485760
     * bytes; the real file size is checked again once the server reports it.
     */
    private static final long FREE_SPACE_MARGIN = 10 * 1024 * 1024; // 10MB

    /**
     * Public queue event names that notifyQueueEvent maps to notifier events.
     */
    public static final String DOWNLOAD_QUEUE_PAUSED = "downloadQueuePaused";
    public static final String DOWNLOAD_QUEUE_RESUMED = "downloadQueueResumed";
    public static final String DOWNLOAD_QUEUE_EMPTIED = "downloadQueueEmptied";
    public static final String DOWNLOAD_FAILED = "downloadFailed";

    /**
     * Per-request event names that only notifyRequestEvent understands.
     */
    private static final String BROADCAST_DOWNLOAD_QUEUED = "downloadQueued";
    private static final String BROADCAST_DOWNLOAD_STARTED = "downloadStarted";
    private static final String BROADCAST_DOWNLOAD_FINISHED = "downloadFinished";

    /**
     * Fraction of the current file received, from 0 to 1, written by writeStream on the download
     * thread and read from other threads, hence volatile.
     */
    public volatile float progress;
    /**
     * True from the moment startDownloadThread launches the worker; stopDownloads polls it to wait
     * for the worker to end.
     */
    public volatile boolean threadRunning;
    /**
     * Set by stopDownloadThread and cleared by startDownloadThread, both while holding this
     * object's monitor.
     */
    public boolean stopRequested = false;

    /**
     * Ordered by PriorityRequestComparator, so HIGH and EXTREME requests are taken before NORMAL
     * ones; the initial capacity of 1 only sizes the first array, and the queue grows as needed.
     */
    public final PriorityBlockingQueue<PriorityRequest> queue = new PriorityBlockingQueue<>(1, new PriorityRequestComparator());


    /**
     * Lower-cased audio paths (Locale.US) of requests put on the queue, which queueChapters checks
     * so that it does not queue the same chapter twice.
     */
    public final ConcurrentHashMap.KeySetView queuedPaths = ConcurrentHashMap.newKeySet();
    /**
     * Request whose audio path isActiveDownload compares against, so that deleteTestamentAudio
     * leaves the file being written alone.
     */
    public volatile PriorityRequest currentRequest;

    /**
     * Handed to bound clients by onBind; its service field gives them direct access to this
     * instance.
     */
    public final DownloadServiceBinder binder = new DownloadServiceBinder(this);

    /**
     * Builders kept between calls so later progress and title updates change the same
     * notification; downloadNotification going back to null makes showDownloadNotification build
     * and start a fresh one.
     */
    public NotificationCompat.Builder downloadNotification, errorNotification;

    /**
     * Limits the logging of notification posting failures to one per notification session.
     */
    public boolean notificationErrorLogged = false;

    /**
     * Guarded by destroyLock together with destroyed, so onDestroy unregisters the network
     * callback at most once.
     */
    public boolean networkCallbackRegistered;
    public boolean destroyed;

    /**
     * Matches networks that are cellular or Wi-Fi and report internet capability.
     */
    public final NetworkRequest networkRequest =
            new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build();

    public final Object destroyLock = new Object();

    /**
     * Every network change, whether gained, lost or unavailable, goes through onNetworkChanged,
     * which checks NetworkUtils again instead of trusting the single network named in the event.
     */
    public final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(@NonNull Network network) {
            onNetworkChanged();
        }

        @Override
        public void onLost(@NonNull Network network) {
            onNetworkChanged();
        }

        @Override
        public void onUnavailable() {
            onNetworkChanged();
        }
    };

    public final Object threadLock = new Object();
    /**
     * Connection currently being read, published so that stopDownloadThread can disconnect it from
     * another thread and end a blocking transfer.
     */
    public volatile HttpURLConnection activeConnection;

    /**
     * Called on Android 15 and later when the dataSync foreground-service time limit runs out. It
     * only asks the worker to stop and does not wait for it, unlike stopDownloads, then reports
     * the queue as paused and stops the service for that start id.
     */
    @RequiresApi(Build.VERSION_CODES.VANILLA_ICE_CREAM)
    @Override
    public final void onTimeout(int startId, int fgsType) {
        logger.warn("DownloadService dataSync foreground-service timeout reached; stopping gracefully.");

        stopDownloadThread();

        notifyQueueEvent(DOWNLOAD_QUEUE_PAUSED, null);
        stopSelf(startId);
    }

    /**
     * Starts the AllExtensionsLoadTask work off the main thread, then starts the download worker
     * right away; the worker starts only if the network is available.
     */
    @Override
    public final void onCreate() {

        ThreadUtils.executeInBackground(new AllExtensionsLoadTask(this, (byte) 17));

        startDownloadThread(); // starts new background thread

    }

    @Override
    public final IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Null requests are ignored. The path is stored lower-cased so that queueChapters finds a
     * match whatever the case of the chapter path, for example "/A/Gen1.ogg" and "/a/gen1.ogg"
     * count as the same file.
     */
    public final void enqueue(PriorityRequest request) {
        if (request != null) {

            // put never blocks here because the PriorityBlockingQueue is unbounded.
            queue.put(request);

            // keep track of queued paths
            String queuedFile = request.audioFile.getPath().toLowerCase(Locale.US);
            // Uses the same Locale.US lower-casing as queueChapters, so the check there finds what
            // is added here.
            queuedPaths.add(queuedFile);
        }
    }

    /**
     * Builds a low-importance channel with no badge that shows its content on the lock screen.
     * Creating a channel whose id already exists does not add a second one, so calling this before
     * each notification is harmless.
     */
    public final void createNotificationChannel() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            NotificationChannel nc = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Audio download", NotificationManager.IMPORTANCE_LOW);
            nc.setDescription("Audio download notification");
            nc.setShowBadge(false);
            nc.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(nc);
        }
    }

    /**
     * Drops the builder as well as the posted notification, so the next showDownloadNotification
     * call builds a new one and calls startForeground again.
     */
    public final void cancelDownloadNotification() {
        // clear any previous notifications
        if (downloadNotification != null) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(DOWNLOAD_NOTIFICATION_ID);

            downloadNotification = null;

        }
        // Runs even when no builder exists, so the service always leaves the foreground state
        // here.
        stopForeground(STOP_FOREGROUND_REMOVE);

    }

    /**
     * Returns true only when the request was built and queued. An empty or null file name gives
     * false with no event. No network gives false with a network-error event. Less than
     * FREE_SPACE_MARGIN free, for example 8 MB, gives false with a storage event. A failure while
     * building gives false with a download-error event.
     */
    public final boolean addToQueue(String audioId, String fileName, String destination, String bookName, String bibleName, Bible bibleInfo) {
        if (fileName != null && !fileName.isEmpty() && NetworkUtils.isNetworkAvailable()) {

            boolean enoughSpace = true;
            StorageManager sm = Managers.get(StorageManager.class);
            final long freeSpace = sm.getFreeSpace();

            logger.info("Adding {} to download queue.", fileName);

            // Checks only the fixed margin, because the file size is unknown until
            // resolveAndDownload opens the media connection.
            if (freeSpace < FREE_SPACE_MARGIN) {
                enoughSpace = false;
                String s = "Unable to add " + fileName + " to download queue. Not enough free space." +
                        "\nRequired: " + FREE_SPACE_MARGIN +
                        "\nAvailable: " + freeSpace;

                notifyQueueEvent(DOWNLOAD_FAILED, getString(R.string.not_enough_storage_space_to_download));
                logger.error(s);
            }

            if (enoughSpace) {
                try {
                    // Starts the worker again if it had ended; when it is already running, or the
                    // network is down, this call changes nothing.
                    startDownloadThread(); // starts new background thread
                    PriorityRequest request = buildRequest(audioId, fileName, destination, bookName, bibleName, bibleInfo, false);
                    enqueue(request);
                    notifyRequestEvent(request, BROADCAST_DOWNLOAD_QUEUED);
                    return true;
                } catch (Exception e) {
                    // Also catches the JSONException from buildRequest and the
                    // IllegalArgumentException URI.create throws for a path that is not a valid
                    // URI, such as one holding a space.
                    logger.error("Failed to add {} to download queue", fileName, e);
                    notifyQueueEvent(DOWNLOAD_FAILED, getString(R.string.network_download_error) + " " + e.getMessage());
                    return false;
                }
            } else {
                return false;
            }
        } else {
            // An empty name gets no event, so only a real file that could not be queued for lack
            // of network is reported to listeners.
            if(fileName != null && !fileName.isEmpty())
                notifyQueueEvent(DOWNLOAD_FAILED, getString(R.string.network_error));

            return false;
        }
    }


    /**
     * The app-wide free-audio token wins over any purchase. Otherwise the product's purchase token
     * is used, and with no product or no token the result is an empty string.
     */
    public static String getDownloadToken(Product audioProduct) {
        if (AppSettings.Companion.getBoolean("audio_free"))
            return AppSettings.Companion.getString("audio_free_token");
        else if (audioProduct != null && audioProduct.purchaseToken != null)
            return audioProduct.purchaseToken;

        return "";
    }

    /**
     * Builds the body for the link endpoint. It finds the audio track whose chapterLabel equals
     * audioId, ignoring case, and then the owning product: first by audioId, and failing that by
     * the SKU resolved from the narrator (or from audioId when there is no narrator). The track
     * must be found, since its quality, book and label are read without a null check. proclaim
     * gives HIGH priority and anything else gives NORMAL.
     */
    public static DownloadService.PriorityRequest buildRequest(String audioId, String fileName, String destination, String bookName, String bibleName, Bible bibleInfo, boolean proclaim) throws JSONException {

        BillingManager bm = BillingManager.getInstance();
        BibleAudioTrack audio = null;

        List<BibleAudioTrack> albums = bibleInfo.audioTracks;

        if (!albums.isEmpty()) {

            for (BibleAudioTrack album : albums) {
                if (album.chapterLabel != null &&
                        album.chapterLabel.equalsIgnoreCase(audioId)) {
                    audio = album;
                    break;
                }
            }

        }

        // A product owned directly under audioId skips the SKU lookup below.
        Product audioProduct = bm.findOwningProduct(audioId);
        if (audioProduct == null) {
            String productId;
            if (audio.narrator != null) {
                productId = bm.resolveSku(audio.narrator);
            } else {
                productId = bm.resolveSku(audioId);
            }

            audioProduct = bm.findOwningProduct(productId);
        }
        String purchaseToken;

        String quality = audio.getQualityCode();

        String targetFile = fileName;

        // The "hq" quality is stored as MP3, so the target path swaps the extension; for example
        // "/bibles/gen_1.ogg" becomes "/bibles/gen_1.mp3". Every other quality keeps the path as
        // given.
        if (quality.equals("hq")) {
            targetFile = fileName.replace(".ogg", ".mp3");
        }

        // The SKU sent is the product's developer payload when a product was found, and otherwise
        // the track's own chapter label.
        String sku = audioProduct != null ? audioProduct.developerPayload : audio.chapterLabel;

        String bibleType = bibleInfo.bibleType;

        if (bibleType == null || bibleType.isEmpty())
            bibleType = AppSettings.Companion.getString("bibleType");

        String hwModel = (Build.DEVICE + " [" + Build.MODEL + " (" + Build.PRODUCT) + ")]";

        String deviceId = PAAManager.getDeviceId();
        String deviceOsVersion = System.getProperty("os.version") + " (" + Build.VERSION.RELEASE + ") " + "API v" + Build.VERSION.SDK_INT;
        String appName = AppSettings.Companion.getString("webServiceAppName");
        String appVersion = appName + " v" + AppSettings.Companion.getString("currentVersion");
        String downloadToken = getDownloadToken(audioProduct);
        String userId;
        String orgId = OrganizationSettings.Companion.getOrgSetting("OrgSettingsOrgID");

        String store = bm.getStoreName();

        // Receipt selection: the free token when audio is free; with no product,
        // getDownloadToken(null), which is an empty string on this branch because the free flag is
        // off; otherwise the product's receipt, falling back to its purchase token. For example, a
        // product with no receipt and purchase token "abc" sends "abc" as both Receipt and
        // DownloadToken.
        if(AppSettings.Companion.getBoolean("audio_free"))
            purchaseToken = AppSettings.Companion.getString("audio_free_token");
        else if(audioProduct == null)
            purchaseToken = getDownloadToken(null);
        else if(audioProduct.receipt != null)
            purchaseToken = audioProduct.receipt;
        else
            purchaseToken = getDownloadToken(audioProduct);

        // not logged in
        if (!LoginManager.getInstance().isLoggedIn()) {
            // The device id stands in as the user id, so signed-out requests still carry a UserID.
            userId = deviceId;
        } else {
            userId = LoginManager.getInstance().getUser().userId;
        }

        JSONObject requestBody = new JSONObject();
        requestBody.put("Receipt", purchaseToken);
        requestBody.put("DownloadToken", downloadToken);
        // Only the last path segment goes to the server, for example "gen_1.mp3" from
        // "/bibles/gen_1.mp3"; the full path stays in the request as audioFile.
        requestBody.put("AudioFile", new File(targetFile).getName());
        requestBody.put("AudioQuality", quality);
        requestBody.put("Translation", audio.book);
        requestBody.put("Sku", sku);
        requestBody.put("OrgID", orgId);
        requestBody.put("BookName", bookName);
        requestBody.put("BibleType", bibleType);
        requestBody.put("DeviceType", hwModel);
        requestBody.put("DeviceID", deviceId);
        requestBody.put("DeviceOS", deviceOsVersion);
        requestBody.put("AppVersion", appVersion);
        requestBody.put("AppID", "YOUR_APP_ID");
        requestBody.put("UserID", userId);
        requestBody.put("Store", store);
        requestBody.put("AudioId", audioId);

        // The link endpoint lives under the Media endpoint's base URL, which PAAManager supplies
        // at build time.
        final String baseUrl = PAAManager.getEndpointUrl(PAAEndpoint.EndpointType.Media);
        final String url = LayoutInflaterHelper.concat(baseUrl, "/api/BibleAudio/GetBibleAudioLink");

        PriorityRequest.Priority p = proclaim ? PriorityRequest.Priority.HIGH : PriorityRequest.Priority.NORMAL;

        final PriorityRequest request = new PriorityRequest(audioId, url, targetFile, destination, bookName, bibleName, p);
        request.requestBody = requestBody;

        return request;
    }

    /**
     * One queued download: url is the link endpoint to POST requestBody to, audioFile receives the
     * audio, and destinationFile receives the file named by the response's tm_url. The two paths
     * are kept as URIs, and getPath() turns them back into file paths.
     */
    public static class PriorityRequest {

        public final String url;
        public final URI audioFile;

        public final String audioId;

        public final String bibleName;
        public final String bookName;
        public final Priority priority;

        public JSONObject requestBody;

        public final URI destinationFile;

        public PriorityRequest(String audioId, String url, String audioFile, String destinationFile, String bookName, String bibleName, Priority priority) {
            this.url = url;
            // URI.create throws IllegalArgumentException for strings that are not valid URIs;
            // addToQueue catches this and reports it as a download error.
            this.audioFile = URI.create(audioFile);
            this.audioId = audioId;
            this.bibleName = bibleName;
            this.bookName = bookName;
            this.priority = priority;
            this.destinationFile = URI.create(destinationFile);
        }

        /**
         * Only the order matters to PriorityRequestComparator: EXTREME first, then HIGH, then
         * NORMAL.
         */
        public enum Priority {
            NORMAL,
            HIGH,
            EXTREME
        }

        public enum Type {
            SHUTDOWN,
            STANDARD_AUDIO,
            PROCLAIM
        }
    }

    /**
     * A request with empty fields and HIGH priority, so it sorts ahead of every NORMAL request on
     * the queue.
     */
    public static final PriorityRequest SHUTDOWN_REQUEST = new PriorityRequest("", "", "", "", "", "", PriorityRequest.Priority.HIGH);

    /**
     * Maps a queue event name to a notifier event. DOWNLOAD_FAILED carries data as its message,
     * and names it does not list are ignored.
     */
    public static void notifyQueueEvent(@NonNull String type, String data) {

        if (type.equals(DOWNLOAD_QUEUE_RESUMED)) {
            EVENT_NOTIFIER.notifyEvent(new ApiNetworkAuthorizationErrorEvent((byte) 20));
        } else if (type.equals(DOWNLOAD_QUEUE_PAUSED)) {
            EVENT_NOTIFIER.notifyEvent(new ApiNetworkAuthorizationErrorEvent((byte) 20));
        } else if (type.equals(DOWNLOAD_QUEUE_EMPTIED)) {
            EVENT_NOTIFIER.notifyEvent(new ApiNetworkAuthorizationErrorEvent((byte) 21));
        } else if (type.equals(DOWNLOAD_FAILED)) {
            EVENT_NOTIFIER.notifyEvent(new ProviderErrorEvent(data, (byte) 2));
        }
    }

    /**
     * Restarts the worker and reports resume when the network is back. Otherwise stopDownloads
     * stops the worker, which can keep the calling callback thread waiting up to five seconds.
     */
    public final void onNetworkChanged() {
        if (NetworkUtils.isNetworkAvailable()) {
            logger.info("Network available");
            startDownloadThread();
            notifyQueueEvent(DOWNLOAD_QUEUE_RESUMED, null);
        } else {
            logger.info("Network NOT available");
            stopDownloads();
        }
    }

    /**
     * Callback pair for receiving an audio URL, reporting either the URL or a failure.
     */
    public interface AudioUrlForFileCallback {
        void onSuccess(String url);

        void onFailure();
    }

    /**
     * Resolves the audio link for the request and downloads it.
     *
     * @param request Request
     */
    public final void resolveAndDownload(
            PriorityRequest request)
            throws DownloadException {

        // lastUrl tracks the URL of the step that failed. It starts as the link endpoint and
        // becomes the media URL once the JSON is parsed, so the IOException wrapper below names
        // the right one.
        String url = request.url;
        String lastUrl = url;

        HttpURLConnection connAudio = null;

        HttpURLConnection connTms = null;

        try {
            String userAgent = AppSettings.Companion.getString("userAgent");
            // Sends requestBody as the POST body; the response is expected to be JSON holding
            // "url" for the audio and "tm_url" for the timing file.
            connAudio = NetworkUtils.openPostConnection(request.url, userAgent, request.requestBody);

            // set the active connection so jobs can be stopped
            activeConnection = connAudio;

            // Any status other than 200 ends the request with the server's response message and
            // the endpoint URL.
            if (connAudio.getResponseCode() == HttpsURLConnection.HTTP_OK) {

                String result = FileUtils.readText(connAudio.getInputStream());

                String audioUrl = "";
                String tmUrl = "";

                try {
                    JSONObject jsonObject = new JSONObject(result);

                    // optString returns an empty string for a missing key, so a response without
                    // tm_url simply skips the second download in downloadAudio.
                    audioUrl = jsonObject.optString("url");
                    lastUrl = audioUrl;
                    tmUrl = jsonObject.optString("tm_url");

                } catch (JSONException e) {
                    DownloadException e2 = new DownloadException(getString(R.string.network_error), null);
                    e2.url = url;
                    throw e2;
                }

                long fileSize;

                try {
                    String mediaUserAgent = NetworkHelper.getUserAgent();

                    // The media download uses the helper's user agent, not the app's userAgent
                    // setting used for the link request, and allows 20 seconds each for connect
                    // and read.
                    connTms = NetworkUtils.openConnection(audioUrl, mediaUserAgent);
                    connTms.setReadTimeout(20000);
                    connTms.setConnectTimeout(20000);

                    connTms.connect();

                    // set the active connection so background jobs can be aborted
                    activeConnection = connTms;

                    if (connTms.getResponseCode() == HttpsURLConnection.HTTP_OK) {

                        // getContentLength is -1 when the server sends no length. That passes the
                        // free-space check, but writeStream then throws a size mismatch, because
                        // the byte count never equals -1.
                        fileSize = connTms.getContentLength();

                        StorageManager sm = Managers.get(StorageManager.class);
                        final long freeSpace = sm.getFreeSpace();

                        // check for free space
                        if (fileSize > freeSpace) {

                            String s = "Unable to save download. Insufficient storage space." +
                                    "\nRequired:  " + fileSize +
                                    "\nAvailable: " + freeSpace;


                            // NotEnoughSpaceDownloadException is not an IOException, so it passes
                            // the catch below and reaches the caller unwrapped once the finally
                            // blocks have closed both connections.
                            throw new NotEnoughSpaceDownloadException(s, null);
                        }

                        // Stores the audio first; the timing file is fetched only after the audio
                        // has been written in full, since writeStream throws on any failure.
                        BufferedInputStream in = new BufferedInputStream(connTms.getInputStream(), 64 * 1024);
                        writeStream(request, in, fileSize, request.audioFile);

                        downloadAudio(request, tmUrl);

                    } else {
                        DownloadException e2 = new DownloadException(connTms.getResponseMessage(), null);
                        e2.url = audioUrl;
                        throw e2;
                    }
                } finally {
                    // clearConnection runs before disconnect, and it only clears activeConnection
                    // while it still points at this connection, so a later connection is not lost.
                    if (connTms != null) {
                        clearConnection(connTms);
                        connTms.disconnect();
                    }
                }
            } else {
                DownloadException e2 = new DownloadException(connAudio.getResponseMessage(), null);
                e2.url = url;
                throw e2;
            }

        } catch (IOException e) {
            // A network failure on the link request or the media connection becomes a
            // NetworkDownloadException that carries lastUrl; exceptions already thrown as
            // DownloadException pass through unchanged.
            DownloadException e2 = new NetworkDownloadException(getString(R.string.network_error) + " : " + e.getLocalizedMessage(), e);
            e2.url = lastUrl;
            throw e2;
        } finally {
            if (connAudio != null) {
                clearConnection(connAudio);
                connAudio.disconnect();
            }
        }
    }

    /**
     * Handles download from link URL into the request's destination file.
     *
     * @param request Request
     * @param audioUrl  Audio URL
     */
    public final void downloadAudio(
            PriorityRequest request,
            String audioUrl)
            throws DownloadException {

        // Does nothing when no URL was given or the destination file already exists, so a timing
        // file that is already present is never downloaded again.
        if (audioUrl != null && !audioUrl.isEmpty()) {
            File file = new File(request.destinationFile.getPath());

            // Unlike the audio request, there is no status or free-space check here, so whatever
            // body the server returns is written out, provided its length matches.
            if (!file.exists()) {
                HttpURLConnection conn = null;
                try {

                    // this can potentially throw exception...
                    String userAgent = NetworkHelper.getUserAgent();
                    HttpURLConnection httpsConn = NetworkUtils.openConnection(audioUrl, userAgent);
                    conn = httpsConn;

                    httpsConn.connect();

                    // Published only after connect succeeds, so stopDownloadThread cannot
                    // disconnect this connection while it is still connecting.
                    activeConnection = httpsConn;

                    long fileSize = httpsConn.getContentLength();

                    BufferedInputStream in = new BufferedInputStream(httpsConn.getInputStream(), 64 * 1024);
                    writeStream(request, in, fileSize, request.destinationFile);

                } catch (IOException e) {
                    DownloadException e2 = new NetworkDownloadException(getString(R.string.network_error) + " : " + e.getLocalizedMessage(), e);
                    e2.url = audioUrl;
                    throw e2;
                } finally {
                    if (conn != null) {
                        clearConnection(conn);
                        conn.disconnect();
                    }
                }
            }
        }
    }

    /**
     * Queues every chapter of the book whose audio file is missing; true when all of them could
     * be queued (or none was missing).
     */
    public final Single<Boolean> downloadBookAudio(Book book) {
        // The chapters are queued on the IO scheduler and the result is delivered on the main
        // thread.
        return Single.fromCallable(() -> queueChapters(book)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Queues the missing chapter audio of every book of the testament.
     */
    public final Single<Boolean> downloadTestamentAudio(Testament testament) {
        return Single.fromCallable(() -> {
            boolean queued = true;
            // Uses &= rather than &&, so every book is still queued after one fails, and the
            // result is false if any book failed.
            for (Object book : testament.getBooks())
                queued &= queueChapters((Book) book);
            return queued;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Deletes the downloaded audio and timing files of every chapter of the testament, except the
     * one being downloaded; true when every existing file was deleted.
     */
    public final Single<Boolean> deleteTestamentAudio(Testament testament) {
        return Single.fromCallable(() -> {
            boolean deleted = true;
            for (Object book : testament.getBooks()) {
                for (Chapter chapter : ((Book) book).getChapters()) {
                    String path = chapter.resolveAudioFile();
                    // Chapters with no audio path, and the chapter whose file is being written
                    // now, are skipped and do not affect the result.
                    if (path == null || isActiveDownload(path))
                        continue;
                    File file = new File(path);
                    if (file.exists())
                        deleted &= file.delete();
                    // The timing file is deleted whenever a path exists, but its result is not
                    // counted in the returned value.
                    String tmPath = chapter.resolveTimingMarkFile();
                    if (tmPath != null)
                        new File(tmPath).delete();
                }
            }
            return deleted;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Queues each chapter of the book that has an audio path, no file on disk yet, and no entry in
     * queuedPaths. The timing-mark path becomes the request's destination, and the two chapter
     * titles become its book and Bible names. It returns false if any addToQueue call refused, but
     * it goes on through the remaining chapters.
     */
    public final boolean queueChapters(Book book) {
        Bible bible = book.testament.bible;
        boolean queued = true;
        for (Chapter chapter : book.getChapters()) {
            String path = chapter.resolveAudioFile();
            // The lower-cased lookup matches how enqueue stores paths.
            if (path == null || new File(path).exists() || queuedPaths.contains(path.toLowerCase(Locale.US)))
                continue;
            queued &= addToQueue(book.testament.getAudioId(), path, chapter.resolveTimingMarkFile(),
                    bible.getChapterTitle(chapter, Bible.PositionTitleFormat.FULL_STANDARD),
                    bible.getChapterTitle(chapter, Bible.PositionTitleFormat.FULL), bible);
        }
        return queued;
    }

    /**
     * Compares, ignoring case, against the path of the request held in currentRequest; it is false
     * for a null path or when no request is current.
     */
    public final boolean isActiveDownload(String path) {
        return path != null &&
                currentRequest != null &&
                currentRequest.audioFile != null &&
                currentRequest.audioFile.getPath().compareToIgnoreCase(path) == 0;
    }

    /**
     * Copies the stream into a temp file, then replaces the target with it only when the byte
     * count equals fileSize, and deletes the temp file in every case. SSL failures become
     * NetworkDownloadException. Any other IOException, including a failed network read, becomes
     * FileIODownloadException. The input stream is always closed.
     */
    public final void writeStream(PriorityRequest request, BufferedInputStream in, long fileSize, URI targetUri) throws DownloadException {
        File tmpFile;
        int read = -1;
        float old = 0.0f;

        //variable to keep track of the last time the progress has been updated.
        long lastUpdateTime = 0;

        try {
            // Writing to a temp file first means a broken transfer never leaves a partial file at
            // the target path.
            tmpFile = File.createTempFile("ab_audio_", "");
            FileOutputStream out = null;
            int downloaded = 0;
            try {
                out = new FileOutputStream(tmpFile);

                // The 64 KiB buffer matches the 64 * 1024 buffer size of the BufferedInputStream
                // callers pass in.
                byte[] buf = new byte[0x10000];

                while ((read = in.read(buf, 0, buf.length)) > -1) {

                    if (read > 0) {
                        out.write(buf, 0, read);

                        downloaded += read;

                        // With fileSize at -1 this fraction is negative, so the progress check
                        // below never passes and no progress is shown.
                        this.progress = (float) downloaded / (float) fileSize;
                        long now = SystemClock.elapsedRealtime();
                        // Updates only when the whole percent has passed the last reported value
                        // and 250 ms have gone by. For example, after reporting 0.123, 0.125 gives
                        // floor 12, which is not above 12.3, so it is skipped, while 0.131 gives
                        // 13 and is reported.
                        if (Math.floor(this.progress * 100f) > old * 100f && now - lastUpdateTime >= 250) {

                            updateDownloadNotification(this.progress);
                            updateProgress(request, this.progress);

                            old = this.progress;

                            lastUpdateTime = now;
                        }

                    }
                }
                out.flush();
                out.close();

                // Both sides are compared as longs, so a file of 1000 bytes with 998 received
                // throws the mismatch exception, and the target is left as it was.
                if (downloaded == fileSize) {
                    // We have successfully downloaded the file
                    // copy over the tmp file

                    File destinationFile = new File(targetUri.getPath());

                    // An existing target is deleted before the copy, and a failed delete stops the
                    // request instead of copying over the old file.
                    if (destinationFile.exists()) {
                        boolean deleteSuccess = destinationFile.delete();
                        if (!deleteSuccess) {
                            throw new FileIODownloadException("Failed to delete " + destinationFile.getAbsolutePath() + ".", null);
                        }
                    }

                    // The copy failure replaces the original exception with a message naming both
                    // paths.
                    try {
                        FileUtils.copyPath(tmpFile.getAbsolutePath(), destinationFile.getAbsolutePath(), true);
                    } catch (Exception e) {
                        throw new FileIODownloadException("Failed to move " + tmpFile.getAbsolutePath() + " to " + destinationFile.getAbsolutePath() + ".", null);
                    }
                } else {
                    String s = "Expected size and actual size not equal." +
                            "\nExpected: " + fileSize +
                            "\nActual: " + downloaded;
                    throw new DownloadException(s, null);
                }
            } catch (SSLException e) {
                // SSLException is a subclass of IOException, so it must be caught first to be
                // reported as a network error instead of a file error.
                DownloadException e2 = new NetworkDownloadException(getString(R.string.network_error), e);
                e2.url = request.url;
                throw e2;
            } catch (IOException e) {
                throw new FileIODownloadException("Failed to read/write data.", e);
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception e) {
                        // nothing to do.
                    }
                }
                // Runs after every outcome, so the temp file never outlives the call, whether the
                // copy succeeded or not.
                tmpFile.delete();
            }
        } catch (IOException e) {
            // Reached only when createTempFile fails, because every IOException after it is
            // handled by the inner catches.
            throw new FileIODownloadException("Failed to create tmp file.", e);
        } finally {
            try {
                in.close();
            } catch (Exception e) {
                // nothing to do.
            }
        }
    }

    // updates the download progress
    public final void updateProgress(PriorityRequest request, float p) {

        // Fires a progress event only at whole percent values divisible by 50. For example, p =
        // 0.5 gives 50 and an event, while p = 0.51 gives 51 and none; 0 and 100 also qualify.
        if (request != null && request.audioFile != null) {
            int progress = (int) (p * 100);

            if (progress % 50 == 0) {
                String url = request.audioFile.getPath();
                ProgressEvent i = new ProgressEvent(url, progress, (byte) 7);
                EVENT_NOTIFIER.notifyEvent(i);
            }
        } else {
            logger.error("Invalid request, unable to update progress");
        }
    }

    /**
     * Maps queued, started and finished to notifier events that carry the audio path. Other names
     * are ignored, and a null request or missing path is only logged.
     */
    public final void notifyRequestEvent(@NonNull PriorityRequest request, @NonNull String what) {

        if (request != null && request.audioFile != null) {
            String url = request.audioFile.getPath();

            if (what.equals(BROADCAST_DOWNLOAD_QUEUED)) {
                EVENT_NOTIFIER.notifyEvent(new ProviderErrorEvent(url, (byte) 0));
            } else if (what.equals(BROADCAST_DOWNLOAD_STARTED)) {
                EVENT_NOTIFIER.notifyEvent(new ApiNetworkAuthorizationErrorEvent((byte) 20));
            } else if (what.equals(BROADCAST_DOWNLOAD_FINISHED)) {
                EVENT_NOTIFIER.notifyEvent(new ProviderErrorEvent(url, (byte) 1));
            }
        } else {
            String s = "Invalid request, unable to send broadcast for " + what + ":";
            if (request != null)
                s += request.audioFile;
            else
                s += "null";

            logger.error(s);
        }
    }

    /**
     * Reuses one builder, so each call replaces the text of the same error notification, which
     * startDownloadThread cancels on its next successful start.
     */
    public final void showErrorNotification(String title, String body) {
        createNotificationChannel();

        if (errorNotification == null)
            errorNotification = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID);

        errorNotification.setContentTitle(title);
        errorNotification.setContentText(body);

        Bitmap raw = BitmapFactory.decodeResource(getResources(), R.drawable.about_lcm_libraries);
        errorNotification.setLargeIcon(raw);
        errorNotification.setSmallIcon(android.R.drawable.stat_notify_error);

        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(this, DownloadService.class), PendingIntent.FLAG_IMMUTABLE);

        errorNotification.setContentIntent(pendingIntent);
        Notification n = errorNotification.build();

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(ERROR_NOTIFICATION_ID, n);
    }

    /**
     * The destroyed flag and the callback registration are changed under destroyLock. The flag is
     * cleared before unregistering, so only one call reaches unregisterNetworkCallback.
     * stopDownloads then waits for the worker.
     */
    @Override
    public final void onDestroy()
    {
        super.onDestroy();

        synchronized (destroyLock) {
            destroyed = true;

            if (networkCallbackRegistered) {
                networkCallbackRegistered = false;

                ConnectivityManager connectivityManager =(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
                connectivityManager.unregisterNetworkCallback(networkCallback);
            }
        }

        stopDownloads();
    }

    /**
     * Stops background download task.
     */
    public final void stopDownloadThread() {
        // Acts only on a running worker that has not been asked to stop. It sets stopRequested and
        // disconnects the connection being read, which breaks off the transfer in progress instead
        // of letting it wait for its timeout.
        synchronized (this) {
            if (threadRunning && !stopRequested) {
                synchronized (this) {
                    this.stopRequested = true;
                }

                logger.info("Stopping download thread");

                // abort the active connection
                HttpURLConnection c = activeConnection;
                if (c != null)
                    c.disconnect();
            }
        }
    }

    // Stops download thread and waits for it to finish
    public final void stopDownloads() {

        // Holds this object's monitor while it waits, so a startDownloadThread or
        // stopDownloadThread call from another thread waits too until the worker has ended or five
        // seconds have passed.
        synchronized (this) {
            boolean force = false;

            // force is taken before stopDownloadThread sets stopRequested. Only the call that
            // actually asks a running worker to stop waits for it; later calls return at once.
            if (threadRunning && !stopRequested) {
                force = true;
            }

            stopDownloadThread();

            if (force) {
                try {
                    // Wait for five seconds max
                    long now = System.currentTimeMillis();
                    // Polls threadRunning every 100 ms and gives up after about 5000 ms, logging
                    // an error if the worker is still running then.
                    while (threadRunning && System.currentTimeMillis() - now < 5000) {
                        Thread.sleep(100);
                    }

                    if (threadRunning) {
                        logger.error("Download task taking too long to finish.");
                    }

                } catch (Exception e) {
                    logger.error(String.format("Error stopping download: %S", e.getMessage()));
                }
            }
        }

        // Listeners get the paused event even when no worker was running.
        notifyQueueEvent(DOWNLOAD_QUEUE_PAUSED, null);
    }

    /**
     * Orders requests by priority alone. EXTREME comes before everything, HIGH before NORMAL, and
     * equal priorities compare as 0, which leaves their order up to the PriorityBlockingQueue.
     */
    public static class PriorityRequestComparator implements Comparator {
        @Override
        public boolean equals(Object obj) {
            return false;
        }

        @Override
        public int compare(Object a, Object b) {
            PriorityRequest r1 = (PriorityRequest) a;
            PriorityRequest r2 = (PriorityRequest) b;

            PriorityRequest.Priority p1 = r1.priority;
            PriorityRequest.Priority p2 = r2.priority;

            // Each branch checks the first request before the second, so an EXTREME first request
            // gives -1 whatever the second one is.
            if (p1 == PriorityRequest.Priority.EXTREME) {
                return -1;
            } else if (p2 == PriorityRequest.Priority.EXTREME) {
                return 1;
            } else if (p1 == PriorityRequest.Priority.HIGH && p2 == PriorityRequest.Priority.NORMAL) {
                return -1;
            } else if (p2 == PriorityRequest.Priority.HIGH && p1 == PriorityRequest.Priority.NORMAL) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Lets a bound client reach this service instance through the service field.
     */
    public static class DownloadServiceBinder extends Binder {
        public final DownloadService service;

        public DownloadServiceBinder(DownloadService service) {
            this.service = service;
        }
    }

    /**
     * Base type for every download failure; url names the URL that was being used when it failed,
     * where one was set.
     */
    public static class DownloadException extends Exception {
        public DownloadException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }

        public String url;
    }

    /**
     * Thrown when the reported file size is larger than the free space.
     */
    public static class NotEnoughSpaceDownloadException extends DownloadException {
        public NotEnoughSpaceDownloadException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }
    }

    /**
     * Wraps connection, HTTP and SSL failures.
     */
    public static class NetworkDownloadException extends DownloadException {
        public NetworkDownloadException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }
    }

    /**
     * Wraps temp file, write, delete and copy failures.
     */
    public static class FileIODownloadException extends DownloadException {
        public FileIODownloadException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }
    }

    /**
     * Listener base with empty callbacks, so a subscriber overrides only the events it needs.
     */
    public abstract static class DownloadServiceEventSync extends EventSync {

        public void onFileEvent(String type) {}

        public void onQueueEvent(String type) {}

        public void onFailed(String file) {}

        public void onProgressEvent(int progress, String url) {}

        public void onQueueEmptied() {}

        public void onDownloadStarted(String file) {}

        public void onDownloadComplete(String file) {}

        public void onDownloadFinished(String file) {}

        public void onBulkDownloadFinished() {}
    }

    /**
     * Starts the background download thread if it is not running and the network is available.
     */
    public final void startDownloadThread() {
        // Does nothing while threadRunning is true. With a network, it clears stopRequested and
        // any error notification, sets threadRunning before the worker starts so that a second
        // call cannot launch another, and runs the worker in the background. Without a network, it
        // reports the failure only when requests are waiting.
        synchronized (this) {
            if (!threadRunning) {
                if (NetworkUtils.isNetworkAvailable()) {
                    synchronized (this) {
                        stopRequested = false;
                    }

                    ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(ERROR_NOTIFICATION_ID);
                    threadRunning = true;
                    ThreadUtils.executeInBackground(new ResultClickListener(this));
                } else {
                    logger.info("Not starting download thread - network NOT available.");

                    // An empty queue with no network is only logged, so opening the service
                    // offline does not show an error.
                    if (!queue.isEmpty()) {
                        notifyQueueEvent(DOWNLOAD_FAILED, getString(R.string.network_not_available));
                        showErrorNotification(getString(R.string.download_error), getString(R.string.network_not_available));
                    }
                }
            }
        }
    }

    // Clears active HTTP connection
    public final void clearConnection(HttpURLConnection connection) {
        // The identity check keeps a newer connection published by another step from being cleared
        // by an older one's cleanup.
        if (activeConnection == connection) {
            activeConnection = null;
        }
    }

    // Shows a notification showing download progress in status bar
    public final void showDownloadNotification(String status) {

        // The first call of a session builds the notification and always promotes the service to
        // the foreground with it. It posts the notification separately only when the user setting
        // allows it. On Android 11 and later it declares the dataSync type.
        if (downloadNotification == null) {
            cancelDownloadNotification();
            createNotificationChannel();

            // With the setting off, the notification is built with no title or large icon and is
            // used only for startForeground.
            boolean showStatus = UserSettings.getBoolean("showDownloadStatusNotifications");

            downloadNotification = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID);
            downloadNotification.setSmallIcon(android.R.drawable.stat_sys_download);

            if (showStatus) {
                downloadNotification.setContentTitle(status);

                Bitmap raw = BitmapFactory.decodeResource(getResources(), R.drawable.about_lcm_libraries);
                downloadNotification.setLargeIcon(raw);
            }

            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Notification n = downloadNotification.build();


            if (showStatus)
                nm.notify(DOWNLOAD_NOTIFICATION_ID, n);


            ServiceCompat.startForeground(
                    this,
                    DOWNLOAD_NOTIFICATION_ID,
                    n,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                            ? ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                            : 0
            );

            // reset the notification error logged flag
            notificationErrorLogged = false;
        }

        // if the download notification exists
        if (downloadNotification != null && UserSettings.getBoolean("showDownloadStatusNotifications")) {
            // Later calls, and the first one too, only change the title when the setting is on; a
            // failure to post is logged once per session.
            downloadNotification.setContentTitle(status);

            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            try {
                nm.notify(DOWNLOAD_NOTIFICATION_ID, downloadNotification.build());
            } catch (Exception e) {

                // Only log it once to avoid filling up the log file on high volume download.
                if (!notificationErrorLogged) {
                    notificationErrorLogged = true;
                    logger.error("Failed to update download notification.", e);
                }

            }
        }
    }

    /**
     * Shows a 0 to 100 progress bar from the fraction, for example 0.37 giving 37, and clears the
     * content text. Nothing happens before showDownloadNotification has built the builder or while
     * the setting is off.
     */
    public final void updateDownloadNotification(float progress) {

        // if the download notification exists
        if (downloadNotification != null && UserSettings.getBoolean("showDownloadStatusNotifications")) {
            downloadNotification.setContentText(null);
            downloadNotification.setProgress(100, (int) (progress * 100), false);

            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            try {
                nm.notify(DOWNLOAD_NOTIFICATION_ID, downloadNotification.build());
            } catch (Exception e) {

                // Only log it once to avoid filling up the log file on high volume download.
                if (!notificationErrorLogged) {
                    notificationErrorLogged = true;
                    logger.error("Failed to update download notification.", e);
                }

            }
        }
    }

    /**
     * Notifier typed to DownloadServiceEventSync listeners; the shared EVENT_NOTIFIER instance is
     * the one used throughout the service.
     */
    public static class DownloadServiceEventNotifier extends EventNotifier<DownloadServiceEventSync> {

    }
}
