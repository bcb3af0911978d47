/*
 * Adds a suggestion unless its lowercased text was already seen, equals query as given, or eight
 * already exist.
 */
package com.jalrafen.audiobible.data.search

fun addSuggestion(
    seen: HashSet<String>,
    query: String,
    suggestions: ArrayList<Suggestion>,
    text: String,
    kind: SuggestionKind,
    id: String,
) {
    val key = text.lowercase()
    if (key !in seen && key != query && suggestions.size < 8) {
        seen += key
        suggestions += Suggestion(id, text, kind)
    }
}
