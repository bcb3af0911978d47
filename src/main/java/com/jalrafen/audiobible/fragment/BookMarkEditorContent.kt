/*
 * Composable body of the bookmark editor. It resolves or creates a Bookmark once, keeps the
 * editable label, tag selection and tag list in remembered state, and passes them with callbacks
 * to BookmarkEditorScreen. Edits only change this state; nothing reaches UserContentManager until
 * the save or delete callback runs.
 */
package com.jalrafen.audiobible.fragment

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.jalrafen.audiobible.compose.BookmarkEditorScreen
import com.jalrafen.audiobible.data.bible.Bible
import com.jalrafen.audiobible.data.bible.BiblePosition
import com.jalrafen.audiobible.data.bible.Library
import com.jalrafen.audiobible.data.usercontent.Bookmark
import com.jalrafen.audiobible.data.usercontent.Tag
import com.jalrafen.audiobible.data.usercontent.TagSelectionState
import com.jalrafen.audiobible.data.usercontent.UserContentManager

/**
 * Bookmark at biblePosition (the stored one, or a new one) in the bookmark editor of the bottom
 * sheet. Save stores the label and the checked tags; delete removes a stored bookmark; both close
 * the sheet.
 */
@Composable
fun BookMarkEditorContent(biblePosition: BiblePosition?, bottomSheet: BookmarkEditorBottomSheet) {
    val manager = UserContentManager.getInstance()
    // remember has no keys, so this lookup runs only on the first composition; a later
    // biblePosition keeps the old bookmark. A null position, or one with no stored bookmark,
    // yields a fresh Bookmark.
    val bookmark = remember {
        biblePosition?.let { manager.findBookmark(it) } ?: Bookmark().also { it.position = biblePosition }
    }
    val tagState = remember { TagSelectionState(bookmark) }
    val allTags = remember { mutableStateListOf<String>().apply { addAll(TagSelectionState.getAllTagNames()) } }
    var label by remember { mutableStateOf(bookmark.text ?: "") }
    val bible = Library.getInstance().currentBible
    val title = if (biblePosition != null && bible != null)
        bible.getPositionTitle(biblePosition, Bible.PositionTitleFormat.FULL) else ""

    // Note and label read and write the same label state, so typing in either field changes both.
    // chapterId falls back to 0 when there is no position.
    BookmarkEditorScreen(
        chapterId = biblePosition?.chapter ?: 0,
        title = title,
        verse = null,
        bookmarkNote = label,
        bookmarkLabel = label,
        onBookmarkNoteChange = { label = it.text },
        allAvailableTags = allTags.toSet(),
        selectedTags = ArrayList(tagState.getSelectedTags()),
        onTagToggle = { tagState.toggleTag(it) },
        onLabelChange = { label = it },
        onCancelBookmarkEdit = { bottomSheet.dismiss() },
        onSaveBookmarkEdit = {
            bookmark.text = label
            manager.saveBookmark(bookmark, false)
            tagState.saveSelection()
            bottomSheet.dismiss()
        },
        onDeleteBookmarkClick = {
            if (biblePosition != null) {
                // A bookmark without a position has nothing stored to remove, but the sheet still
                // closes.
                manager.removeBookmark(biblePosition, false)
            }
            bottomSheet.dismiss()
        },
        onBookmarkColorChange = { },
        onTagSubmit = { name ->
            if (tagState.addTag(name) && !allTags.contains(name)) {
                // A tag is added only if tagState accepts it and the list does not already hold
                // it, so resubmitting a name adds no duplicate.
                allTags.add(name)
            }
        }
    )
}
