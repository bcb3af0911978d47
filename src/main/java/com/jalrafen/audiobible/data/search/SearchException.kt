package com.jalrafen.audiobible.data.search

sealed class SearchException(message: String) : Exception(message) {
    class NoMatch : SearchException("no match")
    class NoVerseMatch(query: String) : SearchException("no verse match for $query")
    /**
     * The message is the bare query, with no prefix.
     */
    class IndexUnavailable(query: String) : SearchException(/* message = */ query)
}
