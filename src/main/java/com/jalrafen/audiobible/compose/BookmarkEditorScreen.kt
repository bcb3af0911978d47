/*
 * Builds the bookmark editor by wrapping a top bar and a content slot in composable lambdas and
 * handing them to BookmarkEditorLayout, along with the tag-submit, colour and share callbacks,
 * inside a full-size surface. Note, label, tag and delete input goes to the content, while save
 * and cancel go to the top bar. The screen holds no state of its own. It only forwards the values
 * and callbacks it is given, so the caller must supply updated values to see edits reflected.
 */
package com.jalrafen.audiobible.compose

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import java.util.ArrayList

/**
 * Bookmark editor filling the available space: a top bar with cancel and save actions
 * above the editor content.
 */
@Composable
fun BookmarkEditorScreen(
    chapterId: Int,
    title: String,
    verse: String?,
    bookmarkNote: String?,
    bookmarkLabel: String,
    onBookmarkNoteChange: (TextFieldValue) -> Unit,
    allAvailableTags: Set<String>,
    selectedTags: ArrayList<String>,
    onTagToggle: (String) -> Unit,
    onLabelChange: (String) -> Unit,
    onCancelBookmarkEdit: () -> Unit,
    onSaveBookmarkEdit: () -> Unit,
    onDeleteBookmarkClick: () -> Unit,
    onBookmarkColorChange: (Int) -> Unit,
    onShareBookmarkClick: () -> Unit = {},
    onTagSubmit: (String) -> Unit
) {
    // The top bar receives only the cancel and save callbacks.
    val topBar: @Composable () -> Unit = {
        PickerTopBar(onCancel = onCancelBookmarkEdit, onSave = onSaveBookmarkEdit)
    }
    // The content gets the bookmark data and the note, label, tag and delete callbacks; colour,
    // share and tag submission are wired through the layout instead.
    val content: @Composable () -> Unit = {
        PickerSurfaceContent(
            chapterId                = chapterId,
            title                    = title,
            verse                    = verse,
            bookmarkNote             = bookmarkNote,
            bookmarkLabel            = bookmarkLabel,
            onBookmarkNoteChange     = onBookmarkNoteChange,
            onLabelChange            = onLabelChange,
            allAvailableTags         = allAvailableTags,
            selectedTags             = selectedTags,
            onTagToggle              = onTagToggle,
            onDeleteBookmarkClick    = onDeleteBookmarkClick
        )
    }
    // A zero corner radius keeps the edges square, so the surface meets the screen edges.
    Surface(
        modifier            = Modifier.fillMaxSize(),
        shape               = RoundedCornerShape(0.dp),
        color               = MaterialTheme.colorScheme.surface,
        contentColor        = MaterialTheme.colorScheme.onSurface
    ) {
        BookmarkEditorLayout(
            onTagSubmit              = onTagSubmit,
            onBookmarkColorChange    = onBookmarkColorChange,
            onShareBookmarkClick     = onShareBookmarkClick,
            topBar                   = topBar,
            content                  = content
        )
    }
}
