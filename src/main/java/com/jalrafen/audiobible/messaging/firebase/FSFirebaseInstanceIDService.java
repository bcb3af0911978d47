/*
 * Listens for Firebase instance ID token refreshes and broadcasts the new token within the app.
 * onTokenRefresh reads the current token and sends a local broadcast with action
 * FIREBASE_TOKEN_REFRESHED, carrying the token under FIREBASE_TOKEN_PROPERTY. Receivers registered
 * with LocalBroadcastManager for that action get the token.
 */
package com.jalrafen.audiobible.messaging.firebase;

import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.messaging.FSMessageProvider;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FSFirebaseInstanceIDService extends FirebaseInstanceIdService {
    /**
     * Package-private names shared with receivers in this package: the broadcast action and the
     * extra key for the token.
     */
    static final String FIREBASE_TOKEN_PROPERTY = "firebaseTokenProperty";
    static final String FIREBASE_TOKEN_REFRESHED = "firebaseTokenRefreshed";

    private static Logger _logger = LoggerFactory.getLogger(FSFirebaseInstanceIDService.class);

    protected static Logger getLogger() {
        return _logger;
    }

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        getLogger().debug("Refreshed token: " + refreshedToken);

        // Broadcast the refreshed token locally.
        Intent registrationComplete = new Intent(FIREBASE_TOKEN_REFRESHED);
        registrationComplete.putExtra(FIREBASE_TOKEN_PROPERTY, refreshedToken);

        // The broadcast manager is built from FSMessageProvider's context, so that context must be
        // set before a refresh arrives.
        LocalBroadcastManager.getInstance(FSMessageProvider.getContext()).sendBroadcast(registrationComplete);
    }
}
