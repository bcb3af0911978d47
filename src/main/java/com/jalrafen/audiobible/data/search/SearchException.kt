/*
 * Represents search failures as exceptions, and appError maps each subclass to the matching
 * AppError for reporting.
 */
package com.jalrafen.audiobible.data.search

import com.jalrafen.audiobible.compose.search.AppError

sealed class SearchException(message: String) : Exception(message) {
    val appError: AppError
        get() = when (this) {
            is NoMatch -> AppError.NoMatch
            is NoVerseMatch -> AppError.NoVerseMatch
            is IndexUnavailable -> AppError.IndexUnavailable
        }

    class NoMatch : SearchException("no match")
    class NoVerseMatch(query: String) : SearchException("no verse match for $query")
    /**
     * The query itself is the exception message.
     */
    class IndexUnavailable(query: String) : SearchException(/* message = */ query)
}
