/*
 * Supplies the theme wrapper and the note editor content for sheets hosted in fragments. The
 * editor keeps the typed text and the fullscreen flag as Compose state. It writes them into the
 * note only on save, followed by the tag selection. Tag edits go to the caller's callbacks: new
 * names through onAddTag and existing ones through onSelectTag.
 */
package com.jalrafen.audiobible.fragment

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.jalrafen.audiobible.compose.UserNoteEditorScreen
import com.jalrafen.audiobible.compose.theme.AudioBibleTheme
import com.jalrafen.audiobible.data.bible.Bible
import com.jalrafen.audiobible.data.bible.BiblePosition
import com.jalrafen.audiobible.data.bible.Library
import com.jalrafen.audiobible.data.usercontent.TagSelectionState
import com.jalrafen.audiobible.data.usercontent.UserContentManager
import com.jalrafen.audiobible.data.usercontent.UserNote

/**
 * Theme of the fragment-hosted Compose screens.
 */
@Composable
fun FSTheme(content: @Composable () -> Unit) {
    AudioBibleTheme(content)
}

/**
 * Note at position (the one stored there, or a new one; the note is tagSelectionState's content)
 * in the note editor. Save stores text and tags; delete is offered for a stored note; the tools
 * action switches the sheet between fullscreen and its normal height.
 */
@Composable
fun UserNoteEditorBottomSheetContent(
    position: BiblePosition?,
    isFullscreen: Boolean,
    tagSelectionState: TagSelectionState,
    onSelectTag: (String) -> Unit,
    onAddTag: (String) -> Boolean,
    onFullscreenChange: (Boolean) -> Unit,
    onDismiss: () -> Unit
) {
    val manager = UserContentManager.getInstance()
    val note = tagSelectionState.userContent as UserNote
    // Fixed at first composition from the note's id; a negative id marks a note not yet stored.
    val isNewNote = remember { note.id < 0 }
    var description by remember { mutableStateOf(note.text ?: "") }
    // Seeded from isFullscreen only on first composition. Afterwards the tools action flips this
    // copy and reports it, so later changes to the parameter are not picked up.
    var fullscreen by remember { mutableStateOf(isFullscreen) }
    val bible = Library.getInstance().currentBible
    // Without a position or a current bible, both the title and the reference are null.
    val reference = if (position != null && bible != null)
        bible.getPositionTitle(position, Bible.PositionTitleFormat.FULL) else null

    UserNoteEditorScreen(
        noteId = note.id.toInt(),
        title = reference,
        reference = reference,
        subtitle = null,
        description = description,
        onDescriptionChange = { description = it },
        isNewNote = isNewNote,
        color = null,
        tags = tagSelectionState.getSelectedTags(),
        availableTags = TagSelectionState.getAllTagNames(),
        onTagsChange = { tag ->
            if (!TagSelectionState.getAllTagNames().contains(tag)) onAddTag(tag) else onSelectTag(tag)
        },
        onTitleChange = { },
        onDismiss = onDismiss,
        onSave = {
            note.text = description
            if (position != null) {
                // A null position leaves the position the note already has.
                note.position = position
            }
            manager.saveUserNote(note, false)
            tagSelectionState.saveSelection()
            onDismiss()
        },
        onDelete = if (isNewNote || position == null) null else {
            {
                // Removal goes by position, which is why delete is offered only when position is
                // non-null and the note is stored.
                manager.removeUserNote(position, false)
                onDismiss()
            }
        },
        onColorChange = null,
        onReferenceChange = null,
        onShowTools = {
            fullscreen = !fullscreen
            onFullscreenChange(fullscreen)
        },
        onMenuAction = null,
        isVisible = true
    )
}
