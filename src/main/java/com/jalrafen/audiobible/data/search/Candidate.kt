/*
 * Holds one scored search result whose score can change; a StudyDb row converts through
 * candidateFromRow, which may return null.
 */
package com.jalrafen.audiobible.data.search

data class Candidate(
    val candidateId: String,
    val type: String,
    val title: String,
    val refDisplay: String,
    val text: String,
    val bookNum: Int?,
    var score: Double
) {
    val id: String get() = candidateId
}

internal fun StudyDb.Row.candidate(): Candidate? = candidateFromRow(this)
