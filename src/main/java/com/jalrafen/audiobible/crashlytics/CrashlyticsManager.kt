/*
 * Fills Crashlytics custom keys and breadcrumbs with app state when the manager lifecycle reaches
 * postInitialize. It then keeps them current through listener objects registered with the library,
 * login, billing, messaging, user settings, network and application sources. Every write goes
 * through CrashlyticsBreadcrumbs, so nothing is recorded when Crashlytics is unavailable. shutdown
 * removes the same listener instances that postInitialize added, so the two calls must run as a
 * pair.
 */
package com.jalrafen.audiobible.crashlytics

import com.jalrafen.audiobible.app.BibleApplication
import com.jalrafen.audiobible.data.bible.Library
import com.jalrafen.audiobible.data.billing.BillingManager
import com.jalrafen.audiobible.data.resources.ResourceManager
import com.jalrafen.audiobible.data.settings.AppSettings
import com.jalrafen.audiobible.data.settings.UserSettings
import com.jalrafen.audiobible.login.LoginManager
import com.jalrafen.audiobible.login.LoginManagerHelper
import com.jalrafen.audiobible.manager.IManager
import com.jalrafen.audiobible.manager.Managers
import com.jalrafen.audiobible.messaging.MessagingManager
import com.jalrafen.audiobible.messaging.MessagingManagerHelper
import com.jalrafen.audiobible.network.NetworkManager
import com.jalrafen.audiobible.util.DeviceUtils
import com.jalrafen.audiobible.util.NetworkUtils
import com.jalrafen.billing.Product
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Breadcrumb listeners wired here participate in the manager lifecycle (add in postInitialize, remove in shutdown).
 * CrashlyticsManager does not register an UncaughtExceptionHandler.
 */
object CrashlyticsManager : IManager {
    private val logger: Logger = LoggerFactory.getLogger(CrashlyticsManager::class.java)

    var initialized: Boolean = false

    override fun isInitialized(): Boolean = initialized

    override fun postInitialize() {
        // Seeding runs before any listener is added, so keys hold current values even if no event
        // ever fires. Each step has its own runCatching, so one failing source does not stop the
        // others, and each failure is logged under its step name.
        runCatching { seedCurrentBible() }.onFailure { logger?.warn("seedCurrentBible failed", it) }
        runCatching { seedUserIdAndLoginType() }.onFailure { logger?.warn("seedUserIdAndLoginType failed", it) }
        runCatching {
            BillingManager.getInstance()?.getStoreName()?.let {
                CrashlyticsBreadcrumbs.setKey("store_name", it)
            }
        }.onFailure { logger?.warn("seedStoreName failed", it) }
        runCatching { seedMessagingProvider() }.onFailure { logger?.warn("seedMessagingProvider failed", it) }
        runCatching { seedResourceProvider() }.onFailure { logger?.warn("seedResourceProvider failed", it) }
        runCatching { seedDeviceType() }.onFailure { logger?.warn("seedDeviceType failed", it) }
        runCatching { seedLocale() }.onFailure { logger?.warn("seedLocale failed", it) }
        runCatching { CrashlyticsBreadcrumbs.setNetworkConnected(NetworkUtils.isNetworkAvailable()) }
                .onFailure { logger?.warn("seedNetworkConnected failed", it) }
        // Registration failures are dropped without logging, so a source that throws here simply
        // never sends updates.
        runCatching { Library.getInstance()?.addSync(libraryEventSync) }
        runCatching { LoginManager.getInstance()?.addSync(loginEventSync) }
        runCatching { BillingManager.getInstance()?.addSync(billingEventSync) }
        runCatching { MessagingManager.getInstance()?.addSync(messagingEventSync) }
        runCatching { UserSettings.addEventSync(localeEventSync) }
        runCatching { Managers.get(NetworkManager::class.java)?.addSync(networkEventSync) }
        // Unlike the registrations above, this one is not wrapped, so an exception here propagates
        // out of postInitialize.
        BibleApplication.addEventSync(appEventSync)
    }

    private fun seedCurrentBible() {
        // With no library or no current bible nothing is written, and any earlier key stays. A
        // bible with a null id is stored as "unknown".
        Library.getInstance()?.currentBible?.let { bible ->
            CrashlyticsBreadcrumbs.setKey("current_bible", bible.id ?: "unknown")
            CrashlyticsBreadcrumbs.recordBreadcrumb("Bible changed to ${bible.name}")
        }
    }

    private fun seedUserIdAndLoginType() {
        val lm = LoginManager.getInstance()
        // Only a logged-in session writes the id and login type. A logged-out state leaves the
        // previous user id in place until onUserLogout clears it.
        if (lm?.isLoggedIn == true) {
            CrashlyticsBreadcrumbs.setUserId(lm.userSession.clientId)
            lm.userSession.loginType?.let {
                CrashlyticsBreadcrumbs.setKey("login_type", it.name)
            }
        }
    }

    private fun seedMessagingProvider() {
        val className = AppSettings.getString("messaging_provider_class")
        // An empty setting writes no key, but the availability breadcrumb is always recorded. It
        // reads false when MessagingManager has no instance.
        if (className.isNotEmpty()) {
            CrashlyticsBreadcrumbs.setKey("messaging_provider", className)
        }
        val available = MessagingManager.getInstance()?.isProviderAvailable() ?: false
        CrashlyticsBreadcrumbs.recordBreadcrumb("Messaging provider available: $available")
    }

    private fun seedResourceProvider() {
        val providerClass = AppSettings.getString("externalResourceProviderClass")
        if (providerClass.isNotEmpty()) {
            CrashlyticsBreadcrumbs.setKey("resource_provider", providerClass)
        }
        // A missing ResourceManager instance is reported as false rather than skipped.
        val ready = ResourceManager.getInstance()?.isProviderReady ?: false
        CrashlyticsBreadcrumbs.recordBreadcrumb("Resource provider available: $ready")
    }

    private fun seedDeviceType() {
        CrashlyticsBreadcrumbs.setKey("device_type", if (DeviceUtils.isTelevision()) "tv" else "phone")
    }

    private fun seedLocale() {
        // toLanguageTag gives a BCP 47 tag such as "en-US". localeEventSync later overwrites the
        // same "locale" key with the raw value passed to onAppLanguageChanged.
        CrashlyticsBreadcrumbs.setKey("locale", UserSettings.getPreferredLocale().toLanguageTag())
    }

    override fun doUpdate() {
        // No-op.
    }

    override fun shutdown() {
        // Removal uses the same listener objects that were passed to addSync, which lets each
        // source match and drop them.
        runCatching { Library.getInstance()?.removeSync(libraryEventSync) }
        runCatching { LoginManager.getInstance()?.removeSync(loginEventSync) }
        runCatching { BillingManager.getInstance()?.removeSync(billingEventSync) }
        runCatching { MessagingManager.getInstance()?.removeSync(messagingEventSync) }
        runCatching { UserSettings.removeEventSync(localeEventSync) }
        runCatching { Managers.get(NetworkManager::class.java)?.removeSync(networkEventSync) }
        // This removal is not wrapped, so an exception here skips resetting the flag below.
        BibleApplication.removeEventSync(appEventSync)
        initialized = false
    }

    /**
     * Any change to the bible list reruns the seed. That rewrites current_bible and records a
     * "Bible changed" breadcrumb even when the current bible itself is unchanged.
     */
    private val libraryEventSync = object : Library.LibraryEventSync() {
        override fun onBibleListChanged() {
            runCatching { seedCurrentBible() }
                .onFailure { logger?.warn("onBibleChanged handler failed", it) }
        }
    }

    /**
     * Login reruns the same seed used at startup, so the user id and login type stay consistent
     * with a fresh launch.
     */
    private val loginEventSync = object : LoginManagerHelper.LoginEventSync() {
        override fun onUserLogin() {
            runCatching { seedUserIdAndLoginType() }
                .onFailure { logger?.warn("onUserLogin handler failed", it) }
        }

        override fun onUserLogout() {
            runCatching {
                // setUserId turns null into an empty string, which clears the Crashlytics user.
                CrashlyticsBreadcrumbs.setUserId(null)
                CrashlyticsBreadcrumbs.recordBreadcrumb("User logged out")
            }.onFailure { logger?.warn("onUserLogout handler failed", it) }
        }
    }

    /**
     * Breadcrumbs interpolate detail and product?.description directly, so a null value appears as
     * the text "null".
     */
    private val billingEventSync = object : BillingManager.BillingManagerEventSync() {
        override fun onPurchaseComplete(product: Product?, detail: String?) {
            runCatching { CrashlyticsBreadcrumbs.recordBreadcrumb("Purchase: $detail") }
        }

        override fun onPurchaseCanceled(product: Product?, detail: String?) {
            runCatching { CrashlyticsBreadcrumbs.recordBreadcrumb("Restored: $detail") }
        }

        override fun onPurchaseError(product: Product?, detail: String?) {
            runCatching { CrashlyticsBreadcrumbs.recordBreadcrumb("Purchase canceled: ${product?.description} : $detail") }
        }

        override fun onRentalExpired(product: Product?, detail: String?) {
            runCatching { CrashlyticsBreadcrumbs.recordBreadcrumb("Purchase error: ${product?.description} : $detail") }
        }
    }

    /**
     * Only backgrounding and foregrounding are recorded, as plain breadcrumbs with no keys.
     */
    private val appEventSync = object : BibleApplication.BibleApplicationEventSync() {
        override fun onAppBackgrounded() { runCatching { CrashlyticsBreadcrumbs.recordBreadcrumb("App backgrounded") } }
        override fun onAppForegrounded() { runCatching { CrashlyticsBreadcrumbs.recordBreadcrumb("App foregrounded") } }
    }

    /**
     * A null topicId is interpolated as the text "null".
     */
    private val messagingEventSync = object : MessagingManagerHelper.MessagingManagerEventSync() {
        override fun onTopicsSynced() {
            runCatching { CrashlyticsBreadcrumbs.recordBreadcrumb("Messaging provider initialized") }
        }

        override fun onTopicRemoved(topicId: String?) {
            runCatching { CrashlyticsBreadcrumbs.recordBreadcrumb("Messaging provider error: $topicId") }
        }

        override fun onMessagingReset() {
            runCatching { CrashlyticsBreadcrumbs.recordBreadcrumb("Push message received") }
        }

        override fun onNotificationsToggled(enabled: Boolean) {
            runCatching { CrashlyticsBreadcrumbs.recordBreadcrumb("Messaging device token refreshed (new=$enabled)") }
        }
    }

    /**
     * Only the locale key is updated, and no breadcrumb is recorded for a language change.
     */
    private val localeEventSync = object : UserSettings.Companion.UserSettingsEventSync() {
        override fun onAppLanguageChanged(value: String) {
            runCatching { CrashlyticsBreadcrumbs.setKey("locale", value) }
        }
    }

    /**
     * These handlers keep network_connected in step with the value seeded from NetworkUtils in
     * postInitialize.
     */
    private val networkEventSync = object : NetworkManager.NetworkManagerEventSync() {
        override fun onConnected() { runCatching { CrashlyticsBreadcrumbs.setNetworkConnected(true) } }
        override fun onDisconnected() { runCatching { CrashlyticsBreadcrumbs.setNetworkConnected(false) } }
    }
}
