/*
 * Holds one book's display state: download progress and flag, its chapter states, and expansion.
 */
package com.jalrafen.audiobible.compose

import com.jalrafen.audiobible.data.bible.Book
import java.util.ArrayList

data class BookState(
    val book: Book,
    val progress: Float,
    val isDownloading: Boolean,
    val chapters: ArrayList<ChapterState>,
    val isExpanded: Boolean
)
