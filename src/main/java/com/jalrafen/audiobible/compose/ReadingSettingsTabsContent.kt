/*
 * Renders the reading settings as a tab row over a horizontal pager that share one PagerState, so
 * tapping a tab animates the pager and swiping moves the tab indicator, since both read
 * currentPage. Page 0 picks the appearance style, page 1 the font and size, page 2 on/off options
 * and line density, and every later page shows the card option names with an OK button. All values
 * come in as parameters and each change goes out through a callback. Nothing is stored here, so a
 * control only moves when the caller recomposes with the new value.
 */
package com.jalrafen.audiobible.compose

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material.Colors
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Slider
import androidx.compose.material.Switch
import androidx.compose.material.Tab
import androidx.compose.material.TabRow
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jalrafen.audiobible.data.settings.AppearanceStyle
import com.jalrafen.audiobible.ui.font.AppearanceOption
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.dortefen.lcmbible.R

/**
 * Tabs and pages of ReadingSettingsCardScreen (theme, font, style, colors), in the Material 2
 * colors given. packedData lists the font names offered, cardData the names of the card options
 * (shown on the last page); the Int options are on (1) or off (0).
 */
@Composable
fun ReadingSettingsTabsContent(
    onLineDensityChange: (Int) -> Unit,
    onClose: () -> Unit,
    colorScheme: Colors,
    onResetFont: () -> Unit,
    onPickCustomFont: () -> Unit,
    packedData: ArrayList<String>?,
    cardData: ArrayList<String>?,
    tabTitles: List<String>,
    pagerState: PagerState,
    coroutineScope: CoroutineScope,
    font: String,
    onFontChange: (String) -> Unit,
    fontSize: Float,
    onFontSizeChange: (Int) -> Unit,
    style: AppearanceStyle,
    onStyleChange: (AppearanceStyle) -> Unit,
    secActive: Int,
    onSecActiveChange: (Int) -> Unit,
    autoNext: Int,
    onAutoNextChange: (Int) -> Unit,
    listeningMode: Int,
    onListeningModeChange: (Int) -> Unit,
    readingVoice: Int,
    onReadingVoiceChange: (Int) -> Unit,
    program: Int,
    onProgramChange: (Int) -> Unit,
) {
    // The Material 2 theme scope makes the Material 2 TabRow, Slider and Switch below take their
    // colours from colorScheme.
    MaterialTheme(colors = colorScheme) {
        Column {
            TabRow(selectedTabIndex = pagerState.currentPage) {
                // There is one tab per title. animateScrollToPage is a suspend call, which is why
                // the click launches it in the given scope.
                tabTitles.forEachIndexed { index, title ->
                    Tab(
                        selected = pagerState.currentPage == index,
                        onClick = { coroutineScope.launch { pagerState.animateScrollToPage(index) } },
                        text = { Text(title) }
                    )
                }
            }
            HorizontalPager(state = pagerState, verticalAlignment = Alignment.Top) { page ->
                Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Pages past 2 all fall to the else branch, so any extra page repeats the card
                    // list and the OK button.
                    when (page) {
                        0 -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            AppearanceStyle.entries.forEach {
                                // The selected option is the one equal to style. A click only
                                // reports the style and changes nothing locally.
                                AppearanceOption(style = it, selected = it == style, onClick = { onStyleChange(it) })
                            }
                        }
                        1 -> {
                            // A null list shows no font names. The current font is drawn in bold
                            // on an exact, case-sensitive name match.
                            packedData.orEmpty().forEach { name ->
                                Text(
                                    text = name,
                                    fontWeight = if (name == font) FontWeight.Bold else FontWeight.Normal,
                                    modifier = Modifier.fillMaxWidth().clickable { onFontChange(name) }.padding(8.dp)
                                )
                            }
                            // The range is 10 to 40. toInt cuts toward zero, so dragging to 17.8
                            // reports 17, and the thumb only moves as fontSize is passed back.
                            Slider(
                                value = fontSize,
                                onValueChange = { onFontSizeChange(it.toInt()) },
                                valueRange = 10f..40f
                            )
                            Row {
                                TextButton(onClick = onPickCustomFont) { Text(stringResource(R.string.reading_settings_font_tab)) }
                                TextButton(onClick = onResetFont) { Text(stringResource(R.string.reset)) }
                            }
                        }
                        2 -> {
                            // Each switch shows on only when its Int setting equals 1.
                            OptionSwitch(stringResource(R.string.reading_settings_style_tab), secActive, onSecActiveChange)
                            OptionSwitch("", autoNext, onAutoNextChange)
                            OptionSwitch("", listeningMode, onListeningModeChange)
                            OptionSwitch("", readingVoice, onReadingVoiceChange)
                            OptionSwitch("", program, onProgramChange)
                            Row {
                                // The density choices are fixed at 0, 4 and 8, and each button is
                                // labelled with its own number.
                                for (density in listOf(0, 4, 8)) {
                                    TextButton(onClick = { onLineDensityChange(density) }) { Text("$density") }
                                }
                            }
                        }
                        else -> {
                            // A null cardData shows only the OK button, which just calls onClose.
                            cardData.orEmpty().forEach { Text(it, modifier = Modifier.padding(8.dp)) }
                            TextButton(onClick = onClose) { Text(stringResource(R.string.ok)) }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Any value other than 1, such as 2 or -1, shows as off. Toggling always reports exactly 1 or 0,
 * so the first tap replaces such a value with 1.
 */
@Composable
private fun OptionSwitch(label: String, value: Int, onChange: (Int) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = value == 1, onCheckedChange = { onChange(if (it) 1 else 0) })
    }
}
