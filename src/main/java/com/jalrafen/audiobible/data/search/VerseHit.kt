/*
 * A verse match with emphasis spans; ref and snippet return reference and text.
 */
package com.jalrafen.audiobible.data.search

data class VerseHit(
    val id: String,
    val reference: String,
    val text: String,
    val emphasis: List<EmphasisSpan>,
) {
    val ref: String get() = reference
    val snippet: String get() = text
}
