/*
 * Three composables make up the note editor: a bar with cancel, done and save buttons, a scrolling
 * column of fields and tag chips, and a layout that stacks the bar above the content with a tools
 * button below it. They share state through the MutableState objects the caller passes in. The
 * title field's focus listener writes isTitleFocused, which the bar reads to show done and the
 * layout reads to hide tools, so one instance must reach all three. The description field writes
 * isDescriptionFocused and clears focusDescription.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.dortefen.lcmbible.R
import java.util.ArrayList

// Parts of UserNoteEditorScreen (developer "ucui").

/**
 * Bar of the note editor: cancel, done while the title is being edited, and save (a new note
 * needs some text first).
 */
@Composable
fun UserNoteEditorBarContent(
    isTitleFocused: MutableState<Boolean>,
    onSave: () -> Unit,
    onClose: () -> Unit,
    onDismiss: () -> Unit,
    description: String,
    isNewNote: Boolean
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        TextButton(onClick = onDismiss) {
            Text(stringResource(R.string.cancel))
        }
        Row {
            // Reading the state's value here makes the bar recompose when the title gains or loses
            // focus, so done shows only while the title is being edited.
            if (isTitleFocused.value) {
                TextButton(onClick = onClose) {
                    Text(stringResource(R.string.done))
                }
            }
            // An existing note can always be saved, but a new one only once its description has a
            // non-blank character: with isNewNote true, "   " leaves save disabled and "a" enables
            // it.
            TextButton(onClick = onSave, enabled = !isNewNote || description.isNotBlank()) {
                Text(stringResource(R.string.save))
            }
        }
    }
}

/**
 * Fields of the note editor: title, reference and subtitle, the note text (focused through
 * focusRequester), the tags to toggle and delete.
 */
@Composable
fun UserNoteEditorFieldsContent(
    focusRequester: FocusRequester,
    onDelete: (() -> Unit)?,
    color: String?,
    description: String,
    onDescriptionChange: (String) -> Unit,
    tags: Set<String>,
    availableTags: ArrayList<String>?,
    onTagsChange: (String) -> Unit,
    onTitleChange: (String) -> Unit,
    noteId: Int,
    title: String?,
    reference: String?,
    subtitle: String?,
    isTitleFocused: MutableState<Boolean>,
    focusDescription: MutableState<Boolean>,
    isDescriptionFocused: MutableState<Boolean>
) {
    // The scroll state is remembered, so the position survives recomposition. The padding comes
    // after the scroll, so it lies inside the scrolled content.
    Column(
        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // A null title shows as an empty field.
        OutlinedTextField(
            value = title ?: "",
            onValueChange = onTitleChange,
            label = { Text(stringResource(R.string.user_note_title_label)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().onFocusChanged { isTitleFocused.value = it.isFocused }
        )
        // Reference and subtitle are left out when null or empty, so no blank Text takes a spacing
        // gap.
        if (!reference.isNullOrEmpty()) {
            Text(reference, style = MaterialTheme.typography.titleSmall)
        }
        if (!subtitle.isNullOrEmpty()) {
            Text(subtitle, style = MaterialTheme.typography.bodySmall)
        }
        OutlinedTextField(
            value = description,
            onValueChange = onDescriptionChange,
            label = { Text(stringResource(R.string.bookmark_note)) },
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focusRequester)
                .onFocusChanged {
                    // isDescriptionFocused mirrors the field's focus. focusDescription is cleared
                    // as soon as the field holds focus, and nothing here sets it back.
                    isDescriptionFocused.value = it.isFocused
                    if (it.isFocused) {
                        focusDescription.value = false
                    }
                }
        )
        // Chips come from availableTags, or from the selected tags alone when that is null, in the
        // set's iteration order. For example, null and {"a", "b"} give two chips, both selected. A
        // click only hands the tag to onTagsChange, which decides the new set.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            (availableTags ?: ArrayList(tags)).forEach { tag ->
                FilterChip(
                    selected = tags.contains(tag),
                    onClick = { onTagsChange(tag) },
                    label = { Text(tag) }
                )
            }
        }
        // The delete button appears only when the caller passes onDelete.
        if (onDelete != null) {
            TextButton(onClick = onDelete) {
                Text(stringResource(R.string.delete))
            }
        }
    }
}

/**
 * Frame of the note editor: the bar above the fields, and a tools action while the title is not
 * being edited.
 */
@Composable
fun UserNoteEditorLayout(
    onMenuAction: ((String) -> Unit)?,
    onReferenceChange: ((String) -> Unit)?,
    onShowTools: () -> Unit,
    topBar: @Composable () -> Unit,
    isTitleFocused: MutableState<Boolean>,
    content: @Composable () -> Unit
) {
    Column(modifier = Modifier.fillMaxSize()) {
        topBar()
        content()
        // The tools button sits below the content and is hidden while the title is focused.
        if (!isTitleFocused.value) {
            TextButton(onClick = onShowTools, modifier = Modifier.padding(horizontal = 8.dp)) {
                Text(stringResource(R.string.user_note_tools))
            }
        }
    }
}
