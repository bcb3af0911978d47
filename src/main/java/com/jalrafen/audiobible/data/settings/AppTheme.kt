package com.jalrafen.audiobible.data.settings

import androidx.annotation.StringRes
import org.dortefen.lcmbible.R

/**
 * The theme the user chooses; SYSTEM follows the device setting. [token] identifies each theme.
 */
enum class AppTheme(val token: String, @field:StringRes val labelRes: Int) {
    LIGHT("light", R.string.app_theme_light),
    DARK("dark", R.string.app_theme_dark),
    SYSTEM("system", R.string.app_theme_system);

    companion object {
        /**
         * Returns null for a null or unknown token, so callers must choose their own fallback.
         * Matching is exact and case-sensitive.
         */
        @JvmStatic
        fun fromToken(token: String?): AppTheme? = entries.firstOrNull { it.token == token }
    }
}
