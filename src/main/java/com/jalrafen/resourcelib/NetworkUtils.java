/*
 * Static helpers for the catalog web requests: build a connection with JSON headers and timeouts,
 * read the response body as text, URL-encode a query value, and release a Wi-Fi lock if it is
 * held. openConnection only configures the connection; callers call connect and then readResponse.
 */
package com.jalrafen.resourcelib;

import android.net.wifi.WifiManager;

import java.net.URLEncoder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import lombok.SneakyThrows;

public class NetworkUtils {

    /**
     * Open HttpURLConnection for specified URL string
     *
     * @param urlStr String representation of URL connection
     * @return A connection configured &amp; ready for use
     * @throws IOException If anything goes wrong
     */
    public static HttpURLConnection openConnection(String urlStr, String userAgent) throws IOException {

        HttpURLConnection connection;

        // The https check ignores case. Both branches set the same User-Agent, Accept:
        // application/json, and 30-second connect and read timeouts.
        if (urlStr.toLowerCase().startsWith("https")) {
            URL url = new URL(urlStr);
            HttpsURLConnection httpsUrlConnection = (HttpsURLConnection) url.openConnection();

            httpsUrlConnection.setRequestProperty("User-Agent", userAgent);
            httpsUrlConnection.setRequestProperty("Accept", "application/json");

            httpsUrlConnection.setReadTimeout(30000);
            httpsUrlConnection.setConnectTimeout(30000);

            connection = httpsUrlConnection;
        } else {
            URL url = new URL(urlStr);
            HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();

            httpUrlConnection.setRequestProperty("User-Agent", userAgent);
            httpUrlConnection.setRequestProperty("Accept", "application/json");

            httpUrlConnection.setReadTimeout(30000);
            httpUrlConnection.setConnectTimeout(30000);

            connection = httpUrlConnection;
        }

        return connection;
    }

    /**
     * Read the HTTP response
     *
     * @param connection HttpURLConnection after acquiring data
     * @return The response (as a String)
     */
    @SneakyThrows
    public static String readResponse(HttpURLConnection connection) {

        StringBuilder builder = new StringBuilder();
        // Each line gets a trailing "\n", so the result always ends with a newline. @SneakyThrows
        // lets an IOException escape without being declared, so callers have to catch Exception.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
                builder.append("\n");
            }
        }

        return builder.toString();
    }

    public static void releaseWifiLock(WifiManager.WifiLock wifiLock) {
        // Checking isHeld makes this safe to call with a lock that was never acquired, or with
        // null.
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    public static String urlEncode(String token) {
        try {
            // Encodes as UTF-8 form data; for example, "a b" becomes "a+b". If the encoding is
            // unsupported, the input is returned unchanged.
            token = URLEncoder.encode(token, "utf-8");
        } catch (UnsupportedEncodingException ignored) {
        }
        return token;
    }
}
