package com.jalrafen.audiobible.data.search

/** One ranked search result. */
data class Passage(
    val id: String,
    val reference: String,
    val kind: PassageKind,
    val text: String,
    val refSpans: List<RefSpan>,
    val bookNum: Int?,
    val imageUri: String?,
    /** Keywords that matched in this passage's body. */
    val matchedWords: List<String>,
    /** Question that matched the keywords when the body did not cover them. */
    val matchedQuestion: String?,
    val matchSpans: List<EmphasisSpan>,
    /** True for the top-ranked result. */
    val primary: Boolean,
) {
    val sourceUrl: String? get() = imageUri
    val isStrongMatch: Boolean get() = primary
}
