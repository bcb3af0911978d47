/*
 * Answers device-type questions from the application context: whether the smallest screen width is
 * at least 533 dp, and whether the UI mode is television.
 */
package com.jalrafen.audiobible.util;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;

import com.jalrafen.audiobible.app.BibleApplication;

public class DeviceUtils
{
    public enum Orientation
    {
        UNKNOWN,
        PORTRAIT,
        LANDSCAPE
    }


    public static boolean isTablet() {
        // With the 533 dp threshold, a 600 dp tablet counts and a 411 dp phone does not.
        boolean isTablet = (BibleApplication.getAppContext().getResources().getConfiguration().smallestScreenWidthDp >= 533);
        return isTablet;
    }


    public static boolean isTelevision() {
        UiModeManager uiModeManager = (UiModeManager) BibleApplication.getAppContext().getSystemService(Context.UI_MODE_SERVICE);
        return (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION);
    }
}
