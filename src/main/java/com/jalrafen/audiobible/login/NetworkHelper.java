package com.jalrafen.audiobible.login;

import android.os.Build;

import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.network.PAAEndpoint;
import com.jalrafen.audiobible.network.PAAManager;
import com.jalrafen.audiobible.storage.StorageManager;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.audiobible.util.NetworkUtils;

import java.net.URLEncoder;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers for the login and org endpoints. The request helpers report failures through
 * ServiceResponse.code and message instead of throwing.
 */
public final class NetworkHelper {
    public static Logger logger = null;

    /**
     * code 0 means success. Otherwise it holds a server ErrorCode, an HTTP status, -1 when the
     * request failed before a response was processed, or 123 when the response could not be
     * processed. content is set only on success.
     */
    public static class ServiceResponse {
        public int errorCode;
        public String errorMessage = "";
        public JSONObject response;

        public final boolean isError() {
            return this.errorCode != 0;
        }

        public final boolean hasError() {
            return isError();
        }

        /**
         * The server's "Response" object; null unless the request succeeded.
         */
        public final JSONObject getJson() {
            return response;
        }
    }

    /**
     * Thrown by getAppContent only for HTTP 404. Other non-200 statuses are just logged.
     */
    public static class ContentNotAvailableException extends Exception {
        public ContentNotAvailableException(String errorMessage, Throwable cause) {
            super(errorMessage, cause);
        }
    }

    /**
	 * Encodes a URL parameter.
	 *
	 * @param param Parameter to encode.
	 * @return Encoded URL parameter.
	 */
    public static String urlEncode(String param) {
        // Spaces become "+" and reserved characters are percent-encoded, so "a b&c" gives
        // "a+b%26c". If the encoding is unsupported, the value becomes "" instead of failing the
        // request.
        try {
            param = URLEncoder.encode(param, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            param = "";
        }
        return param;
    }

    public static String encode(String param) {
        return urlEncode(param);
    }

    public static String buildServiceUrl(String requestUrl, String endPoint) {
        return buildUrl(requestUrl, endPoint);
    }

    /**
     * GET request to the login server (same as sendGetRequestToLoginServer).
     */
    public static ServiceResponse get(String requestUrl) {
        return sendGetRequestToLoginServer(requestUrl);
    }

    /**
     * Opens a GET connection to a full URL (same as openGetConnection).
     */
    public static HttpURLConnection openConnection(String requestUrl) throws IOException {
        return openGetConnection(requestUrl);
    }

    /**
     * Opens the download of app content by its id (same as getAppContent).
     */
    public static HttpURLConnection openContentConnection(String contentId) throws ContentNotAvailableException {
        return getAppContent(contentId);
    }

    /**
     * Joins the endpoint and path with one "/": endpoint "E" and "GetUserFile" give
     * "E/GetUserFile". A non-https endpoint is only logged and the URL is built regardless.
     */
    public static String buildUrl(String requestUrl, String endPoint) {
        if (!endPoint.startsWith("https"))
            getLogger().error("Login server connection is NOT secure: "+endPoint);

        requestUrl = endPoint + "/"+requestUrl;
        return requestUrl;
    }

    /**
	 * Opens a HTTP GET connection.
	 *
	 * @param requestUrl   URL to fetch from.
	 * @return The HTTP connection.
	 * @throws IOException Mainly a networking error.
	 */
	public static HttpURLConnection openGetConnection(String requestUrl) throws IOException {
		// The returned connection is already connected. Callers read the status and body
		// themselves, and processResponse disconnects it.
		HttpURLConnection conn = NetworkUtils.createConnection(requestUrl, getUserAgent());
		conn.setRequestMethod("GET");
		conn.connect();
		return conn;
	}

    public static HttpURLConnection getAppContent(String contentId) throws ContentNotAvailableException {
        // Needs a current user session, whose token goes into the query as is. Only a 404 becomes
        // an exception. After an IOException the error is logged and reported, and conn is
        // returned as it stood, which is null if it never opened.
        UserSession userSession = LoginManager.getInstance().getUserSession();
        String requestUrl = buildUrl("GetAppContentItem/org.example.listeningapp?id=" + urlEncode(contentId) +
                "&t=" + urlEncode("") + "&u=" + userSession.loginToken, PAAManager.getEndpointUrl(PAAEndpoint.EndpointType.Login));
        HttpURLConnection conn = null;
        try {
            conn = openGetConnection(requestUrl);
            // check for error response code from server
            int responseCode = conn.getResponseCode();
            if (responseCode != 200) {
                getLogger().error("Error received while downloading app content: " + conn.getResponseMessage());
                if (responseCode == 404) {
                    conn.disconnect();
                    throw new ContentNotAvailableException("Content Not Available.", null);
                }
            }
        } catch (IOException e) {
            getLogger().error("getAppContentFromServer", e);
            PAAManager.reportError(PAAEndpoint.EndpointType.Login, PAAManager.ErrorType.Network);
        }
        return conn;
    }

    /**
     * Lazily creates the shared logger. This is not synchronized, so at worst two threads each
     * create one and the later assignment wins.
     */
    public static Logger getLogger() {
		if(logger == null)
			logger = LoggerFactory.getLogger(NetworkHelper.class);

		return logger;
	}

	/**
	 * Generate's a static userAgent string for all network requests
	 *
	 * @return The user agent string.
	 */
	public static String getUserAgent() {
		// "Android" is the fallback if any lookup below throws.
		String userAgent = "Android";
		try {
			String appVersion = BibleApplication.getVersionName();

			String deviceName = Build.DEVICE;
			String deviceModel = Build.MODEL;
			String deviceBrand = Build.PRODUCT;

			String device = deviceName + " [" + deviceModel + " (" + deviceBrand + ")]";

			String osVersion = System.getProperty("os.version"); // OS version
			String osName = Build.VERSION.RELEASE; // Android version
			int apiLevel = Build.VERSION.SDK_INT; // API Level

			String os = osVersion + " (" + osName + ") API v" + apiLevel;

			// Gives e.g. "org.example.listeningapp/1.2 (dev [model (product)]; kernel (release)
			// API v33)".
			userAgent = "org.example.listeningapp/" + appVersion + " (" + device + "; " + os + ")";
		} catch(Exception ex) {
			// do nothing
		}
		return userAgent;
	}

	/**
	 * Sends a request to the server to download the file and store it in a cache directory
	 * 
	 * @param clientInfoJSON Client info sent with the request.
	 * @param userContentItem Item whose file is requested.
	 * @return Path of the downloaded file. Null if file was not downloaded.
	 */
    public static String downloadUserFile(JSONObject clientInfoJSON, UserContentItem userContentItem) {
        // POSTs the client info and item as multipart form fields. A 200 body is streamed into a
        // new temp file in the cache directory. Returns null on any other status, an I/O error or
        // any other throwable.
        String endPoint = PAAManager.getEndpointUrl(PAAEndpoint.EndpointType.Login);
        String requestUrl = buildUrl("GetUserFile", endPoint);

        //using built-in class MultipartBody to support send multiple parameters
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        builder.addFormDataPart("ClientInfo", clientInfoJSON.toString());
        builder.addFormDataPart("UserContentItem", userContentItem.getAsJSONObject().toString());
        String returnFilename = null;
        try {
            StorageManager storageManager = Managers.get(StorageManager.class);

            String tmpDir = storageManager.getCacheDirPath();
            // createTempFile picks a unique "serverfile…tmp" name, so concurrent downloads never
            // share a file.
            File outputFile = File.createTempFile("serverfile", ".tmp", new File(tmpDir)
            );

            MultipartBody requestBody = builder.build();
            Request.Builder rb = new Request.Builder()
                    .url(requestUrl)
                    .post(requestBody);

            final Request request = rb.build();

            // A new client per call with 20 s read and write timeouts. The connect timeout stays
            // at OkHttp's default.
            final OkHttpClient client = new OkHttpClient.Builder()
                    .readTimeout(20000, TimeUnit.MILLISECONDS)
                    .writeTimeout(20000, TimeUnit.MILLISECONDS).build();

            // try-with-resources closes the response and its body stream on every path out of this
            // block.
            try (final Response response = client.newCall(request).execute()) {
                if (response.code() == 200) {   // Download successful and return the file name
                    //set the HTTP response to a stream buffer
                    InputStream responseStream = response.body().byteStream();
                    byte[] buffer = new byte[65536];
                    int bufferLength;

                    //write the response stream buffer to a file
                    try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                        FileDescriptor fileDescriptor = fos.getFD();

                        //read from response stream until we reach the end of the stream
                        while ((bufferLength = responseStream.read(buffer)) >= 0) {
                            if (bufferLength > 0)
                                fos.write(buffer, 0, bufferLength);
                        }
                        //flush, sync, and close if the response stream had no errors
                        fos.flush();
                        // sync forces the bytes to storage before the path is returned, so a reported
                        // file is fully written even if the process dies right after.
                        fileDescriptor.sync();
                        fos.close();
                    }

                    if (outputFile.exists())
                        returnFilename = outputFile.getAbsolutePath();
                }
            } catch (IOException e) {
                // Only I/O failures are reported, as Network errors against the Login endpoint.
                // Other throwables are only printed.
                getLogger().error("getUserFileFromServer", e);
                PAAManager.reportError(PAAEndpoint.EndpointType.Login, PAAManager.ErrorType.Network);
            } finally {
                if (returnFilename == null)
                    outputFile.delete();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return returnFilename;
    }

    /**
     * Processes an incoming response from a server.
     *
     * @param conn The http connection.
     * @return ServiceResponse object to be consumed by the app.
     */
    public static ServiceResponse processResponse(HttpURLConnection conn) {
        // Expects a body of {"Error": bool, "Response": {...}}. A missing key, bad JSON or a read
        // failure yields code 123. The connection is always disconnected.
        ServiceResponse serviceResponse = new ServiceResponse();

        try {
            // check for error response code from server
            int responseCode = conn.getResponseCode();
            if (responseCode == 200) {  // Successfully received a response from server
                String responseMessage = FileUtils.readText(conn.getInputStream());
                // parse response message into JSONObjects
                JSONObject jsonResponse = new JSONObject(responseMessage);
                boolean isError = jsonResponse.getBoolean("Error");
                JSONObject response = jsonResponse.getJSONObject("Response");

                // got an error from server
                if (isError) {
                    serviceResponse.errorCode = response.optInt("ErrorCode");
                    // The message comes from the code, with any InnerError appended as "message :
                    // inner".
                    serviceResponse.errorMessage = LoginManagerHelper.getErrorMessage(serviceResponse.errorCode, response.optString("Error"));

                    String innerError = response.optString("InnerError");
                    if (!innerError.isEmpty()) {
                        serviceResponse.errorMessage = serviceResponse.errorMessage + " : " + innerError;
                    }
                }
                // received a successful response from server
                else {
                    serviceResponse.response = response;

                    // Check if the server wants to delay the next request.
                    if (response.has("ServerBusyBackOffMS")) {
                        long retryWaitTime = response.optInt("ServerBusyBackOffMS");
                        try {
                            Thread.sleep(retryWaitTime);
                        } catch(InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                    }
                }
            } else {    // There was something wrong with the request.
                // The HTTP status is used as the error code, e.g. 500 with its status text.
                serviceResponse.errorCode = responseCode;
                serviceResponse.errorMessage = conn.getResponseMessage();
            }
        } catch (Exception e) {     // Something went wrong in processing the response. 
            getLogger().error("processResponse error", e);
            // 123 marks a local processing failure, distinct from HTTP statuses and server error
            // codes.
            serviceResponse.errorCode = 123;
            serviceResponse.errorMessage = "Error Processing request: " + e.getLocalizedMessage();
        } finally {
            conn.disconnect();
        }
        return serviceResponse;
    }

    /**
     * Sends a HTTP GET request to the org server
     *
     * @param requestUrl The URL to send the request to.
     */
    public static ServiceResponse sendGetRequestToOrgServer(String requestUrl) {
        // Targets the Org endpoint. processResponse handles its own errors, so these catches see
        // failures from opening the connection: IOException is reported as Network, anything else
        // as Other, and both give code -1.
        ServiceResponse serviceResponse = new ServiceResponse();
        String endPoint = PAAManager.getEndpointUrl(PAAEndpoint.EndpointType.Org);
        requestUrl = buildUrl(requestUrl, endPoint);
        try {
            HttpURLConnection conn = openGetConnection(requestUrl);
            serviceResponse = processResponse(conn);
        } catch (IOException e) {
            getLogger().error("sendGETRequestToOrgServer error", e);
            serviceResponse.errorCode = -1;
            serviceResponse.errorMessage = e.getLocalizedMessage();
            PAAManager.reportError(PAAEndpoint.EndpointType.Org, PAAManager.ErrorType.Network);
        } catch (Exception e) {
            getLogger().error("sendGETRequestToOrgServer error", e);
            serviceResponse.errorCode = -1;
            serviceResponse.errorMessage = e.getLocalizedMessage();
            PAAManager.reportError(PAAEndpoint.EndpointType.Org, PAAManager.ErrorType.Other);
        }
        return serviceResponse;
    }

    /**
     * Sends a HTTP GET request to the login server
     * 
     * @param requestUrl The URL to send the request to.
     */
    public static ServiceResponse sendGetRequestToLoginServer(String requestUrl) {
        // Same contract as the Org request, but against the Login endpoint.
        ServiceResponse serviceResponse = new ServiceResponse();
        String endPoint = PAAManager.getEndpointUrl(PAAEndpoint.EndpointType.Login);
        requestUrl = buildUrl(requestUrl, endPoint);
        try {
            HttpURLConnection conn = openGetConnection(requestUrl);
            serviceResponse = processResponse(conn);
        } catch (IOException e) {
            getLogger().error("sendGETRequestToServer error", e);
            serviceResponse.errorCode = -1;
            serviceResponse.errorMessage = e.getLocalizedMessage();
            PAAManager.reportError(PAAEndpoint.EndpointType.Login, PAAManager.ErrorType.Network);
        } catch (Exception e) {
            getLogger().error("sendGETRequestToServer error", e);
            serviceResponse.errorCode = -1;
            serviceResponse.errorMessage = e.getLocalizedMessage();
            PAAManager.reportError(PAAEndpoint.EndpointType.Login, PAAManager.ErrorType.Other);
        }
        return serviceResponse;
    }

    /**
	 * Sends a HTTP POST request to the server
	 *
	 * @param requestUrl The URL to send the request to.
	 * @param postData The postData to be posted to the login server.
	 */
    public static ServiceResponse sendPostRequestToServer(String requestUrl, JSONObject postData) {
        // Posts postData through NetworkUtils to the Login endpoint. Error handling matches the
        // GET helpers.
        ServiceResponse serviceResponse = new ServiceResponse();
        String endPoint = PAAManager.getEndpointUrl(PAAEndpoint.EndpointType.Login);
        requestUrl = buildUrl(requestUrl, endPoint);
        try {
            String userAgent = getUserAgent();
            HttpURLConnection conn = NetworkUtils.openPostConnection(requestUrl, userAgent, postData);
            serviceResponse = processResponse(conn);
        } catch (IOException e) {
            getLogger().error("sendPOSTRequestToServer error", e);
            serviceResponse.errorCode = -1;
            serviceResponse.errorMessage = e.getLocalizedMessage();
            PAAManager.reportError(PAAEndpoint.EndpointType.Login, PAAManager.ErrorType.Network);
        } catch (Exception e) {
            getLogger().error("sendPOSTRequestToServer error", e);
            serviceResponse.errorCode = -1;
            serviceResponse.errorMessage = e.getLocalizedMessage();
            PAAManager.reportError(PAAEndpoint.EndpointType.Login, PAAManager.ErrorType.Other);
        }
        return serviceResponse;
    }

    /**
     * Method to encode parameters to be safely included in a URL.
     * 
     * @param unencoded The unencoded string.
     * @return The encoded string.
     */
    public static String encodeParameter(String unencoded) {
        // Unlike urlEncode, null passes through as null and an encoding failure returns the input
        // unchanged.
        String encoded = unencoded;
        if (unencoded != null) {
            try {
                encoded = java.net.URLEncoder.encode(unencoded, "utf-8");
            } catch (UnsupportedEncodingException e) {       // Unlikely but just in case. This should never happen 
                getLogger().error("Error encoding parameter: " + unencoded, e);
            }
        }
        return encoded;
    }
}
