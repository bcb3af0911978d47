/*
 * Wraps content in a MaterialTheme whose colors come from app color resources, with a light or
 * dark scheme picked at composition time. Primary, background and surface are the same in both
 * schemes, and only the on-colors and surfaceVariant differ.
 */
package com.jalrafen.audiobible.compose.theme

import android.content.res.Configuration

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.colorResource

import com.jalrafen.audiobible.data.settings.AppThemeManager

import org.dortefen.lcmbible.R

/**
 * Material 3 theme for the search surface, built from the app's brand and background
 * colors read via colorResource. The light/dark scheme follows the shared AppThemeManager;
 * in inspection mode the configuration's night mode decides instead.
 */
@Composable
fun AudioBibleTheme(content: @Composable () -> Unit) {
    val primary = colorResource(R.color.default_blue)
    val background = colorResource(R.color.window_background_default)
    val surface = colorResource(R.color.view_background_default)
    // Inspection mode is checked first, so previews never call AppThemeManager.
    val dark = if (LocalInspectionMode.current) {
        (LocalConfiguration.current.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
    } else {
        AppThemeManager.isNightMode()
    }
    // In the dark scheme surfaceVariant reuses the surface color, while the light scheme gives it
    // its own gray.
    val colorScheme = if (dark) {
        darkColorScheme(
            primary = primary,
            onPrimary = Color.White,
            background = background,
            onBackground = Color.White,
            surface = surface,
            onSurface = Color.White,
            surfaceVariant = surface,
            onSurfaceVariant = Color(0xFFB0B0B0),
            surfaceTint = Color.Transparent,
        )
    } else {
        // surfaceTint is transparent in both schemes, so elevated Material 3 surfaces keep their
        // plain surface color instead of a primary-tinted overlay.
        lightColorScheme(
            primary = primary,
            onPrimary = Color.White,
            background = background,
            onBackground = Color.Black,
            surface = surface,
            onSurface = Color.Black,
            surfaceVariant = Color(0xFFE5E5EA),
            onSurfaceVariant = Color(0xFF686868),
            surfaceTint = Color.Transparent,
        )
    }
    MaterialTheme(colorScheme = colorScheme, content = content)
}
