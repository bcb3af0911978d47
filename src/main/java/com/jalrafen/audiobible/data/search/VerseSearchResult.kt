package com.jalrafen.audiobible.data.search

/**
 * [total] can exceed hits.size, because the search functions return one page of at most 300 hits
 * together with the full count.
 */
data class VerseSearchResult(val query: String, val hits: List<VerseHit>, val total: Int, val elapsedMs: Long)
