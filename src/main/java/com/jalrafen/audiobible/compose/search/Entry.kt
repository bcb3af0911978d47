/*
 * Holds the state of one search: the query, its result or error, and a separate verse search with
 * its scope, result, error and loading flag. The alias properties read the same fields under other
 * names.
 */
package com.jalrafen.audiobible.compose.search

import com.jalrafen.audiobible.data.search.ResultMode
import com.jalrafen.audiobible.data.search.SearchResult
import com.jalrafen.audiobible.data.search.VerseScope
import com.jalrafen.audiobible.data.search.VerseSearchResult
import java.util.UUID

data class Entry(
    val id: UUID,
    val query: String,
    val result: SearchResult?,
    val error: ErrorKind?,
    val mode: ResultMode,
    val verseResult: VerseSearchResult?,
    val verseScope: VerseScope,
    val verseSearchError: ErrorKind?,
    val verseSearching: Boolean,
    val isCollapsed: Boolean,
) {
    /**
     * Starts with a random id, no results, no errors and verseSearching false, so a new entry
     * shows nothing loaded.
     */
    constructor(
        query: String,
        mode: ResultMode,
        verseScope: VerseScope,
        isCollapsed: Boolean = false,
    ) : this(
        id = UUID.randomUUID(),
        query = query,
        result = null,
        error = null,
        mode = mode,
        verseResult = null,
        verseScope = verseScope,
        verseSearchError = null,
        verseSearching = false,
        isCollapsed = isCollapsed,
    )

    val verses: VerseSearchResult? get() = verseResult
    val verseError: ErrorKind? get() = verseSearchError
    val loadingVerses: Boolean get() = verseSearching
    /**
     * isLoading, loadingVerses and loadingMore all read verseSearching, so that one flag drives
     * all three.
     */
    val isLoading: Boolean get() = verseSearching
    val loadingMore: Boolean get() = verseSearching
    val collapsed: Boolean get() = isCollapsed
    /** The words searched, shown in error messages. */
    val phraseText: String get() = query

    /**
     * Named-argument overload that changes only isCollapsed and keeps the id and every other
     * field.
     */
    fun copy(collapsed: Boolean): Entry = copy(isCollapsed = collapsed)
}
