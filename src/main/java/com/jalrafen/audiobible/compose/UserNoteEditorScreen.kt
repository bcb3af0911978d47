/*
 * Builds a full-screen note editor by handing a top-bar slot and a fields slot to
 * UserNoteEditorLayout inside a flat themed Surface. Focus flags live here as remembered
 * MutableState objects shared by reference with the bar, the fields, the layout and the close
 * action, so a change made by one is seen by all. Whether focus is requested on entry is decided
 * once, on first composition.
 */
package com.jalrafen.audiobible.compose

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import unnamed.CloseAction
import unnamed.UserNoteEditorBarContent
import unnamed.UserNoteEditorFieldsContent
import unnamed.UserNoteEditorLayout

/**
 * The default for onShowTools is a remembered no-op, so callers that omit it get the same lambda
 * instance on every recomposition.
 */
@Composable
fun UserNoteEditorScreen(
    noteId: Int,
    title: String?,
    reference: String?,
    subtitle: String?,
    description: String,
    onDescriptionChange: (String) -> Unit,
    isNewNote: Boolean,
    color: String?,
    tags: Set<String>,
    availableTags: ArrayList<String>?,
    onTagsChange: (String) -> Unit,
    onTitleChange: (String) -> Unit,
    onDismiss: () -> Unit,
    onSave: () -> Unit,
    onDelete: (() -> Unit)?,
    onColorChange: ((String) -> Unit)?,
    onReferenceChange: ((String) -> Unit)?,
    onShowTools: () -> Unit = remember { {} },
    onMenuAction: ((String) -> Unit)?,
    isVisible: Boolean
) {
    // Both flags take isVisible only on first composition; remember has no key, so a later change
    // to isVisible does not reset them.
    val isTitleFocused = remember { mutableStateOf(isVisible) }
    val isDescriptionFocused = remember { mutableStateOf(isVisible) }

    // Rebuilt only when onColorChange changes; the focus flags it captures are the same remembered
    // objects across recompositions.
    val onClose = remember(onColorChange) {
        CloseAction(
            onColorChange = onColorChange,
            isTitleFocused = isTitleFocused,
            isDescriptionFocused = isDescriptionFocused
        )
    }

    // Request focus on entry only for a new note or one whose text is still blank
    val startFocusOnTitle = remember { isNewNote || description.isBlank() }
    val focusRequester = remember { FocusRequester() }
    // Starts from the same once-computed choice: a saved note whose description is only spaces
    // gives true, while one reading "Psalm notes" gives false and leaves focus unrequested.
    val focusDescription = remember { mutableStateOf(startFocusOnTitle) }
        // Keyed on Unit, so it runs once after the first composition and not again on
        // recomposition.
        LaunchedEffect(Unit) {
        if (startFocusOnTitle) focusRequester.requestFocus()
    }

    val topBar = @Composable {
        UserNoteEditorBarContent(
            isTitleFocused = isTitleFocused,
            onSave = onSave,
            onClose = onClose,
            onDismiss = onDismiss,
            description = description,
            isNewNote = isNewNote
        )
    }

    val fields = @Composable {
        UserNoteEditorFieldsContent(
            focusRequester = focusRequester,
            onDelete = onDelete,
            color = color,
            description = description,
            onDescriptionChange = onDescriptionChange,
            tags = tags,
            availableTags = availableTags,
            onTagsChange = onTagsChange,
            onTitleChange = onTitleChange,
            noteId = noteId,
            title = title,
            reference = reference,
            subtitle = subtitle,
            isTitleFocused = isTitleFocused,
            focusDescription = focusDescription,
            isDescriptionFocused = isDescriptionFocused
        )
    }

    // Zero corner radius and zero elevation keep the editor flat while it fills the whole screen.
    Surface(
        modifier = Modifier.fillMaxSize(),
        shape = RoundedCornerShape(0.dp),
        color = MaterialTheme.colorScheme.surface,
        contentColor = MaterialTheme.colorScheme.onSurface,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp
    ) {
        UserNoteEditorLayout(
            onMenuAction = onMenuAction,
            onReferenceChange = onReferenceChange,
            onShowTools = onShowTools,
            topBar = topBar,
            isTitleFocused = isTitleFocused,
            content = fields
        )
    }
}
