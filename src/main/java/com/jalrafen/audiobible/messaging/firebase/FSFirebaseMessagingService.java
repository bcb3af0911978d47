/*
 * Receives Firebase Cloud Messaging callbacks and passes them on to the app's FSMessageProvider. A
 * refreshed registration token is forwarded to the current provider. An incoming message is
 * flattened by buildMessageData into one string map, shown as a notification through
 * FSMessageProvider.sendNotification, and then relayed to the provider. Without a registered
 * provider, the token hand-off and the relay step only log that no provider is available.
 */
package com.jalrafen.audiobible.messaging.firebase;



import com.jalrafen.audiobible.messaging.FSMessageProvider;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FSFirebaseMessagingService extends FirebaseMessagingService
{
    public Logger logger;

    public FSFirebaseMessagingService() {
    }

    @Override
    public final void onNewToken(String token) {
        getLogger().debug("Refreshed token: " + token);

        final FSMessageProvider provider = FSMessageProvider.getProvider();
        if(provider != null) {
            provider.OnTokenUpdated(token);
        } else {
            getLogger().info("Firebase provider not available.");
        }
    }

    @Override
    public final void onMessageReceived(RemoteMessage remoteMessage) {
        getLogger().info("**********  Notification Received **************");

        // Any failure while building, posting or relaying is logged and swallowed, so this
        // callback never throws back to Firebase.
        try {
            getLogger().debug("From: " + remoteMessage.getFrom());

            final HashMap<String, String> data = buildMessageData(remoteMessage);
            // The notification is posted before the relay, so it is shown even when no provider is
            // registered.
            FSMessageProvider.sendNotification(this, data);

            final FSMessageProvider provider = FSMessageProvider.getProvider();
            if(provider != null) {
                getLogger().info("Relaying message to provider.");
                provider.onMessage(data);
            } else {
                getLogger().info("Firebase provider not available.");
            }
        } catch (Exception e) {
            getLogger().error("Error processing remote message", e);
        }
    }

    /**
     * Notification-payload fields overwrite same-named data keys in a new map, so the message's
     * own data map stays unmodified.
     */
    public static HashMap<String, String> buildMessageData(RemoteMessage remoteMessage) {
        // The message data map (String values, reserved "google."/"gcm." keys left out).
        final Map<String, String> data = remoteMessage.getData();
        final HashMap<String, String> messageData = new HashMap<>(data);

        String title = null;
        String body = null;
        String icon = null;
        String sound = null;

        if(remoteMessage.getNotification() != null) {
            title = remoteMessage.getNotification().getTitle();
            body = remoteMessage.getNotification().getBody();
            icon = remoteMessage.getNotification().getIcon();
            sound = remoteMessage.getNotification().getSound();
        }

        if(title != null) {
            messageData.put("title", title);
        }

        if(body != null) {
            messageData.put("body", body);
        } else if(messageData.get("default") != null) {
            messageData.put("body", messageData.get("default"));
        }

        if(sound != null) {
            messageData.put("sound", sound);
        }

        // Icon rule: a non-empty notification icon wins. Otherwise an existing data "icon" is
        // kept, and with neither the icon becomes "ic_app".
        if(messageData.get("icon") == null) {
            if(icon == null || icon.isEmpty()) {
                icon = "ic_app";
            }
        }

        if(icon != null && !icon.isEmpty()) {
            messageData.put("icon", icon);
        }

        return messageData;
    }

    /**
     * The logger is created on first use and reused afterwards.
     */
    public final Logger getLogger() {
        if(logger == null) {
            logger = LoggerFactory.getLogger(FSFirebaseMessagingService.class);
        }

        return logger;
    }
}
