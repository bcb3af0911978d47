/*
 * Compose building blocks for two picker sheets: a bookmark editor and a highlight picker. Text,
 * tags and the active colour mostly come in as parameters, and each edit goes out through a
 * callback, so the caller must recompose with updated values before a change shows. The frames
 * (BookmarkEditorLayout and the second PickerSurfaceContent) take the top bar and the body as
 * composable slots, so PickerTopBar and the content functions are composed inside them. A few
 * values (chosen swatch, new-tag text, highlight note and opacity) live only in remembered local
 * state and start fresh each time their composable enters composition.
 */
package com.jalrafen.audiobible.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import org.dortefen.lcmbible.R
import java.util.ArrayList

/**
 * Top bar of the bookmark editor (cancel / save) and of the highlight picker (back / apply).
 * Only the actions passed in are shown.
 */
@Composable
fun PickerTopBar(
    onCancel: (() -> Unit)? = null,
    onSave: (() -> Unit)? = null,
    onBack: (() -> Unit)? = null,
    onApply: (() -> Unit)? = null
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // Cancel takes the start slot over back when both are given, and the label follows the
        // same choice, so passing onCancel and onBack together shows one Cancel button that calls
        // onCancel.
        val start = onCancel ?: onBack
        if (start != null) {
            TextButton(onClick = start) {
                Text(stringResource(if (onCancel != null) R.string.cancel else R.string.picker_back))
            }
        }
        // Same rule on the end side: onSave beats onApply. With neither, no end button is drawn,
        // and SpaceBetween then leaves a lone start button at the left edge.
        val end = onSave ?: onApply
        if (end != null) {
            TextButton(onClick = end) {
                Text(stringResource(if (onSave != null) R.string.save else R.string.picker_apply))
            }
        }
    }
}

/**
 * Body of the bookmark editor: the position, the label and note fields, the tags to toggle and
 * the delete action.
 */
@Composable
fun PickerSurfaceContent(
    chapterId: Int,
    title: String,
    verse: String?,
    bookmarkNote: String?,
    bookmarkLabel: String,
    onBookmarkNoteChange: (TextFieldValue) -> Unit,
    onLabelChange: (String) -> Unit,
    allAvailableTags: Set<String>,
    selectedTags: ArrayList<String>,
    onTagToggle: (String) -> Unit,
    onDeleteBookmarkClick: () -> Unit
) {
    // The local copy keeps the cursor and selection between keystrokes. It is seeded only once
    // from bookmarkNote, because remember has no key.
    var noteValue by remember { mutableStateOf(TextFieldValue(bookmarkNote ?: "")) }
    Column(
        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        // The verse line is skipped for both null and empty text.
        if (!verse.isNullOrEmpty()) {
            Text(verse, style = MaterialTheme.typography.bodyMedium)
        }
        // The label field is fully controlled by bookmarkLabel, so onLabelChange has to lead to a
        // new bookmarkLabel before typed text appears.
        OutlinedTextField(
            value = bookmarkLabel,
            onValueChange = onLabelChange,
            label = { Text(stringResource(R.string.bookmark_label)) },
            modifier = Modifier.fillMaxWidth()
        )
        // The text comes from bookmarkNote and the selection from noteValue. The field therefore
        // shows what the caller holds, and onBookmarkNoteChange must lead to a new bookmarkNote or
        // typed characters vanish on the next recomposition.
        OutlinedTextField(
            value = noteValue.copy(text = bookmarkNote ?: ""),
            onValueChange = {
                noteValue = it
                onBookmarkNoteChange(it)
            },
            label = { Text(stringResource(R.string.bookmark_note)) },
            modifier = Modifier.fillMaxWidth()
        )
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Chips follow the set's iteration order. Each chip's selected look is read from
            // selectedTags, a plain list, so a toggle shows only after the caller recomposes with
            // the updated list.
            allAvailableTags.forEach { tag ->
                FilterChip(
                    selected = selectedTags.contains(tag),
                    onClick = { onTagToggle(tag) },
                    label = { Text(tag) }
                )
            }
        }
        TextButton(onClick = onDeleteBookmarkClick) {
            Text(stringResource(R.string.delete))
        }
    }
}

/**
 * Surface of the highlight picker: the top bar above the picker content. Focus changes of the
 * content are reported, and onClosed runs when the surface leaves the composition.
 */
@Composable
fun PickerSurfaceContent(
    onPreviewDragProgressChange: ((Float) -> Unit)?,
    onFocusedChange: ((Boolean) -> Unit)?,
    onClosed: () -> Unit,
    topBar: @Composable () -> Unit,
    viewModelContent: @Composable () -> Unit
) {
    // Keyed on Unit, the effect starts once. onDispose therefore calls the onClosed captured in
    // the first composition, and it runs when this surface leaves the composition, not on
    // recompositions.
    DisposableEffect(Unit) {
        onDispose { onClosed() }
    }
    // hasFocus is true while this column or any descendant holds focus. When onFocusedChange is
    // null, the report is dropped.
    Column(
        modifier = Modifier.fillMaxWidth().onFocusChanged { onFocusedChange?.invoke(it.hasFocus) }
    ) {
        topBar()
        viewModelContent()
    }
}

/**
 * Bookmark editor frame: top bar, content, then the colour row, a field to add a new tag and the
 * share action.
 */
@Composable
fun BookmarkEditorLayout(
    onTagSubmit: (String) -> Unit,
    onBookmarkColorChange: (Int) -> Unit,
    onShareBookmarkClick: () -> Unit,
    topBar: @Composable () -> Unit,
    content: @Composable () -> Unit
) {
    // The swatch index starts at 0 on each entry into composition, not at the bookmark's stored
    // colour. It changes only together with the onBookmarkColorChange call below.
    var selectedColor by remember { mutableIntStateOf(0) }
    var newTag by remember { mutableStateOf("") }
    Column(modifier = Modifier.fillMaxWidth()) {
        topBar()
        content()
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            HighlightColorSwatchRow(
                selectedIndex = selectedColor,
                onSelect = {
                    selectedColor = it
                    onBookmarkColorChange(it)
                }
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = newTag,
                    onValueChange = { newTag = it },
                    label = { Text(stringResource(R.string.tag_picker_new_label)) },
                    modifier = Modifier.weight(1f)
                )
                // Blank input does nothing and stays in the field. Otherwise the trimmed text is
                // sent and the field is cleared, so "  psalms " submits "psalms". Duplicate tags
                // are not checked here.
                TextButton(
                    onClick = {
                        if (newTag.isNotBlank()) {
                            onTagSubmit(newTag.trim())
                            newTag = ""
                        }
                    }
                ) {
                    Text(stringResource(R.string.create))
                }
            }
            Button(onClick = onShareBookmarkClick) {
                Text(stringResource(R.string.share))
            }
        }
    }
}

/**
 * Highlight picker body: the current label, one swatch per offered colour, an opacity slider when
 * opacities are offered, and the note field.
 */
@Composable
fun HighlightPickerContent(
    ftvSecondary: Int,
    onColorClick: (Int) -> Unit,
    isApplyEnabled: Boolean,
    displayColors: Set<Int>,
    displayColorOpacities: ArrayList<Float>?,
    onOpacityChange: (Float) -> Unit,
    onNoteChange: (String) -> Unit,
    onBackFromNarration: (() -> Unit)?,
    activeSelectedColor: Int,
    displayLabel: String?,
    defaultFunctionLabel: String?,
    defaultNoteNameLabel: String?,
    activeLabelColor: Int
) {
    // The note starts empty on each entry rather than from an existing note, and every keystroke
    // is reported.
    var note by remember { mutableStateOf("") }
    // The starting opacity is the first offered value, or 1f when no list or an empty list is
    // given. remember keeps it, so a later list does not reset the slider.
    var opacity by remember { mutableStateOf(displayColorOpacities?.firstOrNull() ?: 1f) }
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The label falls back from displayLabel to defaultFunctionLabel to an empty line. The
        // colour Int is read as ARGB.
        Text(
            displayLabel ?: defaultFunctionLabel ?: "",
            color = Color(activeLabelColor),
            style = MaterialTheme.typography.titleMedium
        )
        FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // The active swatch gets a 3 dp ring and the others a 1 dp ring, both in ftvSecondary.
            // A tap only reports the colour, and the thick ring moves once the caller passes that
            // colour back as activeSelectedColor.
            displayColors.forEach { color ->
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .background(Color(color))
                        .border(
                            width = if (color == activeSelectedColor) 3.dp else 1.dp,
                            color = Color(ftvSecondary),
                            shape = CircleShape
                        )
                        .clickable { onColorClick(color) }
                )
            }
        }
        // The slider appears whenever a list is given, even an empty one. It uses the default 0..1
        // range and is greyed out while isApplyEnabled is false.
        if (displayColorOpacities != null) {
            Slider(
                value = opacity,
                onValueChange = {
                    opacity = it
                    onOpacityChange(it)
                },
                enabled = isApplyEnabled
            )
        }
        OutlinedTextField(
            value = note,
            onValueChange = {
                note = it
                onNoteChange(it)
            },
            label = { Text(defaultNoteNameLabel ?: "") },
            modifier = Modifier.fillMaxWidth()
        )
        // The back button appears only when a callback for leaving narration is given.
        if (onBackFromNarration != null) {
            TextButton(onClick = onBackFromNarration) {
                Text(stringResource(R.string.picker_back))
            }
        }
    }
}
