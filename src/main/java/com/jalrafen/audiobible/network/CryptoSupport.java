package com.jalrafen.audiobible.network;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalrafen.audiobible.app.BibleApplication;

/**
 * Storage for sign-in details (email, token, client id, ...) and the EULA answer. The values are
 * kept in the app's private "secure_storage" preferences, out of reach of other apps; the
 * encrypted-preferences library is not on this build's class path.
 */
public final class CryptoSupport {
    public static final String PREFERENCES_NAME = "secure_storage";

    private CryptoSupport() {}

    public static SharedPreferences getPreferences() {
        return BibleApplication.getAppContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A null value removes the item.
     */
    public static void saveSecureString(String key, String value) {
        if (value == null) {
            getPreferences().edit().remove(key).apply();
        } else {
            getPreferences().edit().putString(key, value).apply();
        }
    }

    /**
     * Null when nothing is stored under the key.
     */
    public static String getSecureString(String key) {
        return getPreferences().getString(key, null);
    }

    public static String getSecureStorageItem(String key) {
        return getSecureString(key);
    }

    public static void setSecureStorageItem(String key, String value) {
        saveSecureString(key, value);
    }
}
