/*
 * Shows the add-or-edit form for a tracker as a flat, themed Surface around
 * TrackerAddOrEditContent, passing the caller's values and callbacks straight through. It owns
 * only two pieces of state, a name-focus flag and a focus requester, and asks for focus once when
 * the screen first appears.
 */
package com.jalrafen.audiobible.compose

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import unnamed.TrackerAddOrEditContent

@Composable
fun TrackerAddOrEditScreen(
    title: String,
    name: String,
    description: String?,
    isEditing: Boolean,
    onNameChange: (String) -> Unit,
    onDescriptionChange: (String) -> Unit,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    // Remembered so the flag survives recomposition; the content receives this same object, which
    // starts out false.
    val isNameFocused = remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }

    // Keyed on Unit, so it runs once, after the first composition has already passed the requester
    // to the content.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }

    Surface(
        shape = RoundedCornerShape(0.dp),
        color = MaterialTheme.colorScheme.surface,
        contentColor = MaterialTheme.colorScheme.onSurface,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp
    ) {
        TrackerAddOrEditContent(
            focusRequester = focusRequester,
            title = title,
            name = name,
            description = description,
            isEditing = isEditing,
            onNameChange = onNameChange,
            onDescriptionChange = onDescriptionChange,
            onDismiss = onDismiss,
            onConfirm = onConfirm,
            isNameFocused = isNameFocused
        )
    }
}
