/*
 * Builds HTTP connections and an OkHttp client with 10-second timeouts, posts JSON, reads response
 * bodies as text, checks URLs, and reports the active network's transport from
 * ConnectivityManager. openJsonConnection adds JSON headers to openConnection, and postJson builds
 * on openJsonConnection; the caller then reads the reply, e.g. with readStringInput, which also
 * disconnects. isNetworkAvailable is derived from getNetworkType, and the later members with other
 * names only delegate.
 */
package com.jalrafen.audiobible.util

import android.app.AlertDialog
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Patterns

import com.jalrafen.audiobible.app.BibleApplication

import java.io.BufferedWriter
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.concurrent.TimeUnit

import javax.net.ssl.HttpsURLConnection

import okhttp3.OkHttpClient

import org.json.JSONObject
import org.dortefen.lcmbible.R

object NetworkUtils {

    enum class NetworkType {
        WIFI, MOBILE, VPN, ETHERNET, INTERNET, UNAVAILABLE, UNKNOWN
    }

    /**
     * Looked up once, when the object is first used, so the application context must be available
     * by then.
     */
    private val connectivityManager = BibleApplication.getAppContext()
        .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    @JvmStatic
    fun openConnection(url: String, userAgent: String): HttpURLConnection {
        // Only the scheme test uses the lowercased copy; the original url is opened. A scheme
        // other than http(s), such as ftp, yields a connection that is not an HttpURLConnection,
        // and the cast throws.
        val urlLowerCase = url.lowercase(Locale.getDefault())
        return (if (urlLowerCase.startsWith("https")) {
            val conn = URL(url).openConnection() as HttpsURLConnection
            conn
        } else {
            URL(url).openConnection() as HttpURLConnection
        }).apply {
            setRequestProperty("User-Agent", userAgent)
            setRequestProperty("Connection", "Keep-Alive")
            setRequestProperty("Accept-Charset", "utf-8")
            // Both timeouts are in milliseconds; the connection is configured but not yet
            // connected when returned.
            readTimeout = 10000
            connectTimeout = 10000
        }
    }

    /**
     * Each call returns a new client with connect, read and write timeouts of 10 seconds.
     */
    @JvmStatic
    fun createOkHttpClient() =
        OkHttpClient().newBuilder().connectTimeout(10L, TimeUnit.SECONDS)
            .readTimeout(10L, TimeUnit.SECONDS)
            .writeTimeout(10L, TimeUnit.SECONDS)
            .build()

    @JvmStatic
    fun openJsonConnection(url: String, userAgent: String): HttpURLConnection {
        val conn = openConnection(url, userAgent)

        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        conn.setRequestProperty("Accept", "application/json")

        return conn
    }

    @JvmStatic
    fun showNetworkUnavailableDialog(context: Context, failureMsg: String) {
        // failureMsg is inserted into the check_network_settings_msg_wrapper_format string; the OK
        // button has no listener and only dismisses the dialog.
        val msgWrapper = context.getString(R.string.check_network_settings_msg_wrapper_format, failureMsg)
        AlertDialog.Builder(context)
            .setTitle(context.getString(R.string.network_not_available))
            .setMessage(msgWrapper)
            .setPositiveButton(context.getString(R.string.ok), null)
            .show()
    }

    @JvmStatic
    fun getNetworkType(): NetworkType {
        val network = connectivityManager.activeNetwork
        val networkCapability = connectivityManager.getNetworkCapabilities(network)

        // No active network gives null capabilities and so UNAVAILABLE. Transports are tested in
        // this order and the first match wins, so a network reporting both VPN and Wi-Fi counts as
        // WIFI; INTERNET covers a network with none of these transports but internet capability.
        if (networkCapability != null) {
            if (networkCapability.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return NetworkType.WIFI
            if (networkCapability.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return NetworkType.MOBILE
            if (networkCapability.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return NetworkType.VPN
            if (networkCapability.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return NetworkType.ETHERNET
            if (networkCapability.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return NetworkType.INTERNET

            return NetworkType.UNKNOWN
        }

        return NetworkType.UNAVAILABLE
    }

    @JvmStatic
    fun isNetworkAvailable() : Boolean {
        // True for WIFI, MOBILE, VPN, ETHERNET and INTERNET.
        return getNetworkType() != NetworkType.UNAVAILABLE && getNetworkType() != NetworkType.UNKNOWN
    }

    @JvmStatic
    fun isHttpUrl(url: String?): Boolean =
        url?.let {
            it.startsWith("https://", true) || it.startsWith("http://", true)
        } ?: false

    @JvmStatic
    fun postJson(url: String, userAgent: String, body: JSONObject?): HttpURLConnection {
        val connection = openJsonConnection(url, userAgent)
        // A null body leaves content null, and the POST is sent with nothing written.
        val content = body?.toString()?.toByteArray(StandardCharsets.UTF_8)?.toString(Charsets.UTF_8)

        connection.requestMethod = "POST"
        connection.doInput = true
        connection.doOutput = true
        connection.useCaches = false

        connection.connect()

        content?.let {
            val os = connection.outputStream
            val writer = BufferedWriter(OutputStreamWriter(os, StandardCharsets.UTF_8))

            // The finally block flushes and closes the writer and stream even when write throws.
            try {
                writer.write(it)
            } finally {
                writer.flush()
                writer.close()
                os.close()
            }
        }

        return connection
    }

    // Names the callers use for the members above.

    @JvmStatic
    fun isConnected(): Boolean = isNetworkAvailable()

    @JvmStatic
    fun displayNetworkNotAvailableDialog(context: Context, failureMsg: String) = showNetworkUnavailableDialog(context, failureMsg)

    @JvmStatic
    @Throws(IOException::class)
    fun createConnection(url: String, userAgent: String): HttpURLConnection = openConnection(url, userAgent)

    @JvmStatic
    @Throws(IOException::class)
    fun openPostConnection(url: String, userAgent: String, body: JSONObject?): HttpURLConnection = postJson(url, userAgent, body)

    /**
     * An http(s) URL that is well formed; null, blanks and other schemes give false.
     */
    @JvmStatic
    fun isValidUrl(url: String?): Boolean = isHttpUrl(url) && Patterns.WEB_URL.matcher(url!!).matches()

    /**
     * Delegates to isValidUrl, which checks the http(s) prefix before Patterns.WEB_URL, so its !!
     * only runs on non-null input.
     */
    @JvmStatic
    fun isWebUrl(url: String?): Boolean = isValidUrl(url)

    /**
     * Reads the whole response body as UTF-8 text and disconnects.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun readStringInput(connection: HttpURLConnection): String =
        try {
            // Reads the whole body into memory; for an error status HttpURLConnection throws
            // IOException from inputStream rather than returning the error body.
            connection.inputStream.bufferedReader(StandardCharsets.UTF_8).use { it.readText() }
        } finally {
            // Runs whether the read succeeds or throws, so the caller must not use the connection
            // after this call.
            connection.disconnect()
        }
}
