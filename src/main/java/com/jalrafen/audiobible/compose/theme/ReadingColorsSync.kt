package com.jalrafen.audiobible.compose.theme

import android.content.Context

import androidx.compose.runtime.MutableState

import com.jalrafen.audiobible.data.settings.UserSettings

/** Live link from [UserSettings] to the reading palette state: recomputes on the events
 * that can change the reading surface's colors (appearance, text color, background)
 * and publishes through the passed MutableState. */
class ReadingColorsSync(
    private val context: Context,
    private val state: MutableState<ReadingColors?>,
) : UserSettings.Companion.UserSettingsEventSync() {
    /**
     * Any of these keys reloads the whole palette snapshot, even when the current appearance
     * ignores that key; other keys are ignored.
     */
    override fun onSettingChanged(key: String) {
        when (key) {
            "textColor",
            "textBackgroundColor",
            "appearance" -> {
                state.value = loadReadingColors(context)
            }
        }
    }
}
