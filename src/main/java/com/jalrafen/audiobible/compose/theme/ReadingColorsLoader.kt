/*
 * Builds a ReadingColors value from the stored appearance style. It first picks the background,
 * text color and isDark for that style, then derives the accent color and the faded text shades
 * from them.
 */
package com.jalrafen.audiobible.compose.theme

import android.content.Context

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

import com.jalrafen.audiobible.data.settings.AppSettings
import com.jalrafen.audiobible.data.settings.AppearanceStyle
import com.jalrafen.audiobible.data.settings.UserSettings

import org.dortefen.lcmbible.R

/** Snapshot read of the reading palette from the current appearance settings. */
fun loadReadingColors(context: Context): ReadingColors {
    // A missing appearance setting falls back to SYSTEM.
    val appearance = UserSettings.getObject("appearance", AppearanceStyle::class.java)
        ?: AppearanceStyle.SYSTEM
    val background: Color
    val text: Color
    val isDark: Boolean
    when (appearance) {
        AppearanceStyle.LIGHT -> {
            background = if (AppSettings.getBoolean("useChineseBackgroundColors")) {
                Color(context.getColor(R.color.cn_cream_color))
            } else Color.White
            text = Color.Black
            isDark = false
        }
        AppearanceStyle.DARK -> {
            background = Color(context.getColor(R.color.bible_dark_mode_background))
            text = Color.White
            isDark = true
        }
        AppearanceStyle.SYSTEM -> {
            // SYSTEM uses the stored colors, defaulting to a white background and black text.
            // Darkness is inferred from the background's luminance, so a black background
            // (luminance 0) counts as dark.
            background = Color(UserSettings.getInt("textBackgroundColor", android.graphics.Color.WHITE))
            text = Color(UserSettings.getInt("textColor", android.graphics.Color.BLACK))
            isDark = background.luminance() < 0.5f
        }
    }
    val defaultBlue = Color(context.getColor(R.color.default_blue))
    // On dark backgrounds each channel of the accent is blended 55% toward white.
    val accent = if (isDark) {
        // For example, a red channel of 0.2 becomes 0.8 × 0.55 + 0.2 = 0.64.
        Color(
            red = (1f - defaultBlue.red) * 0.55f + defaultBlue.red,
            green = (1f - defaultBlue.green) * 0.55f + defaultBlue.green,
            blue = (1f - defaultBlue.blue) * 0.55f + defaultBlue.blue,
            alpha = defaultBlue.alpha,
        )
    } else defaultBlue
    // Both derived text shades keep the text color's RGB and only lower its alpha, so they follow
    // whichever text color was chosen above.
    return ReadingColors(
        background = background,
        text = text,
        secondaryText = text.copy(alpha = 0.65f),
        tertiaryText = text.copy(alpha = 0.45f),
        isDark = isDark,
        accentOnReading = accent,
    )
}
