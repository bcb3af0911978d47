package com.jalrafen.audiobible.ui.font

import androidx.compose.ui.text.font.SystemFontFamily

/**
 * Immutable instance of an OS specific font.
 */
data class FontOption(val name: String, val friendlyName: String, val fontFamily: SystemFontFamily)
