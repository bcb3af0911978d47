/*
 * Describes one entry of the daily verse asset as Gson deserializes it. Keys absent from the JSON
 * keep the initializer values, and equals, hashCode and toString cover all four fields.
 */
package com.jalrafen.audiobible.data.bible

import com.google.gson.annotations.SerializedName

class DailyVerseReference {
    @SerializedName("day") val day: Int = 1
    @SerializedName("book") val book: String = "Psalms"
    @SerializedName("chapter") val chapter: Int = 22
    /**
     * A verse of 0 becomes index -1 in DailyVerseProvider, which clamps it to the chapter's first
     * verse.
     */
    @SerializedName("verse") val verse: Int = 0

    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o !is DailyVerseReference) return false
        return day == o.day && book == o.book &&
                chapter == o.chapter && verse == o.verse
    }

    override fun hashCode(): Int {
        var result = day.hashCode()
        result = result * 31 + book.hashCode()
        result = result * 31 + chapter.hashCode()
        return result * 31 + verse.hashCode()
    }

    override fun toString(): String {
        return "DailyVerseReference(day=$day, book=$book, " +
                "chapter=$chapter, verse=$verse)"
    }
}
