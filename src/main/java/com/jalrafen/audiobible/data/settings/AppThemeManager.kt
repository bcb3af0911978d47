package com.jalrafen.audiobible.data.settings

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import androidx.appcompat.app.AppCompatDelegate
import com.jalrafen.audiobible.app.BibleApplication

object AppThemeManager {
    /**
     * Hands the user's choice to AppCompat as its default night mode.
     */
    fun applyTheme(theme: AppTheme) {
        val mode = when (theme) {
            AppTheme.LIGHT -> AppCompatDelegate.MODE_NIGHT_NO
            AppTheme.DARK -> AppCompatDelegate.MODE_NIGHT_YES
            // On API 29+ AppCompat follows the system; below that, read the system mode and force light or dark.
            AppTheme.SYSTEM -> if (Build.VERSION.SDK_INT >= 29) AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
                else if (isSystemInDarkMode()) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO
        }
        AppCompatDelegate.setDefaultNightMode(mode)
    }

    fun isSystemInDarkMode(): Boolean {
        val context: Context = try {
            BibleApplication.context
        } catch (e: Exception) { null } ?: return false
        val c = context.applicationContext ?: return false
        val uiMode = c.resources.configuration.uiMode
        val nightMask = Configuration.UI_MODE_NIGHT_MASK
        val uiNight = Configuration.UI_MODE_NIGHT_YES
        // The infix `and` binds tighter than `==`, so this masks uiMode first and then compares.
        return uiMode and nightMask == uiNight
    }

    /**
     * Returns true if color scheme of the app is currently dark.
     */
    @JvmStatic fun isNightMode(): Boolean =
        when (AppCompatDelegate.getDefaultNightMode()) {
            AppCompatDelegate.MODE_NIGHT_YES -> true
            AppCompatDelegate.MODE_NIGHT_NO -> false
            // An unspecified mode is treated like following the system.
            AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.MODE_NIGHT_UNSPECIFIED -> isSystemInDarkMode()
            else -> false
        }
}
