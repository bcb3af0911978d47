package com.jalrafen.audiobible.data.search

/** One ranked search result. */
data class Passage(
    val id: String,
    val reference: String,
    val kind: PassageKind,
    val text: String,
    val refSpans: ArrayList<String>,
    val bookNum: Int?,
    val sourceUrl: String?,
    /** Keywords that matched in this passage's body. */
    val matchedWords: List<String>,
    /** Question that matched the keywords when the body did not cover them. */
    val matchedQuestion: String?,
    val matchSpans: List<String>,
    /** True for the top-ranked result. */
    val isStrongMatch: Boolean,
)
