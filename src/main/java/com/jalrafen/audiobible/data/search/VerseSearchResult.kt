/*
 * Holds a search's query, hits, total and elapsed time. The other properties only alias these, and
 * the two-argument constructor leaves the query empty and the time at 0.
 */
package com.jalrafen.audiobible.data.search

data class VerseSearchResult(val query: String, val hits: List<VerseHit>, val total: Int, val elapsedMs: Long) {
    constructor(hits: List<VerseHit>, total: Int) : this("", hits, total, 0)

    val totalMatchCount: Int get() = total
    val totalCount: Int get() = total
    val verses: List<VerseHit> get() = hits
    val results: List<VerseHit> get() = hits
    val searchTimeMillis: Long get() = elapsedMs
}
