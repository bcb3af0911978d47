package com.jalrafen.audiobible.messaging.firebase

import com.jalrafen.audiobible.app.BibleApplication
import com.jalrafen.audiobible.messaging.FSMessageProvider
import com.jalrafen.audiobible.util.ThreadUtils
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.GoogleApiAvailabilityLight
import com.google.firebase.messaging.FirebaseMessaging

class FirebaseMessageProvider @Throws(FSMessageProvider.MessageProviderException::class) constructor() :
    FSMessageProvider() {
    // Member variables

    // Holds the current device registration token
    private var _token: String? = null

    /**
     * Allows for initialization after constructor has been called
     *
     * @return True if successful; false otherwise
     */
    override fun _initialize(): Boolean
    {
        // Notify consumers that the provider has been initialized
        notifyProviderInitialized()

        // Return true indicating that message provider has been initialized
        return true;
    }

    /**
     * Shuts down the provider
     */
    override fun shutdown() {
    }

    /**
     * Gets the current device registration token to be used in messaging operations
     */
    override fun getToken(): String? {
        return _token
    }

    /**
     * Callback for FCM notifications received when the application is in foreground
      */
    override fun onMessage(data: Map<String, String>) {
        logger.debug("onMessage called")
        notifyProviderMessageReceived(data)
    }

    /**
     * Called when the application enters the background
     */
    override fun applicationEnteredBackground() {
    }

    /**
     * Called when the application enters the foreground
     */
    override fun applicationEnteredForeground() {
    }

    /**
     * Called if device registration fails
     */
    override fun OnRegistrationError(error: String) {
        logger.error("Device messaging token registration error : $error")
    }

    /**
     * Called when the device token is updated
     */
    override fun OnTokenUpdated(token: String) {
        logger.info("Firebase Token = $token")
        _token = token

            // Notify provider
            ThreadUtils.execute {
                notifyProviderDeviceTokenRefreshed(token, true)
            }
    }

    // Initializes the message provider
    init {
        // Ensure that Google Play Services are properly available
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                BibleApplication.getAppContext(),
                GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE
            ) != 0
        ) {
            throw FSMessageProvider.MessageProviderException("FCM not supported on this device.", null)
        }

        // Set the global instance
        FSMessageProvider._instance = this

        // Generate a listener for the initial token
        FirebaseMessaging.getInstance().token.addOnSuccessListener { instanceIdResult ->
            instanceIdResult?.let {
                logger.info("Firebase Token = $it")

                // Notify provider
                this._token = it
                notifyProviderDeviceTokenRefreshed(it, false)
            }
        }
    }
}
