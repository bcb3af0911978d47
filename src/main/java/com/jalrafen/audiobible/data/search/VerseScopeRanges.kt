package com.jalrafen.audiobible.data.search

/** Verse ranges for the [VerseScope] options. */
data class VerseScopeRanges(
    val oldTestament: IntRange?,
    val newTestament: IntRange?,
    val currentBook: IntRange?,
    val currentBookName: String?,
)
