package com.jalrafen.audiobible.data.bible

import android.content.Context
import android.content.Intent
import com.google.gson.annotations.SerializedName

class DailyVerse(
    @SerializedName("position") val position: BiblePosition,
    @SerializedName("text") val text: String,
    @SerializedName("citation") val citation: String
) {
    /**
     * Equality uses all three fields, and hashCode combines the same fields to stay consistent
     * with it.
     */
    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o !is DailyVerse) return false
        return text == o.text && citation == o.citation && position == o.position
    }

    override fun hashCode(): Int {
        var result = text.hashCode()
        result = result * 31 + citation.hashCode()
        return result * 31 + position.hashCode()
    }

    /**
     * Opens the reader (MainActivity, named by class name so the data layer does not depend on the
     * screen) at this verse with the "newPosition" action, as the daily verse widget does.
     */
    fun openReader(context: Context) {
        val intent = Intent().setClassName(context, "com.jalrafen.audiobible.activity.MainActivity")
        intent.action = "newPosition"
        intent.putExtra("positionStart", position)
        context.startActivity(intent)
    }

    override fun toString(): String {
        return "DailyVerse(text=$text, citation=$citation, position=$position)"
    }
}
