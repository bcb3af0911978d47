/*
 * Parses and formats Bible verse references using name tables loaded from JSON. loadFromPath reads
 * the file through FileUtils, turns the string book keys into ints and builds the instance.
 * findBookNumber normalizes a typed book name and looks it up in aliasToNum, and
 * parseExplicitReference calls it after a regex match. Verse ids are nine characters, "v" plus
 * book, chapter and verse; formatVerseId builds them, and formatReference and parseBookId read
 * them back.
 */
package com.jalrafen.audiobible.data.search

import com.jalrafen.audiobible.util.FileUtils
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

import java.util.Locale
import java.util.regex.Pattern

class BookNames(
    val aliasToNum: Map<String, Int>,
    val numToName: Map<Int, String?>,
    val stopWords: Set<String>
) {
    @JvmField
    val verseReferencePattern: Pattern = Pattern.compile("([1-3]?\\s?[A-Za-z][A-Za-z]{1,14}(?:\\s+of\\s+[A-Za-z]{2,8})?)\\.?\\s+(\\d{1,3}):(\\d{1,3})")

    @JvmField
    val bookChapterPattern: Pattern = Pattern.compile("^\\s*([1-3]?\\s?[A-Za-z][A-Za-z]{1,14}(?:\\s+of\\s+[A-Za-z]{2,8})?)\\.?\\s+(\\d{1,3})\\s*$")
    @JvmField
    val bookQueryPattern: Pattern = Pattern.compile("^([1-3]?\\s?[A-Za-z]{2,15}(?:\\s+of\\s+[A-Za-z]{2,8})?)\\s*(\\d{1,3})?(?::(\\d{1,3}))?$")

    // Verse ids look like "v" + 2-digit book + 3-digit chapter + 3-digit verse.
    fun formatReference(verseId: String): String? {
        // Only the length is checked here, and the first character is skipped whatever it is,
        // while parseBookId also requires a leading "v".
        if (verseId.length != 9) return null

        val digits = verseId.substring(1)
        val book = digits.substring(0, 2).toIntOrNull() ?: return null
        val chapter = digits.substring(2, 5).toIntOrNull() ?: return null
        val verse = digits.substring(5, 8).toIntOrNull() ?: return null

        // For "v43003016" this gives book 43, chapter 3 and verse 16; a book with no name yields
        // an empty name, and trim leaves just "3:16".
        val name = numToName[book].orEmpty()
        return "$name $chapter:$verse".trim()
    }

    fun referenceFor(verseId: String): String? = formatReference(verseId)

    fun parseExplicitReference(query: String): ExplicitReference? {
        val matcher = verseReferencePattern.matcher(query)
        if (!matcher.find()) return null

        // find() takes the first match anywhere in the query, and an unknown book name returns
        // null without trying any later match.
        val book = findBookNumber(matcher.group(1) ?: return null) ?: return null
        val chapter = matcher.group(2)?.toIntOrNull() ?: return null
        val verse = matcher.group(3)?.toIntOrNull() ?: return null
        return ExplicitReference(book, chapter, verse)
    }

    fun findBookNumber(cand: String): Int? {
        val normalized = cand
            .lowercase(Locale.ROOT)
            .replace(".", "")
            .replace("\\s+".toRegex(), " ")
            .trim()

        // For "1 Jn." the first lookup uses "1 jn", and if that fails the second uses "1jn", so
        // aliases may be stored in either form.
        return aliasToNum[normalized] ?: aliasToNum[normalized.replace(" ", "")]
    }

    data class ExplicitReference(val book: Int, val chapter: Int, val verse: Int)
    data class ChapterReference(val book: Int, val chapter: Int)

    companion object {
        internal val gson = Gson()
        @JvmStatic
        fun parseBookId(verseId: String): Int? {
            return if (verseId.length == 9 && verseId.startsWith("v")) verseId.substring(1, 3).toIntOrNull() else null
        }

        @JvmStatic
        fun formatVerseId(book: Int, chapter: Int, verse: Int): String {
            // formatVerseId(1, 2, 3) gives "v01002003"; a value too wide for its field, such as
            // chapter 1000, makes a ten-character id that the length checks above reject.
            return String.format(Locale.US, "v%02d%03d%03d", book, chapter, verse)
        }

        fun loadFromPath(path: String): BookNames {
            val input = FileUtils.openInput(path)
            val json = FileUtils.readText(input)
            val payload = gson.fromJson(json, BookNamesJson::class.java)

            // Keys that are not numbers are dropped, and any section missing from the JSON becomes
            // empty.
            val names = payload.numToName.orEmpty()
                .mapNotNull { (key, value) -> key.toIntOrNull()?.let { it to value } }
                .toMap()

            val aliases = payload.aliasToNum.orEmpty()
            val stopWords = payload.stopWords.orEmpty().toSet()

            return BookNames(aliases, names, stopWords)
        }

        data class BookNamesJson(
            @SerializedName("aliasToNum") val aliasToNum: Map<String, Int>?,
            @SerializedName("numToName") val numToName: Map<String, String>?,
            @SerializedName("stopWords") val stopWords: List<String>?
        )
    }
}
