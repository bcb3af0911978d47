package com.jalrafen.audiobible.data.search

/**
 * Search screen state: per-scope modes and verse scopes, which sections the
 * user collapsed, the anchor query, and the last mode.
 */
data class SearchViewState(
    val modes: Map<String, String> = emptyMap(),
    val verseScopes: Map<String, String>? = null,
    val collapsed: List<String> = emptyList(),
    val anchorQuery: String? = null,
    val lastMode: String? = null,
)
