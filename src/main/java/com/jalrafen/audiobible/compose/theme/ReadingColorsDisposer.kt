package com.jalrafen.audiobible.compose.theme

import androidx.compose.runtime.DisposableEffectResult

import com.jalrafen.audiobible.data.settings.UserSettings

/** Removes the event sync when its composable leaves the composition. */
class ReadingColorsDisposer(
    private val sync: ReadingColorsSync,
) : DisposableEffectResult {
    /**
     * Unregisters the sync, so later setting changes no longer reach its state.
     */
    override fun dispose() {
        UserSettings.removeEventSync(sync)
    }
}
