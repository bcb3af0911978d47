/*
 * Handles ADM callbacks on ADMMessageHandlerBase. Messages go to ADMHelper.handleMessage with the
 * handler itself as the Context. Registration results are logged and forwarded to the current
 * FSMessageProvider, if one exists.
 */
package com.jalrafen.audiobible.messaging.adm;

import android.content.Intent;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.jalrafen.audiobible.messaging.FSMessageProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ADMLegacyMessageHandler extends ADMMessageHandlerBase {
    public static final Logger logger = LoggerFactory.getLogger(ADMLegacyMessageHandler.class);

    @Override
    public final void onMessage(Intent intent) {

        ADMHelper. handleMessage(this, intent);

    }

    @Override
    public final void onRegistered(String newRegistrationId)
    {
        logger.info("onRegistered: " + newRegistrationId);

        FSMessageProvider provider = FSMessageProvider.getProvider();
        // The new registration id becomes the provider's device token, and without a provider it
        // is only logged.
        if (provider != null)
            provider.OnTokenUpdated(newRegistrationId);
    }

    @Override
    public final void onRegistrationError(String string) {
        logger.error("onRegistrationError: " + string);

        FSMessageProvider provider = FSMessageProvider.getProvider();
        // The error text is passed on unchanged.
        if (provider != null)
            provider.OnRegistrationError(string);
    }

    @Override
    public final void onUnregistered(String registrationId) {
        logger.info("onUnregistered: " + registrationId);

        FSMessageProvider.getProvider();
    }
}
