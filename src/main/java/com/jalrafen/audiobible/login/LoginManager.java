/*
 * Serves account, organization and content requests, reached as a singleton through Managers. Most
 * public request methods first check sign-in (checkUserLoggedIn) and the network. A missing
 * network is reported at once through the callback as code 1000; otherwise the work goes to a
 * worker task via ManagerHelper.runWorker, tagged with a mode byte. downloadAppContent,
 * downloadUserFile, putUserContentItem, submitFeedback and sendPendingRentals instead do their
 * network I/O on the calling thread, so callers need a background thread. Organization data lives
 * in OrganizationSettings, shared with DefaultOrganizationCallback, and changes to it and to
 * sign-in state are announced through LoginStatusNotifier events.
 */
package com.jalrafen.audiobible.login;

import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.text.TextUtils;
import android.util.Base64;

import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.data.settings.OrganizationSettings;
import com.jalrafen.audiobible.login.appcontent.BibleAppContentItem;
import com.jalrafen.audiobible.login.appcontent.PackageDataContentItem;
import com.jalrafen.audiobible.login.identity.Configuration;
import com.jalrafen.audiobible.manager.IManager;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.network.PAAEndpoint;
import com.jalrafen.audiobible.network.PAAManager;
import com.jalrafen.audiobible.storage.StorageManager;
import com.jalrafen.audiobible.util.AnalyticsTracker;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.audiobible.util.NetworkUtils;
import com.jalrafen.audiobible.util.ThreadUtils;
import com.jalrafen.billing.Product;
import com.jalrafen.fscommon.AppContent.AppContentItem;

import java.net.URLEncoder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import net.openid.appauth.connectivity.ConnectionBuilder;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.dortefen.lcmbible.R;

import unnamed.ChangePasswordTask;
import unnamed.FeedbackSendTask;
import unnamed.LoginRequestTask;
import unnamed.LoginStatusEvent;
import unnamed.LoginTask;
import unnamed.ProductSaveTask;
import unnamed.ReviewRequestListener;
import unnamed.ServerRequestTask;
import unnamed.ServerSyncTask;
import unnamed.TokenRequestTask;

public class LoginManager extends LoginManagerHelper implements IManager {
    public static final int noError = 0;

    public boolean initialized;

    public CancellationSignal cancellationSignal;

    /**
     * Runs the organization check each time the application raises an event sync. shutdown
     * detaches it, but only while initialized is true.
     */
    public final BibleApplication.BibleApplicationEventSync appSyncListener = new BibleApplication.BibleApplicationEventSync() {
        @Override
        public void onEventSync() {
            checkForOrgUpdates();
        }
    };

    static {
        // Runs once when the class loads, so both content classes are registered with the factory,
        // each under its type string, before this manager turns any app content JSON into items.
        AppContentItem.AppContentFactory.register(PackageDataContentItem.class, "application/fs.bible.package.data");
        AppContentItem.AppContentFactory.register(BibleAppContentItem.class, "application/fs.bible");
    }

    /**
     * Holds the result of starting a device authorization. Only the device code, the user code and
     * a derived account-creation URL are kept; expiresIn and verificationUriComplete are not
     * stored.
     */
    public static class DeviceFlowInitializationData {
        public final String deviceCode;
        public final String userCode;
        public final String verificationUrl;

        public DeviceFlowInitializationData(int expiresIn, String verificationUri, String deviceCode, String userCode, String verificationUriComplete) {
            this.deviceCode = deviceCode;
            this.userCode = userCode;
            // Every occurrence of "device" in the verification URI is replaced. A URI ending in
            // /device with user code ABC12 becomes
            // .../Account/Create?returnurl=%2Fdevice%3FuserCode%3DABC12, whose return URL
            // percent-decodes to /device?userCode=ABC12.
            String createUrl = verificationUri.replace("device", "Account/Create?returnurl=%2Fdevice%3FuserCode%3D" + userCode);
            this.verificationUrl = createUrl;
        }
    }

    /**
     * Builds a form-encoded body that starts with client_id, client_secret, scope and description.
     * These come from the identity Configuration and from the device's manufacturer and model.
     * Each extra field is appended in order as &key=value, and only the value is URL-encoded, so
     * keys must already be form-safe. For maker "Maker" and model "M 2" the description is
     * Maker+M+2, because URLEncoder turns spaces into plus signs.
     */
    public static String buildRequestBody(Map.Entry<String, String>... extraFields) {
        Configuration configuration = Configuration.Companion.getInstance(BibleApplication.getInstance());

        try {
            String encodedClientId = URLEncoder.encode(configuration.clientId, "UTF-8");
            String encodedClientSecret = URLEncoder.encode(configuration.clientSecret, "UTF-8");

            String encodedScope = URLEncoder.encode(configuration.scope, "UTF-8");
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            String encodedDisplayName = URLEncoder.encode(manufacturer + " " + model, "UTF-8");

            String baseParams = "client_id=" + encodedClientId +
                    "&client_secret=" + encodedClientSecret +
                    "&scope=" + encodedScope +
                    "&description=" + encodedDisplayName;

            StringBuilder builder = new StringBuilder(baseParams);

            for (Map.Entry<String, String> extraField : extraFields) {
                builder.append("&")
                        .append(extraField.getKey())
                        .append("=")
                        .append(URLEncoder.encode(extraField.getValue(), "UTF-8"));
            }

            return builder.toString();
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this empty body is reached
            // only in theory.
            return "";
        }
    }

    /**
     * Reads the whole stream as text. A null stream gives "", and a read failure gives the
     * exception's message instead of throwing.
     */
    public static String readStreamText(InputStream inputStream) {
        String text = "";

        if (inputStream != null) {
            try {
                String readTextResult = FileUtils.readText(inputStream);
                text = readTextResult;
                // The length test counts bytes in the platform default charset: a 199-byte text is
                // reinterpreted, and a 200-byte one is kept as read.
                if (text.getBytes().length < 200) {
                    // short texts are reinterpreted as UTF-16LE
                    byte[] bytes = text.getBytes();
                    String newText = new String(bytes, StandardCharsets.UTF_16LE);
                    text = newText;
                }
            } catch (Exception e) {
                text = e.getMessage();
            }
        }

        return text;
    }

    /**
     * Returns the instance registered with Managers; get() and manager() below are aliases of it.
     */
    public static LoginManager getInstance() {
        return Managers.get(LoginManager.class);
    }

    /**
     * Starts a background ServerSyncTask with mode 1. Offline, it returns without any report,
     * since there is no callback to tell.
     */
    public void requestServerCheck() {
        if (!NetworkUtils.isNetworkAvailable()) {
            BibleApplication context = BibleApplication.getInstance();
            String localizedString = context.getString(R.string.network_not_available);
            return;
        }

        ManagerHelper.runWorker(new ServerSyncTask(this, (byte) 1),false);
    }

    /**
     * Refreshes organization data first, and only then, for a signed-in user, starts the
     * user-specific ServerSyncTask with mode 2. The organization fetch is started before the login
     * check, so it runs for signed-out users too. Only UserNotLoggedInException ends the method
     * quietly; any other exception from checkUserLoggedIn still propagates.
     */
    public void checkForOrgUpdates() {
        if (!Managers.allInitialized()) {
            getLogger().warn("checkForOrgUpdates called before managers were initialized - skipping");
            return;
        }

        fetchOrganizationSettings(null);

        try {
            checkUserLoggedIn();
        } catch (Exception e) {
            // not logged in: skip the user-specific update
            if (e instanceof UserNotLoggedInException) {
                return;
            }
            throw e;
        }

        // Offline, the user sync is skipped without a report.
        if (!NetworkUtils.isNetworkAvailable()) {
            BibleApplication context = BibleApplication.getInstance();
            String localizedString = context.getString(R.string.network_not_available);
            return;
        }

        ManagerHelper.runWorker(new ServerSyncTask(this, (byte) 2),false);
    }

    /**
     * Downloads one app content item into the cache directory on the calling thread and returns
     * the absolute path of the written file, or null. The same outcome goes to the callback:
     * progress start, percentage updates, then the item with its local file set, or an error code.
     * The codes are 1000 for offline, 10 for not enough space, 3 for no connection, 6 for an I/O
     * failure during the transfer, and 2 for content that is unavailable or a file that is
     * missing.
     */
    public String downloadAppContent(AppContentItem appContentItem, CallbackWithProgressAndResult callback) {
        if (!NetworkUtils.isNetworkAvailable()) {
            handleCallbackError(callback, 1000, BibleApplication.getInstance().getString(R.string.network_not_available));
            return null;
        }

        final long requiredSpace = appContentItem.getRequiredDownloadAndWorkSize();
        final long availableSpace = Managers.get(StorageManager.class).getFreeSpace();
        final long availableCacheSpace = new File(StorageManager.getCacheDirPath()).getFreeSpace();
        // Both checks use <=, so equal space counts as too little: with 500 bytes required and
        // exactly 500 free, the download is refused with code 10. The cache volume must also hold
        // more than the item's size, because the file is written there.
        if (availableSpace <= requiredSpace || availableCacheSpace <= appContentItem.getSize()) {
            handleCallbackError(callback, 10, BibleApplication.getInstance().getString(R.string.not_enough_storage_space_to_download));
            return null;
        }

        String localFile = null;

        try {
            HttpURLConnection http;
            // An item with a URL is fetched directly; otherwise the content connection is opened
            // by the item's id.
            if (!appContentItem.getUrl().isEmpty()) {
                http = NetworkHelper.openConnection(appContentItem.getUrl());
            } else {
                http = NetworkHelper.openContentConnection(appContentItem.getId());
            }

            // A null connection ends as code 3 before any progress is reported.
            if (http == null) {
                handleCallbackError(callback, 3, BibleApplication.getInstance().getString(R.string.app_content_not_downloaded));
                return null;
            }

            try {
                handleCallbackProgressStart(callback, appContentItem);

                File tmpFile;
                // A server filename is resolved inside the cache directory, and its canonical path
                // must stay under that directory. A name like ../x canonicalizes outside it,
                // throws, and ends as error 6 through the catch below. Without a server filename,
                // a new uniquely named appcontent*.tmp file is used.
                if (appContentItem.getServerFilename() != null && appContentItem.getServerFilename().length() > 0) {
                    StorageManager storageManager = Managers.get(StorageManager.class);

                    String saveDir = StorageManager.getCacheDirPath();
                    tmpFile = new File(saveDir, appContentItem.getServerFilename());
                    String basePath = new File(saveDir).getCanonicalPath();
                    String filePath = tmpFile.getCanonicalPath();
                    if (!filePath.startsWith(basePath + File.separator)) {
                        throw new IOException("Invalid file name: " + appContentItem.getServerFilename());
                    }
                } else {
                    StorageManager storageManager = Managers.get(StorageManager.class);

                    String saveDir = StorageManager.getCacheDirPath();
                    try {
                        tmpFile = File.createTempFile("appcontent", ".tmp", new File(saveDir));
                    } catch (IOException e) {
                        throw e;
                    }
                }

                InputStream stream = new BufferedInputStream(http.getInputStream(), 65536);
                int size = appContentItem.getSize();

                byte buf[] = new byte[65536];
                int len = 0;
                int totalLen = 0;

                try (FileOutputStream fileWriter = new FileOutputStream(tmpFile);
                     BufferedOutputStream writeOut = new BufferedOutputStream(fileWriter)) {
                    while((len = stream.read(buf)) >= 0) {
                        if (len > 0) {
                            writeOut.write(buf, 0, len);

                            totalLen += len;
                            // The percentage uses the item's declared size and is sent after every
                            // non-empty read; for example, after 32768 of 131072 bytes it reports
                            // 25.0.
                            float percentDone = (float) totalLen / size * 100.0f;
                            handleCallbackWithProgress(callback, appContentItem, percentDone);
                        }
                    }

                    // Flushing the buffer and syncing the descriptor put the bytes on storage
                    // before the path is handed out. The explicit close is repeated by
                    // try-with-resources, which has no further effect.
                    FileDescriptor fd = fileWriter.getFD();
                    writeOut.flush();
                    fd.sync();
                    writeOut.close();
                }

                // On success the path is stored on the item before the callback runs, so the item
                // the callback receives already carries its local file.
                if (tmpFile.exists()) {
                    localFile = tmpFile.getAbsolutePath();
                    appContentItem.setLocalFile(localFile);

                    handleCallbackWithResult(callback, appContentItem);
                } else {
                    localFile = null;
                    handleCallbackError(callback, 2, BibleApplication.getInstance().getString(R.string.app_content_not_downloaded));
                }
            } catch(IOException e) {
                getLogger().error("error downloading app content", e);
                handleCallbackError(callback, 6, e.getMessage());
                localFile = null;
            } finally {
                // The connection is disconnected on every outcome of the transfer, including a
                // failed path check.
                http.disconnect();
            }
        } catch (IOException | NetworkHelper.ContentNotAvailableException e) {
            // Failures to open the connection, including content the server does not offer, map to
            // code 2, and localFile is still null here.
            handleCallbackError(callback, 2, BibleApplication.getInstance().getString(R.string.app_content_not_downloaded));
        }

        return localFile;
    }

    /**
     * Offline, reports 1000 at once; otherwise AppContentRequestTask runs on a worker with the
     * content type and the callback.
     */
    public void requestAppContent(String contentType, CallbackUIWithProgressAndResult callback) {
        if (!NetworkUtils.isNetworkAvailable()) {
            handleCallbackError(callback, 1000, BibleApplication.getInstance().getString(R.string.network_not_available));
            return;
        }
        ManagerHelper.runWorker(new AppContentRequestTask(this, contentType, callback), true);
    }

    /**
     * Opens a connection for the URI through the AppAuth ConnectionBuilder and asks for a JSON
     * response. setRequestMethod throws ProtocolException, an IOException, for a method
     * HttpURLConnection does not accept.
     */
    public static HttpURLConnection openJsonConnection(String uri, String method, ConnectionBuilder connectionBuilder) throws IOException {
        HttpURLConnection connection = connectionBuilder.openConnection(Uri.parse(uri));
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");
        return connection;
    }

    /**
     * Records a purchase time on an organization's billing product and saves it on a background
     * thread; unknown products are ignored. The time is written only when the product has none yet
     * (0) or its trial began after the last purchase. With lastPurchaseTime 300 and trialStartTime
     * 500 it is replaced; with trialStartTime 200 nothing changes and nothing is saved.
     */
    public static void recordProductPurchase(long purchaseTime, String organization) {
        BillingManager billingManager = BillingManager.getInstance();

        Product product = billingManager.getProduct(organization);
        if (product == null)
            return;

        if (product.lastPurchaseTime == 0 || product.trialStartTime > product.lastPurchaseTime) {
            product.setLastPurchaseTime(purchaseTime);
        } else {
            return;
        }

        ThreadUtils.executeInBackground(new ProductSaveTask(product, (byte) 0));
    }

    /**
     * checkUserLoggedIn runs before the network check, so a signed-out caller gets the exception
     * it raises rather than a callback; checkForOrgUpdates shows that exception can be
     * UserNotLoggedInException. The same order holds in every other method here that starts with
     * checkUserLoggedIn.
     */
    public void requestAccountStatus(final CallbackWithResult<List<RegisteredItem>> callback) {
        checkUserLoggedIn();
        if (!NetworkUtils.isNetworkAvailable()) {
            handleCallbackError(callback, 1000, BibleApplication.getInstance().getString(R.string.network_not_available));
            return;
        }

        ManagerHelper.runWorker(new ServerRequestTask(this, callback, (byte) 3),false);
    }

    /**
     * No sign-in check here, only the network one; the service id goes to LoginRequestTask with
     * mode 2.
     */
    public void requestServiceWithId(String serviceId, CallbackWithResult callback) {
        if (!NetworkUtils.isNetworkAvailable()) {
            handleCallbackError(callback, 1000, BibleApplication.getInstance().getString(R.string.network_not_available));
            return;
        }

        ManagerHelper.runWorker(new LoginRequestTask(this, serviceId, callback, (byte) 2),true);
    }

    /**
     * The profile request runs as ReviewRequestListener with mode 13, the same task type that
     * postInitialize starts with mode 14 and no callback.
     */
    public void requestUserProfile(CallbackUIWithResult callback) {
        if (!NetworkUtils.isNetworkAvailable()) {
            handleCallbackError(callback, 1000, BibleApplication.getInstance().getString(R.string.network_not_available));
            return;
        }

        ManagerHelper.runWorker(new ReviewRequestListener(this, callback, (byte) 13),false);
    }

    /**
     * requestUserItemList and getUserItem below differ only in the LoginTask mode byte, 1 here and
     * 0 there.
     */
    public void requestUserItemList(final String contentType, final CallbackUIWithResult callback) {
        checkUserLoggedIn();
        if (!NetworkUtils.isNetworkAvailable()) {
            handleCallbackError(callback, 1000, BibleApplication.getInstance().getString(R.string.network_not_available));
            return;
        }

        ManagerHelper.runWorker(new LoginTask(this, contentType, callback, (byte) 1),false);
    }

    public void getUserItem(String contentType, CallbackUIWithResult callback) {
        checkUserLoggedIn();

        if (!NetworkUtils.isNetworkAvailable()) {
            handleCallbackError(callback, 1000, BibleApplication.getInstance().getString(R.string.network_not_available));
            return;
        }

        ManagerHelper.runWorker(new LoginTask(this, contentType, callback, (byte) 0),false);
    }

    /**
     * Fetches a user's file on the calling thread and returns the absolute path of the local copy.
     * It returns null when offline, on a non-200 status, or on an I/O error. Items without a
     * fileUrl are fetched through NetworkHelper with the client info. Items with one are streamed
     * straight into a serverfile*.tmp file in the cache directory.
     */
    public String downloadUserFile(UserContentItem userContentItem) {
        checkUserLoggedIn();

        if (!NetworkUtils.isNetworkAvailable()) {
            return null;
        }

        String localFile = null;

        if (userContentItem.fileUrl.isEmpty()) {
            JSONObject jsonObject = getClientInfo();

            try {
                localFile = NetworkHelper.downloadUserFile(jsonObject, userContentItem);
            } catch (Exception e) {
                getLogger().error("error getting user file", e);
            }
        } else {
            HttpURLConnection conn = null;
            File tmpFile = null;
            try {
                StorageManager storageManager = Managers.get(StorageManager.class);

                String saveDir = StorageManager.getCacheDirPath();
                tmpFile = File.createTempFile("serverfile", ".tmp", new File(saveDir));

                conn = NetworkHelper.openConnection(userContentItem.fileUrl);

                // A non-200 status returns null, and the finally block still disconnects and
                // deletes the empty temp file, because localFile is null.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }

                InputStream httpStream = conn.getInputStream();

                int bufSize = 65536;
                byte buf[] = new byte[bufSize];
                try (FileOutputStream fileWriter = new FileOutputStream(tmpFile)) {
                    FileDescriptor fd = fileWriter.getFD();
                    int len = 0;
                    while((len = httpStream.read(buf)) >= 0) {
                        if (len > 0) {
                            fileWriter.write(buf, 0, len);
                        }
                    }

                    // The file is written unbuffered in 64 KiB chunks and is flushed and synced
                    // before its path is trusted.
                    fileWriter.flush();
                    fd.sync();
                    fileWriter.close();
                }
                httpStream = null;

                if (tmpFile.exists()) {
                    localFile = tmpFile.getAbsolutePath();
                }
            } catch (IOException e) {
                NetworkHelper.getLogger().error("getUserFileFromServer", e);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
                // Any failure after the temp file was created removes it, so only a successful
                // download leaves a file behind.
                if (localFile == null && tmpFile != null)
                    tmpFile.delete();
            }
        }

        return localFile;
    }

    /**
     * Uploads one user content item to "PutUserContentItemEx" as a multipart form on the calling
     * thread. It returns the server's copy, parsed from the response's "userItem", or null when
     * offline, when the local file is missing, or on any failure. An item with a file that is not
     * deleted has the file attached zipped, and the zip is removed in finally whatever the
     * outcome.
     */
    public UserContentItem putUserContentItem(UserContentItem userContentItem) {
        checkUserLoggedIn();

        if (!NetworkUtils.isNetworkAvailable()) {
            return null;
        }

        UserContentItem updatedItem = null;

        JSONObject clientInfo = getClientInfo();
        NetworkHelper.ServiceResponse serviceResponse = new NetworkHelper.ServiceResponse();
        String url = NetworkHelper.buildServiceUrl("PutUserContentItemEx", PAAManager.getEndpointUrl(PAAEndpoint.EndpointType.Login));
        String zipFile = null;

        try {
            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            builder.addFormDataPart("ClientInfo", clientInfo.toString());
            builder.addFormDataPart("UserContentItem", userContentItem.toJson().toString());

            // A deleted item is sent without its file, even when hasFile is true.
            if (userContentItem.hasFile && !userContentItem.deleted) {
                if (!new File(userContentItem.localFile).exists()) {
                    NetworkHelper.getLogger().error("Sync error: file does not exist : " + userContentItem.localFile);
                    return null;
                }

                zipFile = userContentItem.localFile + ".zip";
                FileUtils.zipFiles(zipFile, new String[]{userContentItem.localFile});
                // The zip is built next to the local file as <localFile>.zip and is sent under the
                // file name feedback.zip whatever the item.
                builder.addFormDataPart("file", "feedback.zip", RequestBody.create(new File(zipFile), MediaType.parse("application/octet-stream")));
            }

            MultipartBody body = builder.build();
            Request request = new Request.Builder().url(url).post(body).build();
            OkHttpClient client = new OkHttpClient.Builder()
                    .readTimeout(20000L, TimeUnit.MILLISECONDS)
                    .writeTimeout(20000L, TimeUnit.MILLISECONDS)
                    .build();

            try (Response httpResponse = client.newCall(request).execute()) {
                if (httpResponse.isSuccessful()) {
                    if (httpResponse.body() != null) {
                        // The body is an envelope with a boolean "Error" and a "Response" object,
                        // and both are required. A body lacking either throws JSONException, which
                        // ends in the generic catch with code -1.
                        JSONObject resultJson = new JSONObject(httpResponse.body().string());
                        boolean error = resultJson.getBoolean("Error");
                        JSONObject responseJson = resultJson.getJSONObject("Response");
                        if (error) {
                            serviceResponse.errorCode = responseJson.optInt("ErrorCode");
                            serviceResponse.errorMessage = LoginManagerHelper.getErrorMessage(serviceResponse.errorCode, responseJson.optString("Error"));
                            String innerError = responseJson.optString("InnerError");
                            if (!innerError.isEmpty()) {
                                // Example: ErrorCode 7 with InnerError "timeout" gives the
                                // helper's message for 7 followed by " : timeout".
                                serviceResponse.errorMessage = serviceResponse.errorMessage + " : " + innerError;
                            }
                        } else {
                            serviceResponse.response = responseJson;
                        }
                    }
                } else {
                    // A non-2xx HTTP status makes the status code and reason phrase the error.
                    serviceResponse.errorCode = httpResponse.code();
                    serviceResponse.errorMessage = httpResponse.message();
                }
            }
        } catch (IOException e) {
            // Transport failures are reported to PAAManager as Network errors, and anything else,
            // including malformed JSON, as Other; both set errorCode -1.
            NetworkHelper.getLogger().error("sendPOSTRequestToServer error", e);
            serviceResponse = new NetworkHelper.ServiceResponse();
            serviceResponse.errorCode = -1;
            serviceResponse.errorMessage = e.getLocalizedMessage();
            PAAManager.reportError(PAAEndpoint.EndpointType.Login, PAAManager.ErrorType.Network);
        } catch (Exception e) {
            NetworkHelper.getLogger().error("sendPOSTRequestToServer error", e);
            serviceResponse = new NetworkHelper.ServiceResponse();
            serviceResponse.errorCode = -1;
            serviceResponse.errorMessage = e.getLocalizedMessage();
            PAAManager.reportError(PAAEndpoint.EndpointType.Login, PAAManager.ErrorType.Other);
        } finally {
            if (zipFile != null) {
                new File(zipFile).delete();
            }
        }

        // Parsing has its own try, so a successful response without a usable "userItem" is logged
        // and returns null.
        if (!serviceResponse.hasError()) {
            try {
                updatedItem = UserContentItem.fromJson(serviceResponse.response.optJSONObject("userItem"));
            } catch (Exception e) {
                getLogger().error("Sync error updating content", e);
            }
        }

        return updatedItem;
    }

    /**
     * ChangePasswordTask carries both this item update (mode 4) and the product purchase below
     * (mode 3). The two take different arguments: the content type and data here, the code and
     * product there.
     */
    public void updateUserItem(final String contentType, final String contentData, CallbackUIWithResult callback) {
        checkUserLoggedIn();

        if (!NetworkUtils.isNetworkAvailable()) {
            handleCallbackError(callback, 1000, BibleApplication.getInstance().getString(R.string.network_not_available));
            return;
        }

        ManagerHelper.runWorker(new ChangePasswordTask(this, contentType, contentData, callback, (byte) 4),false);
    }

    public void requestProductPurchase(final Product product, String code, CallbackWithResult callback) {
        if (!NetworkUtils.isNetworkAvailable()) {
            handleCallbackError(callback, 1000, BibleApplication.getInstance().getString(R.string.network_not_available));
            return;
        }
        ManagerHelper.runWorker(new ChangePasswordTask(this, code, product, callback, (byte) 3),false);
    }

    /**
     * Unlike the checkUserLoggedIn methods, this one reports a signed-out user through the
     * callback with code 5 instead of throwing.
     */
    public void requireLogin(String action, final CallbackWithResult<RegisteredItem> callback) {
        if (!isLoggedIn()) {
            handleCallbackError(callback, 5, BibleApplication.getInstance().getString(R.string.user_not_logged_in));
            return;
        }
        if (!NetworkUtils.isNetworkAvailable()) {
            handleCallbackError(callback, 1000, BibleApplication.getInstance().getString(R.string.network_not_available));
            return;
        }

        ManagerHelper.runWorker(new LoginRequestTask(this, action, callback, (byte) 5),false);
    }

    /**
     * The PIN goes to LoginRequestTask with mode 1, and the callback receives a Boolean.
     */
    public void requestOrgUpdate(String pinCode, CallbackWithResult<Boolean> callback) {
        checkUserLoggedIn();

        if (!NetworkUtils.isNetworkAvailable()) {
            handleCallbackError(callback, 1000, BibleApplication.getInstance().getString(R.string.network_not_available));
            return;
        }
        ManagerHelper.runWorker(new LoginRequestTask(this, pinCode, callback, (byte) 1),false);
    }

    /**
     * The caller's callback receives the outcome of TokenRequestTask run on a worker.
     */
    public void requestLoginToken(String u, String p, boolean grantOfflineAccess, final CallbackUIWithResult callback) {
        if (!NetworkUtils.isNetworkAvailable()) {
            handleCallbackError(callback, 1000, BibleApplication.getInstance().getString(R.string.network_not_available));
            return;
        }

        ManagerHelper.runWorker(new TokenRequestTask(this, u, p, grantOfflineAccess, callback),false);
    }

    /**
     * Closes any current session first and then requests a token, whichever way the sign-out ends.
     * With a session but no network, syncLoginState reports 1000, and requestLoginToken then
     * reports 1000 to the caller's callback as well.
     */
    public void refreshAndSignIn(String u, String p, boolean grantOfflineAccess, final CallbackUIWithResult callback) {
        syncLoginState(new Callback() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                requestLoginToken(u, p, grantOfflineAccess, callback);
            }

            @Override
            public void onComplete() {
                requestLoginToken(u, p, grantOfflineAccess, callback);
            }
        });
    }

    /**
     * Takes the user id and client id either from a three-part access token or, when no token is
     * given, from jsonObject's "lt" and "sub". It then stores them with the names and email in the
     * user info, saves it, sets the analytics user and raises LoginStatusEvent 6 with the email.
     * When either id ends up empty only an error is logged and the callback is not called. That
     * includes a token that does not split into exactly three parts or whose parts are not JSON.
     */
    public void handleLoginToken(JSONObject jsonObject, String accessToken, final Callback callback) {
        String tempUserId = null;
        String tempUserSid = null;

        if (!TextUtils.isEmpty(accessToken)) {
            String[] token_parts = accessToken.split("\\.");
            JSONObject oauthToken = null;
            // Only the first two dot-separated parts are decoded and wrapped as {"header": ...,
            // "payload": ...}; the third part is not read.
            if (token_parts.length == 3) {
                String id_XXX = token_parts[0];
                String claim_XXX = token_parts[1];

                // Token parts are URL-safe Base64.
                id_XXX = new String(Base64.decode(id_XXX, Base64.URL_SAFE));
                claim_XXX = new String(Base64.decode(claim_XXX, Base64.URL_SAFE));

                try {
                    JSONObject idjObj = new JSONObject(id_XXX);
                    JSONObject claimjObj = new JSONObject(claim_XXX);
                    oauthToken = new JSONObject();
                    oauthToken.put("header", idjObj);
                    oauthToken.put("payload", claimjObj);
                } catch (JSONException e) {
                    getLogger().error("Could not parse access token", e);
                    oauthToken = null;
                }
            }

            if (oauthToken != null) {
                JSONObject payload = oauthToken.optJSONObject("payload");
                // The ids come from the payload's "lt" and "fs_lcid" claims; payload was put just
                // above, so it is present here.
                tempUserId = Objects.requireNonNull(payload).optString("lt");
                tempUserSid = payload.optString("fs_lcid");
            }

        } else {
            tempUserId = jsonObject.optString("lt");
            tempUserSid = jsonObject.optString("sub");
        }

        if (TextUtils.isEmpty(tempUserId) || TextUtils.isEmpty(tempUserSid)) {
            getLogger().error("Identity: Unable to get login token and/or client id");
        } else {
            String lastName = "";
            String firstName = "";
            String login = "";
            String email = "";

            // isNull is true for both a missing key and a JSON null, so such a name stays ""
            // instead of becoming the text "null" that optString returns for a JSON null.
            if (!jsonObject.isNull("family_name")) {
                lastName = jsonObject.optString("family_name");
            }

            if (!jsonObject.isNull("given_name")) {
                firstName = jsonObject.optString("given_name");
            }

            // user_name and email have no null check and take optString's result directly.
            login = jsonObject.optString("user_name");
            email = jsonObject.optString("email");

            getUserInfo().loginToken = tempUserId;
            getUserInfo().clientId = tempUserSid;
            getUserInfo().lastName = lastName;
            getUserInfo().firstName = firstName;
            getUserInfo().userName = login;
            getUserInfo().email = email;

            getUserInfo().save();

            AnalyticsTracker.getInstance().setUserId(tempUserSid);
            AnalyticsTracker.getInstance().logEvent(0, "user", "user login", null);

            ((LoginStatusNotifier) getNotifier()).notifyEvent(new LoginStatusEvent(email, (byte) 6));

            // A null callback is allowed; the login is still stored and announced.
            if (callback != null) {
                handleCallback(callback);
            }
        }
    }

    /**
     * Works like refreshAndSignIn: the previous session is closed first, and the token is handled
     * whatever the outcome of that step.
     */
    public void loginWithToken(JSONObject jsonObject, String accessToken, final Callback callback) {
        syncLoginState(new Callback() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                handleLoginToken(jsonObject, accessToken, callback);
            }

            @Override
            public void onComplete() {
                handleLoginToken(jsonObject, accessToken, callback);
            }
        });
    }

    /**
     * Ends the current session. Signed in and online, the client info is captured and the local
     * user info and analytics user id are cleared at once; FeedbackSendTask with mode 11 then
     * reports to the callback. Signed in but offline, the callback gets error 1000 and nothing is
     * cleared. Already signed out, the user info is cleared again, the callback completes,
     * LoginStatusEvent 4 is raised and the default organization is restored.
     */
    public void syncLoginState(final Callback callback) {
        if (isLoggedIn()) {
            if (NetworkUtils.isNetworkAvailable()) {
                // Captured before clear() runs on the next line, so it reflects the state as it
                // was before the sign-out.
                JSONObject jsonObject = getClientInfo();

                getUserInfo().clear();

                AnalyticsTracker.getInstance().setUserId(null);

                ManagerHelper.runWorker(new FeedbackSendTask(this, jsonObject, callback, (byte) 11),false);
            } else {
                handleCallbackError(callback, 1000, BibleApplication.getInstance().getString(R.string.network_not_available));
                return;
            }
        } else {
            getUserInfo().clear();

            AnalyticsTracker.getInstance().setUserId(null);

            handleCallback(callback);

            ((LoginStatusNotifier) getNotifier()).notifyEvent(new LoginStatusEvent(getUserInfo().email, (byte) 4));

            revertToDefaultOrganization();
        }
    }

    /**
     * Starts ResultClickListener on a worker to fetch organization settings. The callers here,
     * checkForOrgUpdates and updateOrganization, pass null, and offline that null callback goes to
     * handleCallbackError.
     */
    public void fetchOrganizationSettings(CallbackWithResult callback) {
        if (!NetworkUtils.isNetworkAvailable()) {
            handleCallbackError(callback, 1000, BibleApplication.getInstance().getString(R.string.network_not_available));
            return;
        }

        ManagerHelper.runWorker(new ResultClickListener(this, callback), false);
    }

    /**
     * Listeners learn of the reset through LoginStatusEvent 5, the same event that follows menu
     * changes in updateOrganization and DefaultOrganizationCallback.
     */
    public void revertToDefaultOrganization() {
        getLogger().info("Reverting to default organization");

        OrganizationSettings.Companion.resetToDefault();

        ((LoginStatusNotifier) getNotifier()).notifyEvent(new LoginStatusEvent((byte) 5));
    }

    /**
     * Applies an organization record from the server to OrganizationSettings and returns whether
     * the settings changed. It returns false for null input or an unchanged record. When the id or
     * timestamp is missing, it resets to the default organization and returns true. Otherwise it
     * replaces the id, name, description, image, timestamp, default book, policy URL and assets,
     * reloads the menu and raises LoginStatusEvent 5.
     */
    public boolean updateOrganization(JSONObject responseJObj) {
        if (responseJObj == null) {
            return false;
        }

        String orgID = responseJObj.optString("OrganizationID");
        String orgTimestamp = "";
        // Both spellings of the timestamp key are accepted, and "OganizationTimestamp" wins when
        // both are present.
        if (responseJObj.has("OganizationTimestamp")) {
            orgTimestamp = responseJObj.optString("OganizationTimestamp");
        } else {
            orgTimestamp = responseJObj.optString("OrganizationTimestamp");
        }

        // A record without an id or a timestamp resets to defaults and fetches the default
        // organization's data again.
        if (orgID.isEmpty() || orgTimestamp.isEmpty()) {
            OrganizationSettings.Companion.resetToDefault();
            ((LoginStatusNotifier) getNotifier()).notifyEvent(new LoginStatusEvent((byte) 5));
            fetchOrganizationSettings(null);
            return true;
        }

        String registeredOrgID = OrganizationSettings.Companion.getOrgSetting("OrgSettingsOrgID");
        String registeredOrgTimestamp = OrganizationSettings.Companion.getOrgSetting("OrgSettingsOrgTimestamp");

        // The condition reduces to "same id and same timestamp": the id is compared ignoring case
        // and the timestamp exactly. A stored id "Abc" with timestamp "t1", against a received
        // "abc" with "t1", returns false. A received "t2" falls through and rewrites everything.
        if (orgID.equalsIgnoreCase(registeredOrgID) && (!orgID.equalsIgnoreCase(registeredOrgID) || orgTimestamp.equals(registeredOrgTimestamp))) {
            getLogger().info("Organization registered: " + orgID);
            return false;
        }

        String orgName = responseJObj.optString("OrganizationName");
        String orgDesc = responseJObj.optString("OrganizationDescription");
        String orgSmallImage = responseJObj.optString("OrganizationSmallImageUrl");
        String orgDefaultBook = responseJObj.optString("OrganizationDefaultBook");
        if (orgDefaultBook.isEmpty()) {
            orgDefaultBook = "";
        }

        String previousDefaultBook = OrganizationSettings.Companion.getOrgSetting("OrgSettingsDefaultBook");
        if (previousDefaultBook == null) { previousDefaultBook = ""; }

        OrganizationSettings.Companion.putOrgSetting("OrgSettingsDefaultBook", orgDefaultBook);

        // The comparison ignores case, so "john" to "John" sets nothing. A change such as "" to
        // "John" puts forceJumpToDefault into the caller's responseJObj, so the caller sees the
        // flag in the object it passed in.
        if (previousDefaultBook.compareToIgnoreCase(orgDefaultBook) != 0) {
            try {
                responseJObj.put("forceJumpToDefault", true);
            } catch (JSONException e) {
                getLogger().error("updateOrganization setting forceJumpToDefault", e);
            }
        }

        getLogger().info("Replacing registered organization - " + registeredOrgID + " with " + orgID);

        OrganizationSettings.Companion.putOrgSetting("OrgSettingsOrgID", orgID);
        OrganizationSettings.Companion.putOrgSetting("OrgSettingsOrgName", orgName);
        OrganizationSettings.Companion.putOrgSetting("OrgSettingsOrgDescription", orgDesc);
        OrganizationSettings.Companion.putOrgSetting("OrgSettingsOrgSmallImage", orgSmallImage);
        OrganizationSettings.Companion.putOrgSetting("OrgSettingsOrgTimestamp", orgTimestamp);

        // The three asset keys are cleared first, so an asset missing from the new record does not
        // survive from the previous organization.
        OrganizationSettings.Companion.putOrgSetting("OrgSettingsOrgMenu", null);
        OrganizationSettings.Companion.putOrgSetting("OrgSettingsOrgDynamicMenuImage", null);
        OrganizationSettings.Companion.putOrgSetting("OrgSettingsOrgPlaylist", null);
        OrganizationSettings.Companion.putOrgSetting("policyUrl", null);
        // The policy URL is read from the record's "privacyUrl" and is "" when that key is absent.
        String policyUrl = responseJObj.optString("privacyUrl", "");
        OrganizationSettings.Companion.putOrgSetting("policyUrl", policyUrl);

        // Assets arrive as a string holding a JSON array. An unparsable array is ignored as a
        // whole, a bad entry skips only that entry, and unknown types are ignored. A later entry
        // of a type overwrites an earlier one.
        String assetsStr = responseJObj.optString("OrganizationAssets");
        if (!assetsStr.isEmpty()) {
            try {
                JSONArray jsonArray = new JSONArray(assetsStr);
                for (int i = 0, length = jsonArray.length(); i < length; i++) {
                    try {
                        JSONObject jsonObj = jsonArray.getJSONObject(i);
                        String type = jsonObj.getString("type");
                        if (type.equalsIgnoreCase("dynamicMenu")) {
                            String val = jsonObj.getString("asset");
                            OrganizationSettings.Companion.putOrgSetting("OrgSettingsOrgMenu", val);
                        } else if (type.equalsIgnoreCase("menuImage")) {
                            String val = jsonObj.getString("asset");
                            OrganizationSettings.Companion.putOrgSetting("OrgSettingsOrgDynamicMenuImage", val);
                        } else if (type.equalsIgnoreCase("playlists")) {
                            String val = jsonObj.getString("asset");
                            OrganizationSettings.Companion.putOrgSetting("OrgSettingsOrgPlaylist", val);
                        }
                    } catch (JSONException e) {
                        // malformed asset entries are skipped
                    }
                }

            } catch (JSONException e) {
            }
        }

        // remove the cached images directory
        StorageManager storageManager = Managers.get(StorageManager.class);
        String imagesDir = FileUtils.combinePath(StorageManager.getCacheDirPath(), "images");
        // The parent of images/0 is the images directory itself.
        File cacheImagesDir = new File(imagesDir, Integer.toString(0)).getParentFile();
        if (cacheImagesDir != null && cacheImagesDir.exists()) {
            cacheImagesDir.delete();
        }

        // The menu reload and the event come after all settings are written, so listeners see the
        // complete new organization.
        OrganizationSettings.Companion.loadMenu();

        ((LoginStatusNotifier) getNotifier()).notifyEvent(new LoginStatusEvent((byte) 5));

        return true;
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Both timestamps are set to "", so the next comparison with a non-empty server timestamp
     * differs. The default organization and the registered organization data are then written
     * again.
     */
    @Override
    public void doUpdate() {
        AppSettings.Companion.getInt("previousBuild", 0);

        OrganizationSettings.Companion.putOrgSetting("OrgSettingsDynamicMenuDefaultsTimestampKey", "");
        OrganizationSettings.Companion.putOrgSetting("OrgSettingsOrgTimestamp", "");
    }

    /**
     * Starts the organization check, then pings the server with ServerRequestTask mode 0. The
     * ping's callback only logs. A failure, including offline, which is reported to it at once,
     * becomes a warning. On success, a signed-in user who is online also gets
     * ReviewRequestListener with mode 14 and no callback.
     */
    @Override
    public void postInitialize() {
        checkForOrgUpdates();

        CallbackWithResult<String> callback = new CallbackWithResult<String>() {
            @Override
            public void onError(int code, String detailedError) {
                getLogger().warn("Server not available: " + detailedError);

            }

            @Override
            public void onSuccess(final String response) {
                getLogger().info("Server available: " + response);

                if (isLoggedIn() && NetworkUtils.isNetworkAvailable()) {
                    ManagerHelper.runWorker(new ReviewRequestListener(LoginManager.this, null, (byte) 14),false);
                }
            }
        };

        if (!NetworkUtils.isNetworkAvailable()) {
            handleCallbackError(callback, 1000, BibleApplication.getInstance().getString(R.string.network_not_available));
            return;
        }

        ManagerHelper.runWorker(new ServerRequestTask(this, callback, (byte) 0),false);
    }

    /**
     * Detaches the sync listener and clears the flag only once; a second call finds initialized
     * false and does nothing.
     */
    @Override
    public void shutdown() {
        if (initialized) {
            BibleApplication.removeEventSyncListener(appSyncListener);
            initialized = false;
        }
    }

    /**
     * Null is returned unchanged. Only URLs whose scheme is https, in any case, get the parameters,
     * and other URLs are returned untouched.
     */
    public String appendAuthParams(String inputVal) {
        if (inputVal == null) {
            return inputVal;
        }

        String returnUrl = inputVal;

        if (inputVal.toLowerCase().startsWith("https://")) {
            // In an https URL containing fsli=1, the marker is replaced by the signed-in user's
            // fsuid, fslt, the fixed fsaid and the encoded device id as fsdid; a signed-out user
            // gets fsuid=no. The client id and login token are inserted as they are, while the
            // device id goes through NetworkHelper.encode.
            if (inputVal.toLowerCase().contains("fsli=1")) {
                if (isLoggedIn()) {
                    String userSid = getUserInfo().clientId;
                    String loginToken = getUserInfo().loginToken;
                    String AID = PAAManager.getDeviceId();
                    String drd = NetworkHelper.encode(AID);
                    returnUrl = inputVal.replace("fsli=1", "fsuid=" + userSid + "&fslt=" + loginToken + "&fsaid=com.example.listenapp&fsdid=" + drd);
                } else {
                    returnUrl = inputVal.replace("fsli=1", "fsuid=no");
                }
            }

            // The client id placeholder is filled only for a signed-in user. The email placeholder
            // is filled, URL-encoded, whenever an email is stored. Otherwise each placeholder
            // becomes empty.
            if (returnUrl.toUpperCase().contains("##EMAIL_ADDRESS##") || returnUrl.toUpperCase().contains("##CLIENT_ID##")) {
                String clientIDUrl = "";
                if (LoginManager.getInstance().isLoggedIn()) {
                    clientIDUrl = returnUrl.replace("##CLIENT_ID##", LoginManager.getInstance().getUserInfo().clientId);
                } else {
                    clientIDUrl = returnUrl.replace("##CLIENT_ID##", "");
                }

                if (LoginManager.getInstance().getUserInfo().email != null && !LoginManager.getInstance().getUserInfo().email.isEmpty()) {
                    returnUrl = clientIDUrl.replace("##EMAIL_ADDRESS##", NetworkHelper.encode(LoginManager.getInstance().getUserInfo().email));
                } else {
                    returnUrl = clientIDUrl.replace("##EMAIL_ADDRESS##", "");
                }
            }
        } else {
            getLogger().info("Request to add data to NON-https url. Skipping request: " + inputVal);
        }

        return returnUrl;
    }

    public static LoginManager get() {
        return getInstance();
    }

    public static LoginManager manager() {
        return getInstance();
    }

    /**
     * Same as appendAuthParams.
     */
    public String addLoginDetailsToUrlParams(String url) {
        return appendAuthParams(url);
    }

    /**
     * Records a use of a menu entry or feature in the analytics.
     */
    public void track(String tag) {
        AnalyticsTracker.getInstance().logEvent(0, "menu", tag, null);
    }

    /**
     * Called before an account request: the user must be signed in.
     */
    public void prepareRequest() {
        checkUserLoggedIn();
    }

    /**
     * Same as putUserContentItem.
     */
    public UserContentItem syncUserContentItem(UserContentItem userContentItem) {
        return putUserContentItem(userContentItem);
    }

    /**
     * Blocking: posts the feedback (and its attachment when it has one) to the login server's
     * "SubmitFeedback" as multipart form fields "ClientInfo" and "Feedback" (and "file"); the
     * callback gets the server's "message".
     */
    public void submitFeedback(Feedback feedback, CallbackWithResult<String> callback) {
        String url = NetworkHelper.buildServiceUrl("SubmitFeedback", PAAManager.getEndpointUrl(PAAEndpoint.EndpointType.Login));
        try {
            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            builder.addFormDataPart("ClientInfo", getClientInfo().toString());
            builder.addFormDataPart("Feedback", feedback.toJson().toString());
            if (feedback.hasAttachment()) {
                builder.addFormDataPart("file", new File(feedback.attachmentPath).getName(),
                        RequestBody.create(new File(feedback.attachmentPath), MediaType.parse("application/octet-stream")));
            }
            Request request = new Request.Builder().url(url).post(builder.build()).build();
            OkHttpClient client = new OkHttpClient.Builder()
                    .readTimeout(20000L, TimeUnit.MILLISECONDS)
                    .writeTimeout(20000L, TimeUnit.MILLISECONDS)
                    .build();
            try (Response httpResponse = client.newCall(request).execute()) {
                // A non-2xx status or an empty body is reported with the HTTP status code and
                // reason phrase.
                if (!httpResponse.isSuccessful() || httpResponse.body() == null) {
                    handleCallbackError(callback, httpResponse.code(), httpResponse.message());
                    return;
                }
                JSONObject resultJson = new JSONObject(httpResponse.body().string());
                JSONObject responseJson = resultJson.getJSONObject("Response");
                // Server-side errors carry their code in Response.ErrorCode, which
                // LoginManagerHelper.getErrorMessage turns into text.
                if (resultJson.getBoolean("Error")) {
                    handleCallbackError(callback, responseJson.optInt("ErrorCode"),
                            LoginManagerHelper.getErrorMessage(responseJson.optInt("ErrorCode"), responseJson.optString("Error")));
                } else {
                    handleCallbackWithResult(callback, responseJson.optString("message"));
                }
            }
        } catch (Exception e) {
            // Any exception, including malformed JSON, ends as code -1. IOExceptions are reported
            // to PAAManager as network errors and the rest as other errors.
            getLogger().error("submitFeedback", e);
            PAAManager.reportError(PAAEndpoint.EndpointType.Login, e instanceof IOException ? PAAManager.ErrorType.Network : PAAManager.ErrorType.Other);
            handleCallbackError(callback, -1, e.getLocalizedMessage());
        }
    }

    /**
     * Keeps a rental start that could not be sent ("pendingRentals" preferences, rental id to start
     * time); requestServerCheck sends them.
     */
    public static void savePendingRental(long startTime, String rentalId) {
        // Null or empty ids are dropped. Saving an id again replaces its start time, because the
        // id is the preference key.
        if (rentalId == null || rentalId.isEmpty()) {
            return;
        }
        BibleApplication.getAppContext().getSharedPreferences("pendingRentals", android.content.Context.MODE_PRIVATE)
                .edit().putLong(rentalId, startTime).apply();
    }

    /**
     * Only stores the start locally through savePendingRental; nothing is sent here.
     */
    public static void recordRentalStart(long startTime, String rentalId) {
        savePendingRental(startTime, rentalId);
    }

    /**
     * Blocking: sends the kept rental starts ("StartRental") and forgets those the server took.
     */
    public void sendPendingRentals() {
        android.content.SharedPreferences prefs = BibleApplication.getAppContext().getSharedPreferences("pendingRentals", android.content.Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            // Each entry is sent as RentalID and StartTime pairs. An entry whose request returns
            // an error stays stored and is tried again on the next call.
            NetworkHelper.ServiceResponse response = sendRequest("StartRental", "RentalID", entry.getKey(), "StartTime", entry.getValue());
            if (!response.hasError()) {
                prefs.edit().remove(entry.getKey()).apply();
            }
        }
    }

    /**
     * Joins the organization with the given id ("RegisterOrganization"); TRUE when the settings
     * changed.
     */
    public void registerOrganization(String orgId, CallbackWithResult<Boolean> callback) {
        checkUserLoggedIn();
        if (!NetworkUtils.isNetworkAvailable()) {
            handleCallbackError(callback, 1000, BibleApplication.getInstance().getString(R.string.network_not_available));
            return;
        }
        // The worker posts RegisterOrganization and passes a successful response to
        // updateOrganization. That return value becomes the callback result, so it is false when
        // the record matches the stored one or the response is null.
        ManagerHelper.runWorker(() -> {
            NetworkHelper.ServiceResponse response = sendRequest("RegisterOrganization", "OrganizationID", orgId);
            if (response.hasError()) {
                handleCallbackError(callback, response.errorCode, response.errorMessage);
            } else {
                handleCallbackWithResult(callback, updateOrganization(response.response));
            }
        }, false);
    }

    /**
     * The app content of a type ("GetAppContentList"), optionally narrowed by filter.
     */
    public void getAppContentList(String contentType, String filter, CallbackWithResult callback) {
        if (!NetworkUtils.isNetworkAvailable()) {
            handleCallbackError(callback, 1000, BibleApplication.getInstance().getString(R.string.network_not_available));
            return;
        }
        ManagerHelper.runWorker(() -> {
            // Items are built from the response's "items" array by
            // LoginRequestTask.parseAppContentItems.
            NetworkHelper.ServiceResponse response = sendRequest("GetAppContentList", "ContentType", contentType, "Filter", filter);
            if (response.hasError()) {
                handleCallbackError(callback, response.errorCode, response.errorMessage);
            } else {
                handleCallbackWithResult(callback, unnamed.LoginRequestTask.parseAppContentItems(response.response.optJSONArray("items")));
            }
        }, false);
    }

    /**
     * Looks up one app content item by id ("GetAppContentItemInfo") and downloads it.
     */
    public void getAppContentItemAsync(String contentId, CallbackWithProgressAndResult callback) {
        if (!NetworkUtils.isNetworkAvailable()) {
            handleCallbackError(callback, 1000, BibleApplication.getInstance().getString(R.string.network_not_available));
            return;
        }
        ManagerHelper.runWorker(() -> {
            NetworkHelper.ServiceResponse response = sendRequest("GetAppContentItemInfo", "ID", contentId);
            if (response.hasError()) {
                handleCallbackError(callback, response.errorCode, response.errorMessage);
                return;
            }
            // A response without "item" gives the factory an empty object, and a null item from
            // the factory ends as code 2. The download then runs on this same worker through
            // downloadAppContent, which reports progress and the result to the callback.
            AppContentItem item = AppContentItem.AppContentFactory.create(response.response.optJSONObject("item") != null ? response.response.optJSONObject("item") : new JSONObject());
            if (item == null) {
                handleCallbackError(callback, 2, BibleApplication.getInstance().getString(R.string.app_content_not_downloaded));
                return;
            }
            downloadAppContent(item, callback);
        }, false);
    }

    /**
     * The user's registered item of a registration id ("GetRegisteredItem"); null when not owned.
     */
    public void fetchRegisteredItem(String registrationId, CallbackWithResult<RegisteredItem> callback) {
        checkUserLoggedIn();
        if (!NetworkUtils.isNetworkAvailable()) {
            handleCallbackError(callback, 1000, BibleApplication.getInstance().getString(R.string.network_not_available));
            return;
        }
        ManagerHelper.runWorker(() -> {
            NetworkHelper.ServiceResponse response = sendRequest("GetRegisteredItem", "ItemID", registrationId);
            if (response.hasError()) {
                handleCallbackError(callback, response.errorCode, response.errorMessage);
            } else {
                JSONObject item = response.response.optJSONObject("registeredItem");
                // A response without "registeredItem" yields a null result, not an error.
                handleCallbackWithResult(callback, item != null ? unnamed.ServerRequestTask.parseRegisteredItem(item) : null);
            }
        }, false);
    }

    /**
     * The SKU is used directly as the registration id.
     */
    public void checkItemOwned(String sku, CallbackWithResult<RegisteredItem> callback) {
        fetchRegisteredItem(sku, callback);
    }

    // ---- tv area (TvLoginFragment): sign in / out and account deletion ----
    public void login(String username, String password, boolean refreshDataFromServer, CallbackUIWithResult callback) {
        refreshAndSignIn(username, password, refreshDataFromServer, callback);
    }

    /**
     * Signing out is syncLoginState, which reports to this callback.
     */
    public void logout(Callback callback) {
        syncLoginState(callback);
    }

    /**
     * Asks the login server to delete the account, then reports true to the callback.
     */
    public void deleteAccount(final String accountName, final String password, final CallbackUIWithResult<Boolean> callback) {
        // There is no sign-in or network check before the request. The outcome comes only from
        // sendRequest's response, read through isError, and nothing local is cleared on success.
        runWorker(() -> {
            NetworkHelper.ServiceResponse response = sendRequest("DeleteAccount", "Email", accountName, "Password", password);
            if (response.isError())
                handleCallbackError(callback, response.errorCode, response.errorMessage);
            else
                handleCallbackWithResult(callback, Boolean.TRUE);
        }, false);
    }
}
