package com.jalrafen.resourcelib;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;

public class DeviceUtils
{

    /**
     * Attempt to determine if the device we are running on is a TV device.
     * @param context The Android application context.
     * @return Returns true if the device is a TV device.
     */
    public static boolean isTelevision(Context context)
    {
        final UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // Decided only by the current UI mode type. Nothing else about the device is checked.
        return (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION);
    }
}
