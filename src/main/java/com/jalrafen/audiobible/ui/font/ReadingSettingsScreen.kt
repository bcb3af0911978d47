/*
 * Builds the reading-settings panel in Compose, with four tabbed pages for appearance, font,
 * highlight style and colours. ReadingSettingsScreen keeps a local state copy of each setting,
 * picks a light or dark MaterialTheme and hands the values and wrapped callbacks to
 * ReadingSettingsTabs. That composable links a TabRow and a HorizontalPager through one
 * PagerState, so tapping a tab scrolls the pager and swiping the pager moves the tab indicator.
 * Each page draws a small picker (AppearanceOption, FontOptionCard, HighlightStylePicker or
 * ColorPickerGroup), and every picker takes the current value and reports choices back up through
 * a callback.
 */
package com.jalrafen.audiobible.ui.font

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Tab
import androidx.compose.material.TabRow
import androidx.compose.material.Text
import androidx.compose.material.darkColors
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.jalrafen.audiobible.data.settings.AppThemeManager
import com.jalrafen.audiobible.data.settings.AppearanceStyle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.dortefen.lcmbible.R

/**
 * Shows one horizontally scrolling row of circular swatches, one for each Int in colors, each read
 * as an ARGB value through Color(Int). A swatch counts as selected by plain Int equality with
 * selectedColor, so a selectedColor missing from the list marks no swatch, and a colour listed
 * twice is marked twice.
 */
@Composable
fun ColorPickerGroup(
    selectedColor: Int,
    colors: ArrayList<Int>,
    onColorSelected: (Int) -> Unit,
) {
    LazyRow(
        modifier = Modifier
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        items(colors) { color ->
            val selected = selectedColor == color
            // Modifier order matters here: clip comes first so the background and the tap target
            // are circular, and border comes after background so the ring is drawn over the fill.
            // A selected swatch gets a 3.dp primary-coloured ring, and the others get a 1.dp
            // half-transparent grey ring.
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(Color(color))
                    .border(
                        width = if (selected) 3.dp else 1.dp,
                        color = if (selected) MaterialTheme.colors.primary else Color.LightGray.copy(alpha = 0.5f),
                        shape = CircleShape
                    )
                    .clickable { onColorSelected(color) }
            )
        }
    }
}

/**
 * Draws a fixed 100 by 70 dp card that previews a font by showing friendlyName in the option's own
 * fontFamily. Selection is shown in three ways: a 2.dp primary border instead of 1.dp grey, and an
 * elevation of 4.dp instead of 0.dp.
 */
@Composable
fun FontOptionCard(option: FontOption, selected: Boolean, onClick: () -> Unit) {
    Card(
        modifier = Modifier
            .width(100.dp)
            .height(70.dp)
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        border = androidx.compose.foundation.BorderStroke(
            width = if (selected) 2.dp else 1.dp,
            color = if (selected) MaterialTheme.colors.primary else Color.LightGray
        ),
        elevation = if (selected) 4.dp else 0.dp
    ) {
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(option.friendlyName, fontFamily = option.fontFamily)
        }
    }
}

@Composable
fun HighlightStylePicker(selected: Int, onSelect: (Int) -> Unit) {
    // Highlight styles are coded as Ints: 0 none, 1 highlight, 2 underline, 3 bold. This numbering
    // is what onSelect reports and what selected is compared against, so a value outside 0..3
    // leaves every card unselected.
    val options = listOf(
        0 to stringResource(R.string.none),
        1 to stringResource(R.string.highlight),
        2 to stringResource(R.string.underline),
        3 to stringResource(R.string.bold)
    )
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        options.forEach { (value, label) ->
            val isSelected = value == selected
            // weight(1f) on each of the four cards splits the row width into equal quarters, after
            // the 4.dp gaps are taken out.
            Card(
                modifier = Modifier
                    .weight(1f)
                    .clickable { onSelect(value) },
                shape = RoundedCornerShape(8.dp),
                border = androidx.compose.foundation.BorderStroke(
                    if (isSelected) 2.dp else 1.dp,
                    if (isSelected) MaterialTheme.colors.primary else Color.LightGray
                ),
                elevation = 0.dp
            ) {
                Text(
                    text = label,
                    modifier = Modifier
                        .padding(8.dp)
                )
            }
        }
    }
}

@Composable
fun AppearanceOption(style: AppearanceStyle, selected: Boolean, onClick: () -> Unit) {
    // The when expression has no else branch, so it must cover every AppearanceStyle constant.
    // Adding a constant to the enum will stop this from compiling until it gets a swatch colour
    // and a label here.
    val (color, label) = when (style) {
        AppearanceStyle.LIGHT -> Color.White to stringResource(R.string.appearance_light)
        AppearanceStyle.DARK -> Color.Black to stringResource(R.string.appearance_dark)
        AppearanceStyle.SYSTEM -> Color.Gray to stringResource(R.string.appearance_system)
    }
    Column(
        modifier = Modifier.clickable { onClick() },
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .size(56.dp)
                .clip(CircleShape)
                .background(color)
                .border(
                    width = if (selected) 3.dp else 1.dp,
                    color = if (selected) MaterialTheme.colors.primary else Color.LightGray,
                    shape = CircleShape
                )
        ) {
            // Only the SYSTEM swatch gets an overlay: a white Tune icon centred on the grey
            // circle. A null contentDescription marks the icon as decorative, so the caption Text
            // below carries the meaning for accessibility.
            if (style == AppearanceStyle.SYSTEM) {
                Icon(
                    imageVector = Icons.Filled.Tune,
                    contentDescription = null,
                    modifier = Modifier
                        .size(24.dp)
                        .align(Alignment.Center),
                    tint = Color.White
                )
            }
        }
        Text(
            text = label,
            modifier = Modifier.padding(top = 4.dp),
            color = if (selected) MaterialTheme.colors.primary else MaterialTheme.colors.onSurface,
            style = MaterialTheme.typography.caption
        )
    }
}

/**
 * Takes the saved settings as plain values and reports every change through its callbacks. It also
 * keeps its own copies of the settings, so a tapped choice is marked at once without waiting for
 * the caller to pass the new value back in.
 */
@Composable
fun ReadingSettingsScreen(
    fontOptions: ArrayList<FontOption>,
    colors: ArrayList<Int>,
    selectedFont: String,
    fontSize: Int,
    appearance: AppearanceStyle,
    highlightStyle: Int,
    textColor: Int,
    backgroundColor: Int,
    highlightColor: Int,
    underlineColor: Int,
    verseSpacing: Int,
    onFontSelect: (String) -> Unit,
    onFontSizeChange: (Float) -> Unit,
    onAppearanceChange: (AppearanceStyle) -> Unit,
    onHighlightChange: (Int) -> Unit,
    onTextColorChange: (Int) -> Unit,
    onBackgroundColorChange: (Int) -> Unit,
    onHighlightColorChange: (Int) -> Unit,
    onUnderlineColorChange: (Int) -> Unit,
    onDismiss: () -> Unit,
    onReset: () -> Unit,
    onVerseSpacingChange: (Int) -> Unit
) {
    // Local copies of the settings, recreated whenever verseSpacing changes
    val selectedFontState = remember(verseSpacing) { mutableStateOf(selectedFont) }
    // Because verseSpacing is the only remember key, a new selectedFont, fontSize, colour or other
    // value passed in by the caller does not replace these local copies. The copies are rebuilt
    // from the parameters only when verseSpacing changes.
    val fontSizeState = remember(verseSpacing) { mutableStateOf(fontSize.toFloat()) }
    val appearanceState = remember(verseSpacing) { mutableStateOf(appearance) }
    val highlightStyleState = remember(verseSpacing) { mutableStateOf(highlightStyle) }
    val textColorState = remember(verseSpacing) { mutableStateOf(textColor) }
    val backgroundColorState = remember(verseSpacing) { mutableStateOf(backgroundColor) }
    val highlightColorState = remember(verseSpacing) { mutableStateOf(highlightColor) }
    val underlineColorState = remember(verseSpacing) { mutableStateOf(underlineColor) }

    // The theme is picked during composition from AppThemeManager.isNightMode(). Both branches use
    // the same primary, background and surface colour resources and differ only in their
    // on-colours, which are white for dark and black for light.
    val themeColors = if (AppThemeManager.isNightMode()) {
        darkColors(
            primary = colorResource(R.color.default_blue),
            background = colorResource(R.color.window_background_default),
            surface = colorResource(R.color.view_background_default),
            onBackground = Color.White,
            onSurface = Color.White,
        )
    } else {
        lightColors(
            primary = colorResource(R.color.default_blue),
            background = colorResource(R.color.window_background_default),
            surface = colorResource(R.color.view_background_default),
            onBackground = Color.Black,
            onSurface = Color.Black,
        )
    }

    // The order of this list sets the page indexes that ReadingSettingsTabs matches on: 0 theme, 1
    // font, 2 style, 3 colours. Reordering these titles without changing that when block would put
    // the wrong content under each tab.
    val tabItems = listOf(
        stringResource(R.string.reading_settings_theme_tab),
        stringResource(R.string.reading_settings_font_tab),
        stringResource(R.string.reading_settings_style_tab),
        stringResource(R.string.reading_settings_colors_tab)
    )

    // The page count is read from the tab list, so the pager has 4 pages, one for each tab title.
    val pagerState = rememberPagerState(pageCount = { tabItems.size })
    val coroutineScope = rememberCoroutineScope()

    // Wrapping the tabs in this theme makes every MaterialTheme.colors lookup in the pickers
    // resolve to these colours, for example the primary selection borders.
    MaterialTheme(colors = themeColors) {
        // Each callback below first writes the local state copy and then forwards the value to the
        // caller. Writing the local copy is what makes the picker recompose with the new selection
        // straight away.
        ReadingSettingsTabs(
            fontOptions = fontOptions,
            colors = colors,
            tabItems = tabItems,
            pagerState = pagerState,
            coroutineScope = coroutineScope,
            selectedFont = selectedFontState.value,
            fontSize = fontSizeState.value,
            appearance = appearanceState.value,
            highlightStyle = highlightStyleState.value,
            textColor = textColorState.value,
            backgroundColor = backgroundColorState.value,
            highlightColor = highlightColorState.value,
            underlineColor = underlineColorState.value,
            onFontSelect = {
                selectedFontState.value = it
                onFontSelect(it)
            },
            onFontSizeChange = {
                fontSizeState.value = it
                onFontSizeChange(it)
            },
            onAppearanceChange = {
                appearanceState.value = it
                onAppearanceChange(it)
            },
            onHighlightChange = {
                highlightStyleState.value = it
                onHighlightChange(it)
            },
            onTextColorChange = {
                textColorState.value = it
                onTextColorChange(it)
            },
            onBackgroundColorChange = {
                backgroundColorState.value = it
                onBackgroundColorChange(it)
            },
            onHighlightColorChange = {
                highlightColorState.value = it
                onHighlightColorChange(it)
            },
            onUnderlineColorChange = {
                underlineColorState.value = it
                onUnderlineColorChange(it)
            },
            modifier = Modifier.fillMaxWidth()
        )
    }
}

/**
 * Holds no state of its own apart from the shared pagerState: every value comes in as a parameter
 * and every choice goes out through a callback. The tab row and the pager stay in step only
 * because both read and drive the same pagerState.
 */
@Composable
fun ReadingSettingsTabs(
    fontOptions: ArrayList<FontOption>,
    colors: ArrayList<Int>,
    tabItems: List<String>,
    pagerState: PagerState,
    coroutineScope: CoroutineScope,
    selectedFont: String,
    fontSize: Float,
    appearance: AppearanceStyle,
    highlightStyle: Int,
    textColor: Int,
    backgroundColor: Int,
    highlightColor: Int,
    underlineColor: Int,
    onFontSelect: (String) -> Unit,
    onFontSizeChange: (Float) -> Unit,
    onAppearanceChange: (AppearanceStyle) -> Unit,
    onHighlightChange: (Int) -> Unit,
    onTextColorChange: (Int) -> Unit,
    onBackgroundColorChange: (Int) -> Unit,
    onHighlightColorChange: (Int) -> Unit,
    onUnderlineColorChange: (Int) -> Unit,
    modifier: Modifier
) {
    // The modifier parameter is applied to the pager only, not to this Column or the tab row.
    Column {
        // Tab bar
        TabRow(
            selectedTabIndex = pagerState.currentPage,
            backgroundColor = MaterialTheme.colors.surface,
            contentColor = MaterialTheme.colors.primary
        ) {
            // A tab is marked selected by comparing its index with pagerState.currentPage.
            // animateScrollToPage is a suspend function, so the click launches it in the
            // coroutineScope passed in from the screen.
            tabItems.forEachIndexed { index, tab ->
                Tab(
                    selected = pagerState.currentPage == index,
                    onClick = {
                        coroutineScope.launch {
                            pagerState.animateScrollToPage(index)
                        }
                    },
                    text = { Text(tab) }
                )
            }
        }

        // Tab content
        HorizontalPager(
            state = pagerState,
            modifier = modifier,
            verticalAlignment = Alignment.Top
        ) { page ->
            when (page) {
                // The appearance swatches follow the enum's declaration order from values().
                // Tapping one reports that constant, and it shows as selected when it equals
                // appearance.
                0 -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    AppearanceStyle.values().forEach { style ->
                        AppearanceOption(
                            style = style,
                            selected = style == appearance,
                            onClick = { onAppearanceChange(style) }
                        )
                    }
                }

                // Fonts are matched and reported by option.name; friendlyName is only used as the
                // on-screen label. A selectedFont that matches no name leaves every card
                // unselected.
                1 -> LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(fontOptions) { option ->
                        FontOptionCard(
                            option = option,
                            selected = option.name == selectedFont,
                            onClick = { onFontSelect(option.name) }
                        )
                    }
                }

                // The Int style code is passed straight through in both directions, so the 0..3
                // numbering in HighlightStylePicker is the only place where it is defined.
                2 -> HighlightStylePicker(selected = highlightStyle, onSelect = onHighlightChange)

                // All four rows use the same palette, in this order: text, background, highlight,
                // underline. Each row marks its own current value, so one colour can show as
                // selected in several rows at once.
                3 -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    ColorPickerGroup(
                        selectedColor = textColor,
                        colors = colors,
                        onColorSelected = onTextColorChange
                    )
                    ColorPickerGroup(
                        selectedColor = backgroundColor,
                        colors = colors,
                        onColorSelected = onBackgroundColorChange
                    )
                    ColorPickerGroup(
                        selectedColor = highlightColor,
                        colors = colors,
                        onColorSelected = onHighlightColorChange
                    )
                    ColorPickerGroup(
                        selectedColor = underlineColor,
                        colors = colors,
                        onColorSelected = onUnderlineColorChange
                    )
                }
            }
        }
    }
}
