/*
 * Composes a text-size slider above ReadingSettingsScreen. Every value is read straight from
 * UserSettings during composition, and every callback writes one key straight back. The slider and
 * reset bump resetKey, which recomposes this function so that the stored values are read again.
 * The color palette is rebuilt from resources on each composition.
 */
package unnamed

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.jalrafen.audiobible.data.settings.AppTheme
import com.jalrafen.audiobible.data.settings.AppThemeManager
import com.jalrafen.audiobible.data.settings.AppearanceStyle
import com.jalrafen.audiobible.data.settings.UserSettings
import com.jalrafen.audiobible.ui.font.FontOption
import com.jalrafen.audiobible.ui.font.ReadingSettingsScreen
import org.dortefen.lcmbible.R

/**
 * Reading settings bound to the user settings: every change is stored at once (the reader
 * listens to the settings); reset restores the text defaults; back closes the host.
 */
@Composable
fun ReadingSettingsContent(
    fontOptions: List<FontOption>,
    textSizes: List<Int>,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // Bumped by reset so the screen re-reads the stored values.
    val resetKey = remember { mutableIntStateOf(0) }
    // Reading intValue during composition subscribes this function to resetKey, which is why
    // incrementing it triggers a recomposition.
    val key = resetKey.intValue
    // These five resource colors are the choices offered to the screen, passed in this order.
    val palette = arrayListOf(
        context.getColor(R.color.default_verse_text_color),
        context.getColor(R.color.white_color),
        context.getColor(R.color.black_color),
        context.getColor(R.color.cn_cream_color),
        context.getColor(R.color.default_blue),
    )
    // When no size is stored, the middle entry of the list is the default. Sizes [14, 16, 18, 20,
    // 22] give index 2, which is 18; a list of four sizes also gives index 2, the upper of the two
    // middle entries.
    val fontSize = UserSettings.getInt(UserSettings.TEXT_FONT_SIZE, textSizes[textSizes.size / 2])
    Column {
        Text(
            text = context.getString(R.string.reading_settings_text_size, fontSize),
            modifier = Modifier.padding(horizontal = 16.dp)
        )
        // The slider moves over list indexes, not sizes. A stored size missing from the list makes
        // indexOf return -1, which is clamped to 0, so the thumb sits at the first stop. steps
        // counts the stops between the two ends: five sizes give a range of 0 to 4 with 3 steps,
        // so there are five positions. Each move stores the size at that index and bumps resetKey
        // so that the label and thumb re-read it.
        Slider(
            value = textSizes.indexOf(fontSize).coerceAtLeast(0).toFloat(),
            onValueChange = {
                UserSettings.setInt(UserSettings.TEXT_FONT_SIZE, textSizes[it.toInt()])
                resetKey.intValue++
            },
            valueRange = 0f..(textSizes.size - 1).toFloat(),
            steps = (textSizes.size - 2).coerceAtLeast(0),
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)
        )
        // The screen receives plain values and callbacks. selectedFont falls back to an empty
        // string when none is stored, and appearance falls back to SYSTEM both as the default and
        // when getObject returns null. Reset clears the text settings and bumps resetKey so that
        // the defaults are read back.
        ReadingSettingsScreen(
            fontOptions = ArrayList(fontOptions),
            colors = palette,
            selectedFont = UserSettings.getString(UserSettings.TEXT_FONT) ?: "",
            fontSize = fontSize,
            appearance = UserSettings.getObject(UserSettings.APPEARANCE, AppearanceStyle::class.java, AppearanceStyle.SYSTEM)
                ?: AppearanceStyle.SYSTEM,
            highlightStyle = UserSettings.getInt(UserSettings.CURRENT_VERSE_INDICATOR_STYLE, 0),
            textColor = UserSettings.getInt(UserSettings.TEXT_COLOR),
            backgroundColor = UserSettings.getInt(UserSettings.TEXT_BACKGROUND_COLOR),
            highlightColor = UserSettings.getInt(UserSettings.CURRENT_VERSE_INDICATOR_COLOR),
            underlineColor = UserSettings.getInt(UserSettings.CURRENT_VERSE_TEXT_COLOR),
            verseSpacing = key,
            onFontSelect = { UserSettings.setString(UserSettings.TEXT_FONT, it) },
            onFontSizeChange = { UserSettings.setInt(UserSettings.TEXT_FONT_SIZE, it.toInt()) },
            onAppearanceChange = {
                UserSettings.setObject(UserSettings.APPEARANCE, it)
                AppThemeManager.applyTheme(
                    when (it) {
                        // Each appearance style is stored and then mapped to the theme of the same
                        // name, which is applied at once. The when has no else branch, so any new
                        // AppearanceStyle must be mapped here before the code compiles.
                        AppearanceStyle.LIGHT -> AppTheme.LIGHT
                        AppearanceStyle.DARK -> AppTheme.DARK
                        AppearanceStyle.SYSTEM -> AppTheme.SYSTEM
                    }
                )
            },
            onHighlightChange = { UserSettings.setInt(UserSettings.CURRENT_VERSE_INDICATOR_STYLE, it) },
            onTextColorChange = { UserSettings.setInt(UserSettings.TEXT_COLOR, it) },
            onBackgroundColorChange = { UserSettings.setInt(UserSettings.TEXT_BACKGROUND_COLOR, it) },
            onHighlightColorChange = { UserSettings.setInt(UserSettings.CURRENT_VERSE_INDICATOR_COLOR, it) },
            onUnderlineColorChange = { UserSettings.setInt(UserSettings.CURRENT_VERSE_TEXT_COLOR, it) },
            onDismiss = onBack,
            onReset = {
                UserSettings.resetTextSettings()
                resetKey.intValue++
            },
            onVerseSpacingChange = { }
        )
    }
}
