/*
 * Carries one book's tracker status as plain values: the book number, its chapter count, a chapter
 * flag string, the owning tracker's ID, a timestamp and a completed flag. Data-class equality and
 * the hash below use the same six fields, so equal objects always hash equal.
 */
package com.jalrafen.audiobible.data.tracker

data class BookStatusDTO(
    val bookNumber: Int,
    val chapterCount: Int,
    val chapterFlags: String,
    val trackerId: String,
    val timestamp: String,
    val completed: Boolean
) {
    // Hash and string forms follow field order, not constructor order.
    override fun hashCode(): Int {
        // Each step multiplies the running value by 31 and adds the next field's hash, so a change
        // in any field changes the result.
        var result = bookNumber.hashCode()
        result = result * 31 + chapterCount.hashCode()
        result = result * 31 + chapterFlags.hashCode()
        result = result * 31 + completed.hashCode()
        result = result * 31 + trackerId.hashCode()
        result = result * 31 + timestamp.hashCode()
        return result
    }

    override fun toString(): String =
        "BookStatusDTO(bookNumber=$bookNumber, chapterCount=$chapterCount, chapterFlags=$chapterFlags, " +
            "completed=$completed, trackerId=$trackerId, timestamp=$timestamp)"

    /**
     * The empty companion still gives BookStatusDTO.Companion as a receiver for companion
     * extension functions.
     */
    companion object
}
