/*
 * Shows a four-tab reading settings card. It builds local copies of the incoming settings and
 * passes them to ReadingSettingsTabsContent together with the change callbacks. The copies are
 * remembered with resetKey as the key, so they survive recomposition and are rebuilt from the
 * current parameters only when resetKey changes; a new readingFontSize alone leaves localSize as
 * it was. The pager state, coroutine scope and a Material 2 palette chosen by night mode are also
 * created here and passed down in the same call.
 */
package com.jalrafen.audiobible.compose

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.darkColors
import androidx.compose.material.lightColors
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.jalrafen.audiobible.data.settings.AppThemeManager
import com.jalrafen.audiobible.data.settings.AppearanceStyle

import java.util.ArrayList

import org.dortefen.lcmbible.R

/**
 * Reading settings card with Theme, Font, Style and Colors tabs.
 */
@Composable
fun ReadingSettingsCardScreen(
    packedData: ArrayList<String>?,
    cardData: ArrayList<String>?,
    activeReadingFont: String,
    readingFontSize: Int,
    appearanceStyle: AppearanceStyle,
    secActive: Int,
    autoNextActive: Int,
    listeningModeActive: Int,
    readingVoiceActive: Int,
    programActive: Int,
    /**
     * Used as a [remember] key so the local state is re-initialized from the
     * current values whenever it changes.
     */
    resetKey: Int = 0,
    onFontChange: (String) -> Unit,
    onFontSizeChange: (Int) -> Unit,
    onStyleChange: (AppearanceStyle) -> Unit,
    onSecActiveChange: (Int) -> Unit,
    onAutoNextChange: (Int) -> Unit,
    onListeningModeChange: (Int) -> Unit,
    onReadingVoiceChange: (Int) -> Unit,
    onProgramChange: (Int) -> Unit,
    onPickCustomFont: () -> Unit,
    onResetFont: () -> Unit,
    onLineDensityChange: (dp: Int) -> Unit,
    onClose: () -> Unit = {},
) {
    // Local state drives the preview; all of it is keyed on resetKey.
    var localFont      by remember(resetKey) { mutableStateOf(activeReadingFont) }
    // Held as a Float while the parameter and onFontSizeChange use Int, so 18 becomes 18.0f here.
    var localSize      by remember(resetKey) { mutableStateOf(readingFontSize.toFloat()) }
    var localStyle     by remember(resetKey) { mutableStateOf(appearanceStyle) }
    // These four integer settings follow the same pattern, each paired below with its own change
    // callback.
    var localSecActive by remember(resetKey) { mutableStateOf(secActive) }
    var localAutoNext   by remember(resetKey) { mutableStateOf(autoNextActive) }
    var localListenMode   by remember(resetKey) { mutableStateOf(listeningModeActive) }
    var localReadingVoice by remember(resetKey) { mutableStateOf(readingVoiceActive) }
    var localProgram    by remember(resetKey) { mutableStateOf(programActive) }

    // The list order sets the page order: page 0 is Theme, 1 Font, 2 Style and 3 Colors. Because
    // pageCount reads tabTitles.size, adding a title adds a page.
    val tabTitles = listOf(
        stringResource(R.string.reading_settings_theme_tab),
        stringResource(R.string.reading_settings_font_tab),
        stringResource(R.string.reading_settings_style_tab),
        stringResource(R.string.reading_settings_colors_tab),
    )

    // rememberPagerState keeps the current page across recompositions. The pageCount lambda is
    // read by the pager rather than fixed once.
    val pagerState = rememberPagerState(pageCount = { tabTitles.size })
    // The scope is tied to this composition, so any coroutine launched in it is cancelled when the
    // card leaves composition.
    val coroutineScope = rememberCoroutineScope()

    // Colors built from the app's color resources for dark or light mode.
    val colorScheme = if (AppThemeManager.isNightMode())
        // darkColors and lightColors come from Material 2, not the Material 3 theme used by the
        // Surface below. This palette reaches the tabs only through the colorScheme argument. Both
        // branches take primary, background and surface from the same resources and differ only in
        // white or black on-colors.
        darkColors(
            primary    = colorResource(R.color.default_blue),
            background = colorResource(R.color.window_background_default),
            surface    = colorResource(R.color.view_background_default),
            onBackground = Color.White,
            onSurface    = Color.White,
        )
    else
        lightColors(
            primary    = colorResource(R.color.default_blue),
            background = colorResource(R.color.window_background_default),
            surface    = colorResource(R.color.view_background_default),
            onBackground = Color.Black,
            onSurface    = Color.Black,
        )

    // Zero tonal and shadow elevation keep the surface at its plain theme color, with no tint or
    // shadow.
    Surface(modifier = Modifier.fillMaxSize(), shape = RoundedCornerShape(0.dp), color = MaterialTheme.colorScheme.surface, contentColor = MaterialTheme.colorScheme.onSurface, tonalElevation = 0.dp, shadowElevation = 0.dp) {
        // The arguments are positional, so their order must match ReadingSettingsTabsContent's
        // parameter list exactly. Each local value is followed by its callback, and the locals
        // pass as current values, not as state holders.
        ReadingSettingsTabsContent(onLineDensityChange, onClose, colorScheme, onResetFont, onPickCustomFont, packedData, cardData, tabTitles, pagerState, coroutineScope, localFont, onFontChange, localSize, onFontSizeChange, localStyle, onStyleChange, localSecActive, onSecActiveChange, localAutoNext, onAutoNextChange, localListenMode, onListeningModeChange, localReadingVoice, onReadingVoiceChange, localProgram, onProgramChange)
    }
}
