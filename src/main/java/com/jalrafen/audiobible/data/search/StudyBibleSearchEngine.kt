/*
 * Answers the app's search requests against two databases: study nodes and edges in studyDb, and
 * verse text in verseDb. Every public suspend call switches to the single-thread dispatcher, so
 * its queries never interleave with another call's. Until probeFts runs, both index flags read
 * true, so the FTS MATCH path is tried before the LIKE-scan fallbacks. search tries an explicit
 * reference first, then gathers keyword candidates, picks an overview node by intent, by title or
 * by fused rank, and attaches concordance and related groups; suggestions and verseSearch also
 * check for references before words. Every returned passage goes through buildPassage, which
 * cleans doctrine text and computes reference links, media URIs and highlight spans.
 */
package com.jalrafen.audiobible.data.search

import com.jalrafen.audiobible.util.FileUtils
import java.util.concurrent.Executors
import java.util.regex.Pattern
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * Search over the study database: explicit references, keyword lookup over
 * the study articles, suggestions while typing, and verse search.
 */
class StudyBibleSearchEngine(
    val studyDb: StudyDb,
    val verseDb: StudyDb,
    val bookNames: BookNames,
    /** Directory that holds the chart and map media files. */
    val mediaDir: String
) {
    /** True when the `fts` index is usable. */
    internal var ftsAvailable = true

    /** True when the `qfts` question index is usable. */
    internal var qftsAvailable = true

    /** True when verse search can use the verse full-text index. */
    var useVerseFts: Boolean = false

    /** Message of the error that made the FTS probe fail. */
    var ftsError: String = ""
        /**
         * Written only by probeFts when the article-index probe throws; a later successful probe
         * does not clear it, but status reads it only while ftsAvailable is false.
         */
        private set

    /**
     * Only the article index decides the status; a missing question index (qftsAvailable false)
     * still reports Normal.
     */
    val status: SearchEngineStatus
        get() = if (ftsAvailable) SearchEngineStatus.Normal else SearchEngineStatus.Degraded(ftsError)

    // Inline references only link to verses that have text.
    val referenceLinker = ReferenceLinker(bookNames) { verseText(it) != null }

    /** Concordance headings by lower-case heading text. */
    val concordanceHeadings: Map<String, ConcordanceHeading> by lazy {
        // A failing query yields an empty map, so search then matches no headings instead of
        // failing; the map is built once, on first access.
        runCatching {
            studyDb.query("SELECT id, title FROM nodes WHERE type = 'concordance'", emptyList())
        }.getOrDefault(emptyList()).mapNotNull { r ->
            val id = r.getString("id") ?: return@mapNotNull null
            // Rows missing an id or a title are dropped; if two titles differ only in case, the
            // later row replaces the earlier under the same lower-case key.
            val title = r.getString("title") ?: return@mapNotNull null
            title.lowercase() to ConcordanceHeading(id, title)
        }.toMap()
    }

    /** The `edges` column that holds the heading of a Concordance edge. */
    val concordanceColumn: String by lazy {
        // Probes with the first heading's key only: if some Concordance edge has that key in dst,
        // headings live on the dst side. No headings, no such edge or a failed query all fall back
        // to "src".
        val key = concordanceHeadings.values.firstOrNull()?.key
        val inDst = key != null && runCatching {
            studyDb.query(
                "SELECT 1 FROM edges WHERE class = 'Concordance' AND dst = ? LIMIT 1",
                listOf(key)
            ).isNotEmpty()
        }.getOrDefault(false)
        if (inDst) "dst" else "src"
    }

    // Every query runs on one dedicated thread, so database access is serialized.
    internal val dispatcher = Executors
        .newSingleThreadExecutor { Thread(it).apply { isDaemon = true } }
        .asCoroutineDispatcher()

    // Whitespace after a digit, ")" or closing quote that is followed by a "Heading:" label.
    private val headingPattern: Pattern =
        Pattern.compile("(?<=[\\d)\u201d])\\s+(?=[A-Z][^:\\n]{0,150}?[^\\s\\d:]:)")

    /**
     * Verse ids (prefix "v") with text become VERSE passages directly; any other id, or a verse id
     * without text, is read from nodes, and an unknown id throws NoMatch.
     */
    suspend fun passage(id: String): Passage = withContext(dispatcher) {
        if (id.startsWith("v")) {
            val text = verseText(id)
            if (text != null) {
                return@withContext buildPassage(
                    id, bookNames.formatReference(id) ?: id, PassageKind.VERSE, text, BookNames.parseBookId(id)
                )
            }
        }
        val row = studyDb.query(
            "SELECT id, type, title, ref_display, clean_text, book_num FROM nodes WHERE id = ?",
            listOf(id)
        ).firstOrNull() ?: throw SearchException.NoMatch()
        val title = row.getString("title").orEmpty()
        val refDisplay = row.getString("ref_display").orEmpty()
        val bookNum = row.getInt("book_num")
        // The title wins; with neither title nor ref_display the bare id is shown; otherwise the
        // chapter-relative ref_display gets its book name through formatReference.
        val reference = when {
            title.isNotEmpty() -> title
            refDisplay.isEmpty() -> id
            else -> formatReference(refDisplay, bookNum)
        }
        // A null type is treated as the "note" tag.
        buildPassage(
            id, reference, PassageKind.fromTag(row.getString("type") ?: "note"),
            row.getString("clean_text").orEmpty(), bookNum
        )
    }

    /**
     * Pipeline: explicit reference, keyword candidates, intent or title pick, rank fusion,
     * concordance and related groups, further matches, then the weak flag. Throws NoMatch for a
     * blank query or when no stage finds anything.
     */
    suspend fun search(query: String): SearchResult = withContext(dispatcher) {
        val started = System.currentTimeMillis()
        val raw = query.trim()
        // A blank query never reaches the database.
        if (raw.isEmpty()) throw SearchException.NoMatch()

        // 1. Explicit references short-circuit the keyword machinery entirely.
        val ref = bookNames.parseExplicitReference(raw)
        // A parsed reference is only used when verseText finds text for it; otherwise the let
        // yields null and control drops to keyword search.
        if (ref != null) {
            val verseId = BookNames.formatVerseId(ref.book, ref.chapter, ref.verse)
            verseText(verseId)?.let { text ->
                val numToName = bookNames.numToName[ref.book].orEmpty()
                // If numToName lacks the book, the string starts with "chapter:verse"; trim
                // removes the leading space.
                val refStr = "$numToName ${ref.chapter}:${ref.verse}".trim()
                val verse = buildPassage(verseId, refStr, PassageKind.VERSE, text, ref.book)
                // The stable sort moves commentary whose ref_display starts with "chapter:verse"
                // ahead of the rest, keeping each group's query order.
                val sortKey = "${ref.chapter}:${ref.verse}"
                // Commentary linked to the pinned verse, skipping a note
                // reached through two links.
                val commentary = runCatching {
                    studyDb.query(
                        "SELECT e.dst, n.type, n.title, n.ref_display, n.clean_text, n.book_num " +
                            "FROM edges e JOIN nodes n ON n.id = e.dst " +
                            "WHERE e.src = ? AND e.class = 'Commentary' " +
                            "AND n.clean_text IS NOT NULL",
                        listOf(verseId)
                    )
                }.getOrDefault(emptyList())
                    .sortedByDescending { it.getString("ref_display")?.startsWith(sortKey) == true }
                // Seeded with the verse id, so neither the commentary list nor the related groups
                // repeat the verse; it also drops a dst reached through more than one edge.
                val seen = linkedSetOf(verseId)
                val more = ArrayList<Passage>()
                for (r in commentary) {
                    val nid = r.getString("dst") ?: continue
                    if (nid in seen) continue
                    seen.add(nid)
                    // A commentary node without book_num takes the pinned verse's book.
                    val bk = r.getInt("book_num") ?: ref.book
                    val refDisplay = r.getString("ref_display")
                        .orEmpty()
                        .let { if (it.isEmpty()) refStr else formatReference(it, bk) }
                    more.add(
                        buildPassage(
                            nid, refDisplay, PassageKind.fromTag(r.getString("type") ?: "note"),
                            r.getString("clean_text").orEmpty(), bk
                        )
                    )
                }
                // Receives the same seen set, so these groups are built knowing every id already
                // shown.
                val related = buildRelatedGroups(listOf(verseId), seen)
                val duration = System.currentTimeMillis() - started
                // With commentary, the first note is the overview and the verse sits in the anchor
                // slot, as in the keyword result below; up to three further notes follow. Without
                // commentary the verse itself is the overview and the anchor is null. Reference
                // results are never flagged weak.
                val lead = more.firstOrNull()
                return@withContext if (lead != null) {
                    SearchResult(raw, verse, lead, more.drop(1).take(3), emptyList(), related, "reference", duration, false)
                } else {
                    SearchResult(raw, null, verse, emptyList(), emptyList(), related, "reference", duration, false)
                }
            }
            // An unresolvable reference falls through to keyword search.
        }

        // Set by the intro intent (2b) or the title match (2c); when set it becomes the overview
        // ahead of any fused rank.
        var bestMatch: Candidate? = null

        // 2. Keyword lookup: FTS candidates from the article and question
        // indexes, fused into one ranking.
        val words = extractWords(raw).distinct()
        // When extractWords returns nothing, the whole trimmed query serves as the single term for
        // recall and highlighting.
        val terms = if (words.isEmpty()) listOf(raw.trim()) else words
        val ftsCand: List<Candidate>
        val qCand: List<Candidate>
        if (ftsAvailable) {
            val quoted = quotedPhrase(words)
            // A quoted phrase from the words wins; with no words the raw text becomes a phrase
            // query; with words but no quoted phrase only the term passes below run.
            val phrase = quoted ?: if (words.isEmpty()) toPhraseQuery(raw) else null
            val termQuery = joinTerms("AND", words)
            // bm25() in SQLite FTS5 gives lower values to better matches, so ascending ORDER BY
            // puts the best first. Only the six article types with at least 80 characters of text
            // qualify; the LIMIT is bound as the last parameter.
            val ftsSql = "SELECT n.id, n.type, n.title, n.ref_display, n.clean_text, n.book_num, " +
                "bm25(fts) AS bm " +
                "FROM fts f JOIN nodes n ON n.rowid = f.rowid " +
                "WHERE fts MATCH ? " +
                "AND n.type IN ('note', 'doctrine', 'word_study', 'essay', 'intro', 'outline') " +
                "AND LENGTH(COALESCE(n.clean_text, '')) >= 80 " +
                "ORDER BY bm LIMIT ?"
            // The question index joins to nodes by node_id rather than rowid; the type and length
            // filters match the article query.
            val qftsSql = "SELECT n.id, n.type, n.title, n.ref_display, n.clean_text, n.book_num, " +
                "bm25(qfts) AS bm " +
                "FROM qfts q JOIN nodes n ON n.id = q.node_id " +
                "WHERE qfts MATCH ? " +
                "AND n.type IN ('note', 'doctrine', 'word_study', 'essay', 'intro', 'outline') " +
                "AND LENGTH(COALESCE(n.clean_text, '')) >= 80 " +
                "ORDER BY bm LIMIT ?"
            // Each pass is wrapped in runCatching, so a MATCH string that FTS rejects contributes
            // no candidates instead of failing the search.
            ftsCand = buildList {
                if (phrase != null) {
                    addAll(runCatching { queryCandidates(ftsSql, phrase, 40) }.getOrDefault(emptyList()))
                }
                // No phrase hit: all terms, widened to any term when that
                // yields fewer than five candidates.
                if (isEmpty() && words.isNotEmpty()) {
                    // isEmpty() is the list being built: the AND pass runs only when there was no
                    // phrase or it returned nothing.
                    addAll(runCatching { queryCandidates(ftsSql, termQuery, 40) }.getOrDefault(emptyList()))
                    // The OR pass appends the hits the AND pass did not return.
                    if (size < 5) {
                        // At most 40 from the AND pass plus up to 40 new ids from the OR pass;
                        // none on the list under construction drops ids already present.
                        addAll(
                            runCatching { queryCandidates(ftsSql, joinTerms("OR", words), 40) }
                                .getOrDefault(emptyList()).filter { c -> none { it.id == c.id } }
                        )
                    }
                }
            }

            // Same phrase, AND and OR passes over the question index, skipped entirely when
            // probeFts found no qfts.
            qCand = if (qftsAvailable) {
                buildList {
                    if (phrase != null) {
                        addAll(runCatching { queryCandidates(qftsSql, phrase, 40) }.getOrDefault(emptyList()))
                    }
                    if (isEmpty() && words.isNotEmpty()) {
                        addAll(runCatching { queryCandidates(qftsSql, termQuery, 40) }.getOrDefault(emptyList()))
                        if (size < 5) {
                            addAll(
                                runCatching { queryCandidates(qftsSql, joinTerms("OR", words), 40) }
                                    .getOrDefault(emptyList()).filter { c -> none { it.id == c.id } }
                            )
                        }
                    }
                }
            } else {
                emptyList()
            }
        } else {
            // No FTS table: a LIKE scan over clean_text, scored by how many
            // query words each candidate contains and how densely.
            val text = words.map { "clean_text LIKE ?" }
            val params = words.map { "%$it%" }
            ftsCand = if (words.isEmpty()) {
                emptyList()
            } else {
                var found: List<Candidate> = studyDb.query(
                    "SELECT id, type, title, ref_display, clean_text, book_num " +
                        "FROM nodes " +
                        "WHERE type IN ('note', 'doctrine', 'word_study', 'essay', 'intro', 'outline') " +
                        "AND LENGTH(COALESCE(clean_text, '')) >= 80 " +
                        "AND ${text.joinToString(" AND ")} " +
                        "LIMIT ?",
                    params + listOf(40)
                ).mapNotNull { it.candidate() }
                // Only with several words: fewer than five rows requiring all words triggers an OR
                // scan whose new ids are appended.
                if (found.size < 5 && words.size > 1) {
                    val seen = found.map { it.id }.toSet()
                    found = found + studyDb.query(
                        "SELECT id, type, title, ref_display, clean_text, book_num " +
                            "FROM nodes " +
                            "WHERE type IN ('note', 'doctrine', 'word_study', 'essay', 'intro', 'outline') " +
                            "AND LENGTH(COALESCE(clean_text, '')) >= 80 " +
                            "AND (${words.joinToString(" OR ") { "clean_text LIKE ?" }}) LIMIT ?",
                        params + listOf(40)
                    ).mapNotNull { it.candidate() }.filter { it.id !in seen }
                }
                // Each LIKE candidate gets a fresh score from its lower-cased title plus text.
                found.map { c ->
                    val haystack = "${c.title} ${c.text}".lowercase()
                    val present = words.count { haystack.contains(it) }
                    var occurrences = 0
                    // split(w).size - 1 counts occurrences, since Kotlin keeps leading and
                    // trailing empty pieces: "aXa".split("a") gives three pieces, two occurrences.
                    // Substring matching also counts "faith" inside "faithful".
                    for (w in words) occurrences += haystack.split(w).size - 1
                    // Density per thousand characters, capped at 6, plus 6 per word present.
                    // Example: 2500 chars, two words present with 5 occurrences: 5 / 2.5 = 2.0,
                    // plus 12, score 14.0. One more word present always scores at least as high,
                    // since density cannot exceed 6.
                    val score = min(occurrences / max(haystack.length / 1000.0, 1.0), 6.0) + present * 6.0
                    Candidate(
                        candidateId = c.id,
                        type = c.type,
                        title = c.title,
                        refDisplay = c.refDisplay,
                        text = c.text,
                        bookNum = c.bookNum,
                        score = score
                    )
                }
            }
            // The question index is never used without the article index.
            qCand = emptyList()
        }

        // 2b. Intro intent: "Introduction to <book>" picks the book's intro
        // essay directly, ahead of any FTS score.
        val lower = raw.lowercase()
        val introWords = setOf("intro", "introduction")
        val parts = Regex("[^A-Za-z0-9]+").split(lower).filter { it.isNotEmpty() }
        if (parts.isNotEmpty() && parts.any { it in introWords }) {
            // Example: "Introduction to the Book of Romans" gives [introduction, to, the, book,
            // of, romans]; removing intro words and then leading fillers leaves [romans]. Only
            // leading fillers are dropped, so "1 John intro" keeps "1 john".
            val bookName = parts.filterNot { it in introWords }
                .dropWhile { it in setOf("to", "the", "book", "of", "on", "for") }
            if (bookName.isNotEmpty()) {
                val bk = bookNames.findBookNumber(bookName.joinToString(" "))
                if (bk != null) {
                    // Takes the first intro row for the book (no ORDER BY); a failed query leaves
                    // bestMatch unset.
                    val hit = runCatching {
                        studyDb.query(
                            "SELECT id, type, title, ref_display, clean_text, book_num " +
                                "FROM nodes WHERE type = 'intro' AND book_num = ? LIMIT 1",
                            listOf(bk)
                        )
                    }.getOrDefault(emptyList()).firstOrNull()
                    val hitId = hit?.getString("id")
                    if (hit != null && hitId != null) {
                        // Built straight from the row, so the 80-character and FTS filters do not
                        // apply; the 1.0 score is replaced only if the node also appears in a
                        // candidate list.
                        bestMatch = Candidate(
                            candidateId = hitId,
                            type = "intro",
                            title = hit.getString("title").orEmpty(),
                            refDisplay = hit.getString("ref_display").orEmpty(),
                            text = hit.getString("clean_text").orEmpty(),
                            bookNum = hit.getInt("book_num"),
                            score = 1.0
                        )
                    }
                }
            }
        }

        // 2c. A query of up to three words prefers a doctrine/word-study node
        // whose title is, or starts with, those words.
        if (bestMatch == null && words.isNotEmpty() && words.size <= 3) {
            val wordParts = words.joinToString(" ")
            var best: Candidate? = null
            var bestRank = Int.MAX_VALUE
            // Reads every doctrine and word_study node with enough text; any failure gives no
            // title match.
            val hits = try {
                studyDb.query(
                    "SELECT id, type, title, ref_display, clean_text, book_num " +
                        "FROM nodes WHERE type IN ('doctrine', 'word_study') " +
                        "AND LENGTH(COALESCE(clean_text, '')) >= 80",
                    emptyList()
                )
            } catch (_: Throwable) {
                emptyList()
            }
            for (r in hits) {
                val id = r.getString("id") ?: continue
                val title = r.getString("title") ?: continue
                // Titles are compared word by word in extractWords form, so punctuation and case
                // in the title do not block a match.
                val titleWords = extractWords(title).joinToString(" ")
                // Rank 0 for identical words, 1 when the title continues after a space: for "holy
                // spirit", "Holy Spirit" ranks 0, "Holy Spirit Work" ranks 1, and "Holy
                // Spirituality" is skipped.
                val rank = when {
                    titleWords == wordParts -> 0
                    titleWords.startsWith("$wordParts ") -> 1
                    else -> continue
                }
                val text = r.getString("clean_text").orEmpty()
                val current = best
                // A better rank always wins; on equal rank the longer text wins, then the smaller
                // id, so the pick does not depend on row order.
                if (rank < bestRank || (rank == bestRank && current != null &&
                        (text.length > current.text.length ||
                            (text.length == current.text.length && id < current.id)))
                ) {
                    bestRank = rank
                    best = Candidate(
                        candidateId = id,
                        type = r.getString("type") ?: "doctrine",
                        title = title,
                        refDisplay = r.getString("ref_display").orEmpty(),
                        text = text,
                        bookNum = r.getInt("book_num"),
                        score = 1.0
                    )
                }
            }
            // Stays null when no title qualified, leaving the overview to the fused ranking.
            bestMatch = best
        }

        // With no intent pick and no candidates from either list, the search ends in NoMatch.
        if (bestMatch != null || ftsCand.isNotEmpty() || qCand.isNotEmpty()) {
            // 2d. Fuse the candidate lists by reciprocal rank, with the
            // question index weighted above the article index.
            val merged = HashMap<String, Candidate>()
            val mergedScore = HashMap<String, Double>()
            // Rank is the 0-based position after sorting each list by its own score, highest
            // first.
            for ((list, weight) in listOf(ftsCand to 1.0, qCand to 2.0)) {
                for ((rank, cand) in list.sortedByDescending { it.score }.withIndex()) {
                    // This is reciprocal-rank fusion with k = 60, where rank 0 adds weight/61. A
                    // top article hit scores about 0.0164, a top question hit about 0.0328, and a
                    // node first in both about 0.0492.
                    mergedScore[cand.id] = weight / (60 + rank + 1) + (mergedScore[cand.id] ?: 0.0)
                    // When a node is in both lists the article-index object is kept; only the
                    // scores add.
                    if (merged[cand.id] == null) merged[cand.id] = cand
                }
            }
            // Overwrites each candidate's original bm25 or LIKE score, so from here only the fused
            // score counts.
            for ((id, cand) in merged) cand.score = mergedScore[id] ?: 0.0
            // A small bonus per query term the candidate contains breaks
            // near ties in favour of the more complete match.
            val scored = merged.values.map { c ->
                val lower2 = "${c.title} ${c.text}".lowercase()
                var recall = 0
                // Substring containment over the lower-cased title and text, one count per term.
                for (w in terms) if (lower2.contains(w)) recall++
                c to (recall * 0.002 + c.score)
            }.sortedWith(compareByDescending<Pair<Candidate, Double>> { it.second }.thenBy { it.first.id })
            val ranked = scored.map { it.first }
            // The intent or title pick overrides the fused order even when it ranked low or not at
            // all.
            val top = bestMatch ?: ranked.firstOrNull() ?: throw SearchException.NoMatch()

            val overviewId = top.id
            // Collects every id already displayed; the concordance and related groups skip these.
            val usedIds = linkedSetOf(overviewId)
            // findVersePassage gives the overview's anchor passage, shown in the anchor slot of
            // the result.
            val anchor = findVersePassage(overviewId)
            if (anchor != null) usedIds.add(anchor.id)

            // 3. Concordance headings matching a query word, singular or
            // plural.
            val headings = concordanceHeadings
            val matchedHeadings = ArrayList<ConcordanceHeading>()
            for (w in words) {
                val lw = w.lowercase()
                // Exact key first, then the first entry in heading order that differs by a plural
                // ending: "churches" finds "church" (+es), "mercies" finds "mercy" (y to ies), and
                // "tiding" finds "tidings".
                val heading = headings[lw] ?: headings.entries.firstOrNull { (key, _) ->
                    lw == key || lw == key + "s" || lw == key + "es" || key == lw + "s" ||
                        (key.endsWith("y") && lw == key.dropLast(1) + "ies")
                }?.value
                // A heading reached through two query words is added once.
                if (heading != null && heading !in matchedHeadings) matchedHeadings.add(heading)
            }
            val concordanceGroups = ArrayList<RelatedGroup>()
            if (matchedHeadings.isNotEmpty()) {
                val keyCol = concordanceColumn
                // Headings whose count query fails or returns zero are dropped; the rest sort by
                // edge count, smallest first.
                val counted = matchedHeadings.mapNotNull { heading ->
                    val total = runCatching {
                        studyDb.query(
                            "SELECT COUNT(*) AS n FROM edges " +
                                "WHERE class = 'Concordance' AND $keyCol = ?",
                            listOf(heading.key)
                        )
                    }.getOrNull()?.firstOrNull()?.getInt("n")
                    if (total != null && total > 0) heading to total else null
                }.sortedBy { it.second }
                val smallest = counted.firstOrNull()
                if (smallest != null) {
                    // Keep at most two headings no larger than 1.5 times the smallest.
                    val selected = counted.filter { it.second * 2 <= smallest.second * 3 }.take(2)
                    for ((heading, _) in selected) {
                        // The verse sits on whichever edge side the heading does not.
                        val verseCol = if (keyCol == "src") "dst" else "src"
                        val rows = runCatching {
                            // Aliased to "src" whichever side holds the verse, so the row reading
                            // below stays the same.
                            studyDb.query(
                                "SELECT $verseCol AS src, label FROM edges " +
                                    "WHERE class = 'Concordance' AND $keyCol = ? ORDER BY $verseCol",
                                listOf(heading.key)
                            )
                        }.getOrDefault(emptyList())
                        val items = ArrayList<RelatedItem>()
                        for (r in rows) {
                            val src = r.getString("src") ?: continue
                            // A verse already shown, including one listed under an earlier
                            // heading, appears only once across all groups.
                            if (src in usedIds) continue
                            // Ids that formatReference cannot render are dropped.
                            var label = bookNames.formatReference(src) ?: continue
                            // The edge label is only used as a note when headings sit on the dst
                            // side; it then reads "note (reference)".
                            val note = r.getString("label").takeIf { keyCol == "dst" }
                            if (!note.isNullOrEmpty()) label = "$note ($label)"
                            usedIds.add(src)
                            items.add(RelatedItem(src, label, PassageKind.VERSE))
                        }
                        if (items.isNotEmpty()) {
                            concordanceGroups.add(
                                rebalanceGroup(RelatedGroup("Concordance:" + heading.display, null, items, emptyList()))
                            )
                        }
                    }
                }
            }

            // 4. Related groups of the overview and its anchor passage.
            val related = concordanceGroups + buildRelatedGroups(listOfNotNull(overviewId, anchor?.id), usedIds)

            // 5. Up to eight further matches; the first is marked primary.
            val topMatch = ArrayList<Passage>()
            // The overview is removed from the ranking before taking eight, so the matches never
            // repeat it; primary marks only the first.
            for ((idx, c) in ranked.filter { it.id != overviewId }.take(8).withIndex()) {
                val (ts, show) = searchMatches(c, terms)
                topMatch.add(
                    buildPassage(
                        c.id, displayText(c), PassageKind.fromTag(c.type), c.text, c.bookNum,
                        ts, show, primary = idx == 0
                    )
                )
            }

            // 6. The result is weak when no term appears in the chosen
            // passage and it was not picked by intent or title.
            val otxt = ("${top.title} ${top.text}").lowercase()
            val overviewWordHits = terms.count { it in otxt }
            // An intent or title pick is never weak; otherwise at least one term must occur as a
            // substring of the overview's title or text.
            val hit = bestMatch != null || overviewWordHits > 0
            val duration = System.currentTimeMillis() - started

            val (oTerms, oShow) = searchMatches(top, terms)
            val overviewPassage = buildPassage(
                overviewId, displayText(top), PassageKind.fromTag(top.type),
                top.text, top.bookNum, oTerms, oShow
            )
            // Highlight passages for the overview node and the same terms.
            val highlights = searchPassages(overviewId, terms)

            // The last argument is the weak flag, true when hit is false.
            SearchResult(raw, anchor, overviewPassage, topMatch, highlights, related, "keyword", duration, !hit)
        } else {
            throw SearchException.NoMatch()
        }
    }

    /**
     * Filter suggestions. Backed by SQL title matching, the reference regex
     * and the question index.
     */
    suspend fun suggestions(query: String): List<Suggestion> = withContext(dispatcher) {
        val raw = query.trim().lowercase()
        // A single character returns nothing, without touching the database.
        if (raw.length < 2) return@withContext emptyList()

        val out = ArrayList<Suggestion>()
        val seen = HashSet<String>()

        // Title matches in topic-like classes; titles starting with the query first.
        val titles = runCatching {
            studyDb.query(
                "SELECT id, title FROM nodes " +
                    "WHERE type IN ('doctrine', 'word_study', 'essay', 'chart', 'map', 'bible_times', 'intro') " +
                    "AND title IS NOT NULL AND title <> '' " +
                    "AND LOWER(title) LIKE ? LIMIT 40",
                listOf("%$raw%")
            )
        }.getOrDefault(emptyList()).mapNotNull { r ->
            val id = r.getString("id") ?: return@mapNotNull null
            val title = r.getString("title") ?: return@mapNotNull null
            // Surrounding asterisks, spaces and dots are trimmed; a title empty after trimming is
            // dropped.
            title.trim('*', ' ', '.').takeIf { it.isNotEmpty() }?.to(id)
        }
        // First pass: only titles that begin with the query, so they lead the list.
        for ((title, id) in titles) {
            if (title.lowercase().startsWith(raw))
                addSuggestion(seen, raw, out, title, SuggestionKind.TOPIC, id)
        }

        // Reference matches: a book name or prefix with optional chapter and verse.
        var reference: String? = null
        val matcher = bookNames.bookQueryPattern.matcher(raw)
        // The pattern must match the whole query; group 1 is the book text, group 2 the chapter,
        // group 3 the verse.
        if (matcher.matches()) {
            val partial = matcher.group(1)?.replace(Regex("\\s+"), " ")?.trim()
            if (partial != null) {
                // An exact book name or alias wins; otherwise the alphabetically first alias
                // starting with the typed text, ties broken by book number.
                val book = bookNames.findBookNumber(partial)
                    ?: bookNames.aliasToNum.entries
                        .filter { it.key.startsWith(partial) }
                        .minWithOrNull(compareBy<Map.Entry<String, Int>>({ it.key }, { it.value }))
                        ?.value
                val canonical = book?.let { bookNames.numToName[it] }
                if (canonical != null) {
                    // The canonical name plus "chapter" and, only when a chapter was typed,
                    // ":verse".
                    val sb = StringBuilder(canonical)
                    val chap = matcher.group(2)
                    if (chap != null) {
                        sb.append(' ').append(chap)
                        val v = matcher.group(3)
                        if (v != null) sb.append(':').append(v)
                    }
                    reference = sb.toString()
                }
            }
        }
        if (reference != null) {
            // The "ref:" prefix keeps reference ids apart from node ids and from the "q:" question
            // ids.
            addSuggestion(seen, raw, out, reference, SuggestionKind.REFERENCE, "ref:$reference")
        }

        // Question matches: questions of the nodes the question index finds
        // for the query, containing the query's first word.
        val kws = extractWords(raw)
        val topWord = kws.firstOrNull()
        var questions: List<String> = emptyList()
        if (qftsAvailable && topWord != null) {
            // The first word is a prefix term and the others exact, all required: words grace and
            // faith give "grace"* AND "faith".
            val phrase = (listOf("\"$topWord\"*") + kws.drop(1).map { "\"$it\"" })
                .joinToString(" AND ")
            // Up to twelve node ids; a MATCH error leaves no question suggestions.
            val rows = try {
                studyDb.query(
                    "SELECT node_id FROM qfts WHERE qfts MATCH ? LIMIT 12",
                    listOf(phrase)
                )
            } catch (_: Throwable) { emptyList() }
            val hits = rows.mapNotNull { it.getString("node_id") }
            if (hits.isNotEmpty()) {
                // One placeholder per node id; the bind list is the ids, then the LIKE pattern on
                // the first word, then the limit 8.
                val placeholders = hits.joinToString(",") { "?" }
                questions = runCatching {
                    studyDb.query(
                        "SELECT question FROM expansions WHERE node_id IN ($placeholders) " +
                            "AND LOWER(question) LIKE ? LIMIT ?",
                        hits + listOf("%$topWord%", 8)
                    )
                }.getOrDefault(emptyList()).mapNotNull { it.getString("question") }
            }
        }
        // Questions come before the remaining title matches.
        for (question in questions) {
            addSuggestion(seen, raw, out, question, SuggestionKind.QUESTION, "q:$question")
        }

        // The remaining title matches.
        for ((title, id) in titles) {
            // Second pass over all titles, so titles that only contain the query come last.
            addSuggestion(seen, raw, out, title, SuggestionKind.TOPIC, id)
        }
        out
    }

    /**
     * Run a verse-search query, optionally restricted to the books in
     * [scope]. A reference or chapter listing is only tried when
     * [bookFilter] is 0.
     */
    suspend fun verseSearch(
        query: String,
        scope: IntRange?,
        bookFilter: Int
    ): VerseSearchResult = withContext(dispatcher) {
        val started = System.currentTimeMillis()

        // 1. A bare reference lists its verse; a book and chapter lists the chapter.
        if (bookFilter == 0) {
            var listed: List<VerseHit>? = null
            val ref = bookNames.parseExplicitReference(query)
            if (ref != null) {
                val verseId = BookNames.formatVerseId(ref.book, ref.chapter, ref.verse)
                val text = verseText(verseId)
                // A reference whose verse has no text is not listed, so the query goes on to word
                // search.
                if (text != null) {
                    val label = bookNames.formatReference(verseId) ?: verseId
                    listed = listOf(VerseHit(verseId, label, text, emptyList()))
                }
            } else {
                val m = bookNames.bookChapterPattern.matcher(query)
                if (m.matches()) {
                    val book = m.group(1)
                    val cn = m.group(2)?.toIntOrNull()
                    val bn = if (book != null && cn != null) bookNames.findBookNumber(book) else null
                    if (bn != null && cn != null) {
                        // Example: book 1, chapter 3 gives "v01003", and the LIKE prefix lists
                        // every verse of that chapter in id order.
                        val prefix = "v${bn.toString().padStart(2, '0')}${cn.toString().padStart(3, '0')}"
                        listed = verseDb.query(
                            "SELECT verse_id, text FROM verses WHERE verse_id LIKE ? ORDER BY verse_id",
                            listOf("$prefix%")
                        ).mapNotNull { r ->
                            val id = r.getString("verse_id") ?: return@mapNotNull null
                            val text = r.getString("text") ?: return@mapNotNull null
                            VerseHit(id, bookNames.formatReference(id) ?: id, text, emptyList())
                        }
                    }
                }
            }
            // A null or empty listing falls through to word search.
            if (!listed.isNullOrEmpty()) {
                val hits = if (scope != null) {
                    listed.filter { hit -> BookNames.parseBookId(hit.id)?.let { it in scope } == true }
                } else {
                    listed
                }
                // A listing that the scope excludes ends in NoVerseMatch instead of falling back
                // to word search.
                if (hits.isEmpty()) throw SearchException.NoVerseMatch(query)
                return@withContext VerseSearchResult(
                    query, hits, hits.size, System.currentTimeMillis() - started
                )
            }
        }

        val words = extractWords(query)

        // searchVerses and searchVersesFiltered each return the hits together with a total count.
        if (useVerseFts) {
            // Exact phrase first for a multi-word entry, then all words.
            if (isMultiWord(query)) {
                val (hits, total) = searchVerses(this@StudyBibleSearchEngine, toPhraseQuery(query), scope, bookFilter)
                // A phrase that finds nothing falls back to requiring all words.
                if (total > 0) {
                    return@withContext VerseSearchResult(
                        query, hits, total, System.currentTimeMillis() - started
                    )
                }
            }
            // A query with no usable words that was not already answered by the phrase pass ends
            // here.
            if (words.isEmpty()) throw SearchException.NoVerseMatch(query)
            val and = joinTerms("AND", words)
            val (strict, strictCount) = searchVerses(this@StudyBibleSearchEngine, and, scope, bookFilter)
            // With a nonzero bookFilter an empty result is returned instead of thrown.
            if (strict.isNotEmpty() || bookFilter != 0) {
                return@withContext VerseSearchResult(
                    query, strict, strictCount, System.currentTimeMillis() - started
                )
            }
            throw SearchException.NoVerseMatch(query)
        } else {
            if (isMultiWord(query)) {
                // Without verse FTS the whole trimmed query is matched as one substring.
                val phrase = query.trim()
                val (hits, total) = searchVersesFiltered(
                    engine = this@StudyBibleSearchEngine,
                    filterSql = listOf("text LIKE ?"),
                    filterBind = listOf("%$phrase%"),
                    terms = listOf(phrase),
                    bookRange = scope,
                    offset = bookFilter
                )
                if (total > 0) {
                    return@withContext VerseSearchResult(
                        query, hits, total, System.currentTimeMillis() - started
                    )
                }
            }
            if (words.isEmpty()) throw SearchException.NoVerseMatch(query)
            // One LIKE per word, all required, with each word also passed as a highlight term.
            val (hits, total) = searchVersesFiltered(
                engine = this@StudyBibleSearchEngine,
                filterSql = words.map { "text LIKE ?" },
                filterBind = words.map { "%$it%" },
                terms = words,
                bookRange = scope,
                offset = bookFilter
            )
            // Same rule as the FTS branch: an empty result is only returned when bookFilter is
            // nonzero.
            if (hits.isNotEmpty() || bookFilter != 0) {
                return@withContext VerseSearchResult(
                    query, hits, total, System.currentTimeMillis() - started
                )
            }
            throw SearchException.NoVerseMatch(query)
        }
    }

    /** Verse text from the verse database, else from a study `verse` node. */
    fun verseText(id: String): String? {
        val fromVerses = runCatching {
            verseDb.query("SELECT text FROM verses WHERE verse_id = ?", listOf(id))
        }.getOrNull()?.firstOrNull()?.getString("text")
        if (fromVerses != null && fromVerses.isNotEmpty()) return fromVerses
        return runCatching {
            studyDb.query("SELECT clean_text FROM nodes WHERE id = ? AND type = 'verse'", listOf(id))
        }.getOrNull()?.firstOrNull()?.getString("clean_text")?.takeIf { it.isNotEmpty() }
    }

    /**
     * Cleans the text (doctrine title strip and section split), then finds reference links, the
     * media URI and the highlight spans, all measured against the cleaned text.
     */
    fun buildPassage(
        id: String,
        reference: String,
        kind: PassageKind,
        text: String,
        bookNum: Int?,
        matchedWords: List<String> = emptyList(),
        matchedQuestion: String? = null,
        primary: Boolean = false
    ): Passage {
        var cleanText = text
        val isDoctrine = kind == PassageKind.DOCTRINE

        // A doctrine text may repeat its title at the start; drop it.
        if (isDoctrine && reference.isNotEmpty() && cleanText.startsWith("$reference ")) {
            // Example: reference "Grace" with text "Grace Grace is..." keeps "Grace is...".
            cleanText = cleanText.substring(reference.length + 1)
        }

        // Split a doctrine text into sections before each "Heading:" label,
        // unless the label's first word is a book name (alone or after the
        // preceding number), which marks a citation rather than a heading.
        if (isDoctrine) {
            // The pattern matches only the whitespace gap, so matcher.end() is where the
            // "Heading:" label begins.
            val matcher = headingPattern.matcher(cleanText)
            val sections = ArrayList<String>()
            var cursor = 0
            while (matcher.find()) {
                val headingStart = matcher.start()
                val headingRaw = cleanText.substring(matcher.end())
                // Only the label's leading letters are checked: "Holy Spirit:" tests "holy".
                val headingSegment = headingRaw.takeWhile { it.isLetter() }
                val headingLower = headingSegment.lowercase()
                if (headingLower.isNotEmpty()) {
                    val candidate = cleanText.substring(0, headingStart)
                    // The number that ends the text before the gap lets "1" followed by "John:" be
                    // checked as "1 john".
                    val lastNum = Regex("(\\d+)$").find(candidate)?.groupValues?.get(1).orEmpty()
                    val isBookName = bookNames.findBookNumber(headingLower) != null ||
                        (lastNum.isNotEmpty() && bookNames.findBookNumber("$lastNum $headingLower") != null)
                    // A skipped gap leaves the cursor in place, so that text stays inside the
                    // current section.
                    if (isBookName) continue
                }
                sections.add(cleanText.substring(cursor, headingStart))
                cursor = matcher.end()
            }
            sections.add(cleanText.substring(cursor))
            // Each section is trimmed, blank ones removed, and the rest joined with newlines.
            cleanText = sections.map { it.trim() }.filter { it.isNotEmpty() }.joinToString("\n")
        }

        // Without a book number, take the anchor passage's book.
        val resolvedBook = bookNum ?: findVersePassage(id)?.bookNum

        // Inline reference links. A citation led by a continuation word
        // instead of a book name keeps the book of the previous citation.
        val refSpans = ArrayList<RefSpan>()
        val refMatcher = ReferenceLinker.REFERENCE_PATTERN.matcher(cleanText)
        var lastBook: Int? = bookNum
        while (refMatcher.find()) {
            var start = refMatcher.start()
            val end = refMatcher.end()
            val book: Int?
            if (refMatcher.start(1) != -1) {
                val bookText = cleanText.substring(refMatcher.start(1), refMatcher.end(1))
                val found = bookNames.findBookNumber(bookText)
                if (found != null) {
                    book = found
                } else {
                    val word = bookText.lowercase().replace(".", "").replace(Regex("\\s+"), " ").trim()
                    // Text in the book position that is neither a book nor a continuation word
                    // ends the citation chain: lastBook is cleared so later bare citations stay
                    // unlinked until a book is named.
                    if (word !in ReferenceLinker.CONTINUATION_WORDS) {
                        lastBook = null
                        continue
                    }
                    // For a continuation word the span starts at the chapter, so the word itself
                    // is not linked.
                    start = refMatcher.start(2)
                    book = lastBook
                }
            } else {
                book = lastBook
            }
            val chapter = refMatcher.group(2)?.toIntOrNull()
            val verse = refMatcher.group(3)?.toIntOrNull()
            // Only full chapter:verse citations with a known book link; a chapter-only citation
            // neither links nor updates lastBook.
            if (book != null && chapter != null && verse != null) {
                val verseId = BookNames.formatVerseId(book, chapter, verse)
                if (referenceLinker.isLinkable(verseId)) refSpans.add(RefSpan(start, end, verseId))
                // Verses listed after the citation link to the same chapter.
                var pos = refMatcher.end()
                // Example: "John 3:16, 18" links 3:16, then the list pattern links "18" as 3:18 in
                // the same book and chapter; scanning stops at the first text that is not a listed
                // verse.
                while (pos < cleanText.length) {
                    val more = ReferenceLinker.VERSE_LIST_PATTERN.matcher(cleanText)
                    more.region(pos, cleanText.length)
                    if (!more.lookingAt()) break
                    val nextVerse = more.group(1)?.toIntOrNull() ?: break
                    val nextId = BookNames.formatVerseId(book, chapter, nextVerse)
                    // An unlinkable listed verse gets no span, but scanning continues past it.
                    if (referenceLinker.isLinkable(nextId)) refSpans.add(RefSpan(more.start(1), more.end(), nextId))
                    pos = more.end()
                }
                lastBook = book
            }
        }

        // Chart/map: point at the media file under the media directory,
        // named by the node or by its own html_file and anchor.
        val imageUri: String? = if (kind == PassageKind.CHART || kind == PassageKind.MAP) {
            val row = runCatching {
                studyDb.query("SELECT html_file, anchor FROM nodes WHERE id = ?", listOf(id))
            }.getOrNull()?.firstOrNull()
            val htmlFile = row?.getString("html_file")
            // Without an html_file, files named after the id are tried as html, jpg, then png; the
            // first one that exists wins.
            if (row == null || htmlFile.isNullOrEmpty()) {
                listOf("html", "jpg", "png").firstNotNullOfOrNull { ext ->
                    FileUtils.joinPath(mediaDir, "$id.$ext").takeIf { FileUtils.exists(it) }
                }?.let { "file://$it" }
            } else {
                // A named html_file must exist, or there is no image; the id-named files are not
                // tried then. The anchor becomes the URI fragment.
                val path = FileUtils.joinPath(mediaDir, htmlFile)
                if (FileUtils.exists(path)) {
                    val anchor = row.getString("anchor")
                    if (!anchor.isNullOrEmpty()) "file://$path#$anchor" else "file://$path"
                } else {
                    null
                }
            }
        } else {
            null
        }

        // Highlight spans for the matched words. With FTS, the words are
        // re-run over this passage alone in a scratch FTS5 table, so the
        // spans follow the search's own tokenizer.
        val spans = if (matchedWords.isEmpty()) {
            emptyList()
        } else if (ftsAvailable) {
            // Any failure in creating, filling or querying the scratch table leaves the passage
            // with no highlight spans.
            runCatching {
                // Dropped first in case an earlier run left the table behind; the finally block
                // drops it again after the query.
                studyDb.query("DROP TABLE IF EXISTS temp.match_scratch", emptyList())
                studyDb.query(
                    "CREATE VIRTUAL TABLE temp.match_scratch USING fts5(text, tokenize='porter unicode61')",
                    emptyList()
                )
                // Exactly one row, so the MATCH below can only return this passage.
                studyDb.query("INSERT INTO match_scratch(rowid, text) VALUES (1, ?)", listOf(cleanText))
                try {
                    // highlight() wraps each matched token in the two private-use characters, and
                    // extractHighlights turns the marked text into spans. The porter tokenizer
                    // stems words, so "loved" in the text can light up for "love".
                    studyDb.query(
                        "SELECT highlight(match_scratch, 0, ?, ?) AS marked FROM match_scratch WHERE text MATCH ?",
                        listOf("\ue000", "\ue001", joinTerms("OR", matchedWords))
                    ).firstOrNull()?.getString("marked")?.let { extractHighlights(it).second }
                } finally {
                    runCatching { studyDb.query("DROP TABLE IF EXISTS temp.match_scratch", emptyList()) }
                }
            }.getOrNull() ?: emptyList()
        } else {
            // Without FTS the spans come from findMatchSpans over the same cleaned text.
            findMatchSpans(cleanText, matchedWords)
        }
        return Passage(
            id = id,
            reference = reference,
            kind = kind,
            text = cleanText,
            refSpans = refSpans,
            bookNum = resolvedBook,
            imageUri = imageUri,
            matchedWords = matchedWords,
            matchedQuestion = matchedQuestion,
            matchSpans = spans,
            primary = primary
        )
    }

    /** Prefixes a chapter-relative reference with its book name. */
    fun formatReference(refDisplay: String, bookNum: Int?): String {
        // A null or unknown book number leaves refDisplay unchanged.
        val bookName = bookNum?.let { bookNames.numToName[it] }
        // Only a ref_display that starts with a number followed by a colon or its end gets the
        // book name: "3:16-18" becomes "<book> 3:16–18", with an en dash only between digits;
        // "Intro" stays as it is.
        return if (bookName != null && Regex("^\\d+(?::|$)").containsMatchIn(refDisplay)) {
            "$bookName ${refDisplay.replace(Regex("(\\d)-(\\d)"), "$1\u2013$2")}"
        } else {
            refDisplay
        }
    }

    // -- health probing ----------------------------------------------------

    /** Checks which full-text indexes the study database provides. */
    fun probeFts() {
        // Order matters: the question index is only probed once the article index has answered.
        try {
            studyDb.query("SELECT rowid FROM fts LIMIT 1", emptyList())
            ftsAvailable = true
        } catch (e: Exception) {
            // Only Exception is caught here; the question probe below catches any Throwable.
            ftsAvailable = false
            ftsError = e.message ?: e.toString()
        }
        // qfts is marked usable only when fts works and a one-row read of qfts succeeds.
        qftsAvailable = try { if (ftsAvailable) { studyDb.query("SELECT node_id FROM qfts LIMIT 1", emptyList()); true } else false } catch (_: Throwable) { false }
    }

    companion object
}
