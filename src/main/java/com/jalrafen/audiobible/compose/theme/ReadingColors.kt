package com.jalrafen.audiobible.compose.theme

import androidx.compose.ui.graphics.Color

/** Reading-surface colors derived from UserSettings' appearance, kept current by
 * [ReadingColorsSync] when the relevant settings change. */
data class ReadingColors(
    val background: Color,
    val text: Color,
    val secondaryText: Color,
    val tertiaryText: Color,
    val isDark: Boolean,
    val accentOnReading: Color,
)
