/*
 * Runs paged verse searches and turns matches into VerseHit items with emphasis spans.
 * searchVerses queries the full-text index and lets its highlight() mark the matches, which
 * extractHighlights splits into plain text and spans. searchVersesFiltered applies caller-built
 * WHERE fragments to the verses table and finds spans with findMatchSpans. Both count all matches,
 * then fetch up to 300 rows from the offset in verse_id order.
 */
package com.jalrafen.audiobible.data.search

import java.util.Locale

/** Case-insensitive spans of every occurrence of each of [terms] in [text]. */
internal fun findMatchSpans(text: String, terms: List<String>): List<EmphasisSpan> {
    val spans = mutableListOf<EmphasisSpan>()
    val lower = text.lowercase()
    for (term in terms) {
        val t = term.lowercase()
        if (t.isEmpty()) continue
        // Each search restarts after the previous match, so matches of one term never overlap:
        // "aa" in "aaa" gives only 0..2. Spans are grouped by term rather than sorted, and spans
        // from different terms can overlap.
        var i = lower.indexOf(t)
        while (i >= 0) { spans.add(EmphasisSpan(i, i + t.length)); i = lower.indexOf(t, i + t.length) }
    }
    return spans
}

internal fun searchVerses(engine: StudyBibleSearchEngine, query: String, bookRange: IntRange?, offset: Int): Pair<List<VerseHit>, Int> {
    val where = ArrayList<String>()
    val bind = ArrayList<Any?>()
    where += "verses_fts MATCH ?".also { bind += query }
    // The book filter compares verse_id characters 2-3 as text against two-digit bounds, so range
    // 1..5 binds "01" and "05" and text order agrees with numeric order.
    if (bookRange != null) {
        where += "substr(v.verse_id, 2, 2) BETWEEN ? AND ?"
        bind += "%02d".format(Locale.US, bookRange.first)
        bind += "%02d".format(Locale.US, bookRange.last)
    }
    val whereSql = where.joinToString(" AND ")

    // Counts every match, not just the page, so callers get the full total alongside at most 300
    // hits; a missing row gives 0.
    val total = engine.verseDb.query(
        "SELECT COUNT(*) AS n FROM verses_fts JOIN verses v ON v.rowid = verses_fts.rowid WHERE $whereSql",
        bind,
    ).firstOrNull()?.getInt("n") ?: 0

    // The highlight() markers come first in the SQL, then the WHERE binds, then LIMIT and OFFSET.
    val selectBind = arrayListOf<Any?>("\ue000", "\ue001")
    // 300 is the page size; offset is the number of rows skipped in verse_id order.
    selectBind.addAll(bind); selectBind += 300; selectBind += offset
    val hits = engine.verseDb.query(
        "SELECT v.verse_id, highlight(verses_fts, 0, ?, ?) AS marked " +
            "FROM verses_fts JOIN verses v ON v.rowid = verses_fts.rowid " +
            "WHERE $whereSql ORDER BY v.verse_id LIMIT ? OFFSET ?",
        selectBind,
    ).mapNotNull { row ->
        val verseId = row.getString("verse_id") ?: return@mapNotNull null
        val marked = row.getString("marked") ?: return@mapNotNull null
        val extracted = extractHighlights(marked)
        // A verse whose book has no known name uses the raw verse_id as its reference.
        VerseHit(verseId, engine.bookNames.referenceFor(verseId) ?: verseId, extracted.first, extracted.second)
    }
    return hits to total
}

internal fun searchVersesFiltered(
    engine: StudyBibleSearchEngine,
    filterSql: List<String>,
    filterBind: List<Any?>,
    terms: List<String>,
    bookRange: IntRange?,
    offset: Int,
): Pair<List<VerseHit>, Int> {
    // New lists are built with +, so the caller's filterSql and filterBind stay unchanged. Their
    // placeholders must line up in order, and the book bounds are appended last to match the added
    // fragment.
    var where = filterSql
    var bind: List<Any?> = filterBind
    if (bookRange != null) {
        where = where + "substr(verse_id, 2, 2) BETWEEN ? AND ?"
        bind = bind + "%02d".format(Locale.US, bookRange.first) + "%02d".format(Locale.US, bookRange.last)
    }
    val whereSql = where.joinToString(" AND ")
    val total = engine.verseDb.query("SELECT COUNT(*) AS n FROM verses WHERE $whereSql", bind).firstOrNull()?.getInt("n") ?: 0
    val pageBind = ArrayList<Any?>(bind); pageBind += 300; pageBind += offset
    val hits = engine.verseDb.query(
        "SELECT verse_id, book_name, chapter, verse, text FROM verses WHERE $whereSql ORDER BY verse_id LIMIT ? OFFSET ?",
        pageBind,
    ).mapNotNull { row ->
        val verseId = row.getString("verse_id") ?: return@mapNotNull null
        val text = row.getString("text") ?: return@mapNotNull null
        // No highlight() is used here, so spans come from matching the terms against the verse
        // text.
        VerseHit(verseId, engine.bookNames.referenceFor(verseId) ?: verseId, text, findMatchSpans(text, terms))
    }
    return hits to total
}

/** True when the query has at least two whitespace-separated words. */
internal fun isMultiWord(q: String): Boolean = q.trim().split(Regex("\\s+")).count { it.isNotEmpty() } >= 2

/**
 * Whole-phrase quoted FTS5 query for a multi-word search: an FTS5 double-quoted string is one phrase whose parts must be adjacent
 * and in order.
 */
internal fun toPhraseQuery(query: String): String =
    "\"" + query.lowercase().split(Regex("[^a-z0-9']+")).filter { it.isNotEmpty() }.joinToString(" ") + "\""

/**
 * Splits a `highlight()` result into `(text, matchSpans)`: the text without markers and the spans of its marked runs.
 */
internal fun extractHighlights(marked: String): Pair<String, List<EmphasisSpan>> {
    val plain = StringBuilder()
    val spans = mutableListOf<EmphasisSpan>()
    var i = 0
    while (i < marked.length) {
        val open = marked.indexOf("\ue000", startIndex = i)
        if (open < 0) { plain.append(marked, i, marked.length); break }
        plain.append(marked, i, open)
        val close = marked.indexOf("\ue001", startIndex = open + 1)
        if (close < 0) { plain.append(marked, open + 1, marked.length); break } // unterminated: keep the rest as plain text
        // The span starts at the current plain length, so offsets refer to the marker-free text:
        // with open marker O and close marker C, "aObcCd" gives "abcd" and span 1..3.
        spans.add(EmphasisSpan(plain.length, plain.length + (close - open - 1)))
        plain.append(marked, open + 1, close)
        i = close + 1
    }
    return plain.toString() to spans
}
