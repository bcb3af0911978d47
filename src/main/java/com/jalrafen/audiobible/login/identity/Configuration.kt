package com.jalrafen.audiobible.login.identity

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import com.jalrafen.audiobible.data.settings.AppSettings
import java.net.HttpURLConnection
import java.net.URL
import net.openid.appauth.connectivity.ConnectionBuilder
import net.openid.appauth.connectivity.DefaultConnectionBuilder

/**
 * AppAuth client configuration of the identity server: client id and secret, scope, redirect URI
 * and the OpenID discovery document.
 *
 * Each value is the setting of the same name ("identityEndpoint", "identityClientId",
 * "identityClientSecret", "identityScope", "identityRedirectUri"): a value stored in the
 * "user_settings" preferences wins, so a run can point the app at another server; otherwise the
 * app setting (the string resource of the same name) is used. The discovery document is
 * ".well-known/openid-configuration" under the identity endpoint.
 */
class Configuration private constructor(context: Context) {

    @JvmField
    val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    @JvmField
    var clientId: String? = null
    @JvmField
    var clientSecret: String? = null
    @JvmField
    var scope: String? = null
    @JvmField
    var redirectUri: Uri? = null
    @JvmField
    var discoveryUri: Uri? = null

    /**
     * Null when the configuration is usable, otherwise why it is not.
     */
    @JvmField
    var configurationError: String? = null

    /**
     * Changes whenever one of the values changes, so a stored sign-in state of another
     * configuration can be told apart.
     */
    val configHash: String
        get() = listOf(clientId, clientSecret, scope, redirectUri, discoveryUri).joinToString("|").hashCode().toString()

    /**
     * Connections to the identity server: AppAuth's https-only builder for an https server, a
     * plain one otherwise (a server on this machine).
     */
    val connectionBuilder: ConnectionBuilder
        get() = if ("https".equals(discoveryUri?.scheme, ignoreCase = true)) {
            DefaultConnectionBuilder.INSTANCE
        } else {
            ConnectionBuilder { uri ->
                (URL(uri.toString()).openConnection() as HttpURLConnection).apply {
                    connectTimeout = CONNECTION_TIMEOUT_MS
                    readTimeout = CONNECTION_TIMEOUT_MS
                    instanceFollowRedirects = false
                }
            }
        }

    init {
        val userSettings = context.getSharedPreferences("user_settings", Context.MODE_PRIVATE)
        fun setting(key: String): String? {
            val value = userSettings.getString(key, null)
            return (if (value.isNullOrEmpty()) AppSettings.getString(key) else value).ifEmpty { null }
        }

        clientId = setting("identityClientId")
        clientSecret = setting("identityClientSecret") ?: ""
        scope = setting("identityScope")
        redirectUri = setting("identityRedirectUri")?.let { Uri.parse(it) }
        val endpoint = setting("identityEndpoint")
        discoveryUri = endpoint?.let { Uri.parse((if (it.endsWith("/")) it else "$it/") + ".well-known/openid-configuration") }

        configurationError = when {
            endpoint == null -> "No identity server configured"
            discoveryUri?.scheme.isNullOrEmpty() -> "Identity server URL is not valid: $endpoint"
            clientId == null -> "No client id configured"
            redirectUri == null -> "No redirect URI configured"
            scope == null -> "No scope configured"
            else -> null
        }
    }

    companion object {
        const val PREFS_NAME = "identity_config"
        const val CONNECTION_TIMEOUT_MS = 15000

        private var instance: Configuration? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): Configuration =
            instance ?: Configuration(context.applicationContext ?: context).also { instance = it }

        /**
         * Reads the settings again and makes the result the shared instance.
         */
        @JvmStatic
        @Synchronized
        fun load(context: Context): Configuration =
            Configuration(context.applicationContext ?: context).also { instance = it }
    }
}
