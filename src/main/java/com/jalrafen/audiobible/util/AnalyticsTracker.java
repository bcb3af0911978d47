/*
 * Wraps Firebase Analytics in a lazily created singleton that sends categorized events and sets
 * user properties. The first getInstance call records device properties once. Every call also sets
 * the analytics user ID while LoginManager reports a logged-in user. logEvent turns a category,
 * action, label and value into a Firebase event named after the category, with the current
 * language and an optional session flag among its parameters.
 */
package com.jalrafen.audiobible.util;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.login.LoginManager;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Locale;

public class AnalyticsTracker
{
    public static AnalyticsTracker instance;
    /**
     * Obtained from BibleApplication.instance at construction, so the application must exist
     * before the first getInstance call.
     */
    public final FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(BibleApplication.instance);


    /**
     * Synchronized so that only one tracker is created. Device properties are set at creation,
     * while the user ID is set again on every call, so a later login shows up on the next access.
     */
    public static synchronized AnalyticsTracker getInstance() {
        if(instance == null) {
            instance = new AnalyticsTracker();
            instance.setDeviceProperties();
        }
        
        // Set user ID if user is available.
        if(LoginManager.getInstance() != null && LoginManager.getInstance().isLoggedIn()) {
            instance.setUserId(LoginManager.getInstance().getCurrentUser().userId);
        }

        return instance;
    }


    /**
     * The tracker under its older name; events sent through it go to logEvent.
     */
    public static AnalyticsTracker Tracker() {
        return getInstance();
    }

    /**
     * Sends the same event as logEvent, with the value moved to the end of the argument list.
     */
    public final void sendEventWithCategory(String category, String action, String label, long value) {
        logEvent(value, category, action, label);
    }


    public final void logEvent(long value, String category, String action, String label) {
        // Events without a category are dropped, since the category becomes the event name.
        if(!TextUtils.isEmpty(category)) {
            // Replace empty values with "unknown" for consistent reporting.
            if(TextUtils.isEmpty(action)) {
                action = "unknown";
            }

            if(TextUtils.isEmpty(label)) {
                label = "unknown";
            }

            Bundle bundle = new Bundle();
            bundle.putString("action", action);
            bundle.putString("label", label);
            bundle.putLong("value", value);
            bundle.putString("app_language", LanguageUtils.Companion.normalizeLanguageTag(Locale.getDefault()));

            BibleApplication app = BibleApplication.instance;
            // Events sent while the application's extendSession flag is set carry
            // extend_session=1.
            if (app.extendSession) {
                bundle.putLong("extend_session", 1);
            }

            // The Language user property is refreshed on every event, so a locale change is
            // reported without calling updateLanguage.
            String lang = LanguageUtils.Companion.normalizeLanguageTag(Locale.getDefault());
            firebaseAnalytics.setUserProperty("Language", lang);

            // Firebase event names cannot contain spaces, so "Play Chapter" is sent as
            // "Play_Chapter"; other characters pass through unchanged.
            category = category.replace(' ', '_');
            firebaseAnalytics.logEvent(category, bundle);
        }
    }


    public final void updateLanguage() {
        String lang = LanguageUtils.Companion.normalizeLanguageTag(Locale.getDefault());
        firebaseAnalytics.setUserProperty("Language", lang);
    }

    /**
     * Refreshes the Language property along with the user ID.
     */
    public final void setUserId(String id) {
        String lang = LanguageUtils.Companion.normalizeLanguageTag(Locale.getDefault());
        firebaseAnalytics.setUserProperty("Language", lang);
        firebaseAnalytics.setUserId(id);
    }

    public final void setDeviceProperties() {
        final String device = Build.DEVICE;
        firebaseAnalytics.setUserProperty("device", device);

        final String model = Build.MODEL;
        firebaseAnalytics.setUserProperty("device_model", model);

        final String brand = Build.BRAND;
        firebaseAnalytics.setUserProperty("device_brand", brand);

        final String manufacturer = Build.MANUFACTURER;
        firebaseAnalytics.setUserProperty("device_manufacturer", manufacturer);

        final String displayName = Build.DISPLAY;
        firebaseAnalytics.setUserProperty("design_display_name", displayName);

        final String hardware = Build.HARDWARE;
        firebaseAnalytics.setUserProperty("hardware", hardware);

        final String product = Build.PRODUCT;
        firebaseAnalytics.setUserProperty("product", product);

        // Television is tested first, so a TV whose screen also passes the tablet width test is
        // reported as smart_tv.
        final String deviceType = (DeviceUtils.isTelevision()) ? "smart_tv" : (DeviceUtils.isTablet()) ? "tablet" : "mobile";
        firebaseAnalytics.setUserProperty("device_category", deviceType);

        final String storeName = AppSettings.Companion.getString("storeName");
        firebaseAnalytics.setUserProperty("store", storeName);
    }
}
