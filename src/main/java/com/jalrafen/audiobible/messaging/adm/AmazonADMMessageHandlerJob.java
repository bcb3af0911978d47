/*
 * Handles ADM callbacks the same way as ADMLegacyMessageHandler, but on the job-based ADM base
 * class, whose callbacks receive a Context. That Context goes to ADMHelper.handleMessage, while
 * registration ids and errors are logged and forwarded to the current FSMessageProvider when one
 * exists.
 */
package com.jalrafen.audiobible.messaging.adm;

import android.content.Context;
import android.content.Intent;

import com.amazon.device.messaging.ADMMessageHandlerJobBase;
import com.jalrafen.audiobible.messaging.FSMessageProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AmazonADMMessageHandlerJob extends ADMMessageHandlerJobBase {
    public final static Logger logger = LoggerFactory.getLogger(ADMLegacyMessageHandler.class);

    @Override
    public final void onMessage(Context ctx, Intent intent) {

        ADMHelper. handleMessage(ctx, intent);
    }

    @Override
    public final void onRegistered(Context context, String newRegistrationId)
    {
        logger.info("onRegistered: " + newRegistrationId);

        FSMessageProvider provider = FSMessageProvider.getProvider();
        // The id goes to OnTokenUpdated, which in AmazonMessagingProvider calls
        // notifyProviderDeviceTokenRefreshed with true as its second argument.
        if (provider != null)
            provider.OnTokenUpdated(newRegistrationId);
    }

    @Override
    public final void onRegistrationError(Context context, String string) {
        logger.error("onRegistrationError: " + string);

        FSMessageProvider provider = FSMessageProvider.getProvider();
        if (provider != null)
            provider.OnRegistrationError(string);
    }

    @Override
    public final void onUnregistered(Context context, String registrationId) {
        logger.info("onUnregistered: " + registrationId);

        FSMessageProvider.getProvider();
    }
}
