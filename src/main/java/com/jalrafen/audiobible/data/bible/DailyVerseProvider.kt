/*
 * Chooses one verse per day from the daily_verses.json asset and the current bible, and caches it
 * in UserSettings under a year and day-of-year key. A same-day cache hit skips the library
 * entirely. Otherwise today's reference is resolved through a book-name lookup, and its chapter
 * and verse indexes are clamped into range. A missing bible, missing book data or blank verse text
 * returns a localized fixed fallback, which is never cached, so later calls retry.
 */
package com.jalrafen.audiobible.data.bible

import android.content.Context
import android.content.res.Configuration
import com.jalrafen.audiobible.data.settings.UserSettings
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.dortefen.lcmbible.R
import java.util.Calendar

object DailyVerseProvider {

    /**
     * Holds the parsed references for the life of the process; it is set only by a parse and stays
     * null if the asset parses to null.
     */
    @JvmField
    var cachedReferences: List<DailyVerseReference>? = null

    @JvmStatic
    fun loadDailyVerse(context: Context): DailyVerse? {
        // Check cache
        val cached = UserSettings.getObject("dailyVerseCache", DailyVerseCache::class.java)
        val currentDateKey = currentDateKey()
        if (cached != null && cached.dateKey == currentDateKey) {
            return cached.toDailyVerse()
        }

        // A failing getInstance is treated the same as having no current bible.
        val library = try { Library.getInstance() } catch (e: Exception) { null }
        val bible = library?.currentBible

        if (bible == null) {
            return getFallbackVerse(context)
        }

        var references = cachedReferences
        if (references == null) {
            references = try {
                val json = context.assets.open("daily_verses.json")
                    .bufferedReader().use { it.readText() }
                val type = object : TypeToken<List<DailyVerseReference>>() {}.type
                val parsed: List<DailyVerseReference>? = Gson().fromJson(json, type)
                cachedReferences = parsed
                parsed!!
            } catch (e: Exception) {
                // Not remembered, so the asset is read again on the next call
                listOf()
            }
        }

        val dayOfYear = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
        // Uses today's entry, else the first entry, else the class defaults; the empty list left
        // by a failed read lands on the defaults.
        val ref = references.find { it.day == dayOfYear } ?: references.firstOrNull() ?: DailyVerseReference()

        var bookPosition = bible.getPositionForBook(ref.book)
        // A book index of -1 means the name was not found, so the alternate names are tried in
        // order until one resolves.
        if (bookPosition.book == -1) {
            for (book in listOf("Psalms", "Psalm", "John", "Genesis")) {
                bookPosition = bible.getPositionForBook(book)
                if (bookPosition.book != -1) break
            }
        }
        if (bookPosition.book == -1) {
            bookPosition = BiblePosition(0, 0, 0)
        }

        // Reference numbers are 1-based, so chapter 22 becomes index 21; a verse of 0 gives -1,
        // which is clamped to 0 below.
        var chapterIndex = ref.chapter - 1
        var verseIndex = ref.verse - 1

        val books = bible.getBooks()
        if (bookPosition.book < 0 || bookPosition.book >= books.size) return getFallbackVerse(context)

        val chapters = books[bookPosition.book].chapters ?: return getFallbackVerse(context)
        if (chapters.isEmpty()) return getFallbackVerse(context)

        // Chapter 200 in a 150-chapter book becomes index 149, and a chapter with verseCount 0
        // still yields verse index 0.
        if (chapterIndex < 0) chapterIndex = 0
        if (chapterIndex >= chapters.size) chapterIndex = chapters.size - 1

        val chapter = chapters[chapterIndex]
        if (verseIndex < 0) verseIndex = 0
        if (verseIndex >= Math.max(chapter.verseCount, 1)) {
            verseIndex = Math.max(chapter.verseCount, 1) - 1
        }

        val verse = BiblePosition(bookPosition.book, chapterIndex, verseIndex)
        val v = try { bible.getVerse(verse) } catch (e: Exception) { null }
        if (v == null || v.plainText!!.isBlank()) return getFallbackVerse(context)

        val dailyVerse = DailyVerse(verse, v.plainText!!, verse.toFormalName()!!)

        // Only a successfully resolved verse is stored, and it replaces the previous day's entry.
        val newCache = DailyVerseCache(
            currentDateKey(),
            dailyVerse.text,
            dailyVerse.citation,
            dailyVerse.position.toDotString()!!
        )
        UserSettings.setObject("dailyVerseCache", newCache)

        return dailyVerse
    }

    /**
     * Strings are read through a context configured with the UserSettings preferred locale, and
     * the position is fixed.
     */
    fun getFallbackVerse(context: Context): DailyVerse {
        val locale = UserSettings.getPreferredLocale()
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        val localizedContext = context.createConfigurationContext(config)
        val text = localizedContext.getString(R.string.daily_verse_fallback_text)
        val citation = localizedContext.getString(R.string.daily_verse_fallback_citation)
        val position = BiblePosition(23, 28, 10)
        return DailyVerse(position, text, citation)
    }

    fun isCacheStale(): Boolean {
        val cached = UserSettings.getObject("dailyVerseCache", DailyVerseCache::class.java)
        return cached == null || cached.dateKey != currentDateKey()
    }

    /**
     * Joins year and day of year with a dash and no padding, using the default time zone, so the
     * key changes at local midnight.
     */
    fun currentDateKey(): String {
        val cal = Calendar.getInstance()
        return "${cal.get(Calendar.YEAR)}-${cal.get(Calendar.DAY_OF_YEAR)}"
    }
}
