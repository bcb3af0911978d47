/*
 * Wraps an optional Crashlytics instance so that custom keys, breadcrumbs and the user id can be
 * written without callers checking availability. When the instance is missing, or a call throws,
 * each write does nothing.
 */
package com.jalrafen.audiobible.crashlytics

import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * Low-level helper for recording breadcrumbs and custom keys when Crashlytics is available.
 */
object CrashlyticsBreadcrumbs {
    /**
     * A failure in getInstance leaves this null rather than breaking object initialization, and
     * every method below then skips work through the safe call.
     */
    private val crashlytics = runCatching {
        FirebaseCrashlytics.getInstance()
    }.getOrNull()

    val isAvailable: Boolean by lazy {
        crashlytics != null
    }

    @JvmStatic
    fun setKey(key: String, value: String) {
        runCatching {
            crashlytics?.setCustomKey(key, value)
        }
    }

    @JvmStatic
    fun recordBreadcrumb(message: String) {
        runCatching {
            crashlytics?.log(message)
        }
    }

    fun setUserId(userId: String?) {
        runCatching {
            // A null id is sent as an empty string, which is how the logout listener in
            // CrashlyticsManager clears the user.
            crashlytics?.setUserId(userId ?: "")
        }
    }

    fun setNetworkConnected(isConnected: Boolean) {
        setKey(Keys.NETWORK_CONNECTED, isConnected.toString())
    }

    object Keys {
        const val NETWORK_CONNECTED = "network_connected"
    }
}
