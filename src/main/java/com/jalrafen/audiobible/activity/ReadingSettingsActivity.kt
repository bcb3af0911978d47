package com.jalrafen.audiobible.activity

import android.content.Context
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.ui.text.font.FontFamily
import com.jalrafen.audiobible.ui.font.FontOption
import org.dortefen.lcmbible.R
import unnamed.ReadingSettingsContent

/**
 * Full-screen reading settings (font, text size, colours, highlight style, appearance); the
 * companion lists the fonts and sizes offered, also used by ReadingSettingsBottomSheet.
 */
class ReadingSettingsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.reading_settings_title)
        val choices = fontChoices(this)
        val fontOptions = choices.first.mapIndexed { i, name ->
            FontOption(
                name = name,
                friendlyName = choices.second[i],
                fontFamily = when (name) {
                    "serif" -> FontFamily.Serif
                    "sans-serif" -> FontFamily.SansSerif
                    else -> FontFamily.Default
                }
            )
        }
        setContent {
            ReadingSettingsContent(
                fontOptions = fontOptions,
                textSizes = fontSizes(),
                onBack = { finish() },
            )
        }
    }

    companion object {
        /**
         * Font keys (stored in the "font" user setting) and their display names, index by index.
         */
        @JvmStatic
        fun fontChoices(context: Context): Pair<List<String>, List<String>> =
            Pair(
                listOf("sans-serif", "serif"),
                listOf(context.getString(R.string.font_sans_serif), context.getString(R.string.font_serif))
            )

        /**
         * Verse text sizes offered, in sp.
         */
        @JvmStatic
        fun fontSizes(): List<Int> = listOf(12, 14, 16, 18, 20, 22, 24, 28, 32, 36)
    }
}
