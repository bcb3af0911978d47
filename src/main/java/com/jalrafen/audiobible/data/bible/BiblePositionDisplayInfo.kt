/*
 * Holds what a position badge shows: a color, two title parts and the verse text. Equality
 * compares all four fields, and hashCode folds the same fields with multiplier 31, so equal
 * instances hash alike.
 */
package com.jalrafen.audiobible.data.bible

class BiblePositionDisplayInfo(val badgeColor: Int, val topText: String, val bottomText: String, val verseText: String) {
    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o !is BiblePositionDisplayInfo) return false
        return topText == o.topText && bottomText == o.bottomText &&
                badgeColor == o.badgeColor && verseText == o.verseText
    }

    override fun hashCode(): Int {
        var result = topText.hashCode()
        result = result * 31 + bottomText.hashCode()
        result = result * 31 + badgeColor.hashCode()
        return result * 31 + verseText.hashCode()
    }

    override fun toString(): String {
        return "BiblePositionDisplayInfo(topText=$topText, bottomText=$bottomText, " +
                "badgeColor=$badgeColor, verseText=$verseText)"
    }
}
