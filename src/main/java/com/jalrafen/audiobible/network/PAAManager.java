package com.jalrafen.audiobible.network;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.settings.AppSettings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.EnumMap;
import java.util.UUID;

/**
 * Base URLs of the app's back end (command, login, organization and media servers), the device id
 * sent to them, and a count of the errors met on each.
 *
 * A base URL is the "paaEndpoint" + type setting (e.g. "paaEndpointLogin"): a value stored in the
 * "user_settings" preferences wins, so a run can point the app at another server; otherwise the
 * app setting (the string resource of the same name) is used. URLs have no trailing slash.
 */
public class PAAManager
{
    public enum ErrorType { Network, Other }

    public static final Logger logger = LoggerFactory.getLogger(PAAManager.class);

    public static final EnumMap<PAAEndpoint.EndpointType, Integer> networkErrors = new EnumMap<>(PAAEndpoint.EndpointType.class);
    public static final EnumMap<PAAEndpoint.EndpointType, Integer> otherErrors = new EnumMap<>(PAAEndpoint.EndpointType.class);

    public static String getSettingKey(PAAEndpoint.EndpointType type)
    {
        return "paaEndpoint" + type.name();
    }

    public static String getEndpointUrl(PAAEndpoint.EndpointType type)
    {
        final String key = getSettingKey(type);
        String url = getPreferences().getString(key, null);
        if (url == null || url.isEmpty())
            url = AppSettings.Companion.getString(key);
        while (url.endsWith("/"))
            url = url.substring(0, url.length() - 1);
        return url;
    }

    /**
     * Points an endpoint at another base URL; null returns it to the app setting.
     */
    public static void setEndpointUrl(PAAEndpoint.EndpointType type, String url)
    {
        getPreferences().edit().putString(getSettingKey(type), url).apply();
    }

    /**
     * A random id made on first use and kept in the preferences.
     */
    public static synchronized String getDeviceId()
    {
        final SharedPreferences preferences = getPreferences();
        String deviceId = preferences.getString("paaDeviceId", null);
        if (deviceId == null)
        {
            deviceId = UUID.randomUUID().toString();
            preferences.edit().putString("paaDeviceId", deviceId).apply();
        }
        return deviceId;
    }

    public static synchronized void reportError(PAAEndpoint.EndpointType type, ErrorType errorType)
    {
        final EnumMap<PAAEndpoint.EndpointType, Integer> errors = errorType == ErrorType.Network ? networkErrors : otherErrors;
        final Integer count = errors.get(type);
        errors.put(type, count == null ? 1 : count + 1);
        logger.warn("{} error on the {} endpoint ({})", errorType, type, getEndpointUrl(type));
    }

    public static SharedPreferences getPreferences()
    {
        return BibleApplication.getAppContext().getSharedPreferences("user_settings", Context.MODE_PRIVATE);
    }
}
