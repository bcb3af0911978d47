package com.jalrafen.audiobible.data.search

/**
 * The Study Bible search answer for a query. [route] and [elapsedMs]
 * describe how the answer was produced.
 */
data class SearchResult(
    val query: String,
    val verse: Passage?,
    val primary: Passage,
    val alsoRelevant: List<Passage>,
    val topics: List<Passage>,
    val related: List<RelatedGroup>,
    val route: String,
    val elapsedMs: Long,
    val isTentative: Boolean,
) {
    val passages: List<Passage> get() = alsoRelevant
}
