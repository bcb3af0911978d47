/*
 * Stores one day's verse in UserSettings, keyed by the date string, with its position kept as a
 * dot string.
 */
package com.jalrafen.audiobible.data.bible

import com.google.gson.annotations.SerializedName

data class DailyVerseCache(
    @SerializedName("dateKey") val dateKey: String,
    @SerializedName("text") val text: String,
    @SerializedName("citation") val citation: String,
    @SerializedName("positionDotString") val positionDotString: String
) {
    /**
     * If the dot string cannot be parsed, the !! throws NullPointerException.
     */
    fun toDailyVerse(): DailyVerse {
        val position = BiblePosition.fromDotString(positionDotString)
        return DailyVerse(position!!, text, citation)
    }
}
