/*
 * One search suggestion: an id, display text and its kind.
 */
package com.jalrafen.audiobible.data.search

data class Suggestion(
    val id: String,
    val text: String,
    val kind: SuggestionKind,
)
