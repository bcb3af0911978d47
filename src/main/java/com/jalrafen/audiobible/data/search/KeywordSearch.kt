/*
 * Searches the study database by keyword. The query is lowercased, split into words and stripped
 * of stop words. searchPassages then ranks nodes from the main FTS5 index and, when present, the
 * question index, each through a phrase, AND and OR fallback chain, and fuses the two rankings by
 * reciprocal rank fusion. Up to two hits from a strict AND query go first, and fused hits fill the
 * rest, up to three results. Each hit records the query words found in its title and body, or a
 * stored question that covers more of them, and becomes a Passage.
 */
package com.jalrafen.audiobible.data.search

import java.util.regex.Pattern

/**
 * A letter followed by two or more letters or apostrophes, so words shorter than three characters
 * are dropped; on lowercased "God's love is", it yields "god's" and "love".
 */
private val wordPattern: Pattern = Pattern.compile("[A-Za-z][A-Za-z']{2,}")

/**
 * Builds a Candidate with a zero score; a row without an id gives null.
 */
internal fun candidateFromRow(row: StudyDb.Row): Candidate? {
    val id = row.getString("id") ?: return null
    return Candidate(
        candidateId = id,
        type = row.getString("type") ?: "note",
        title = row.getString("title") ?: "",
        refDisplay = row.getString("ref_display") ?: "",
        text = row.getString("clean_text") ?: "",
        bookNum = row.getInt("book_num"),
        score = 0.0
    )
}

/** Quotes each word and joins them with the given FTS operator. */
internal fun joinTerms(operator: String, words: List<String>): String =
    words.joinToString(" $operator ") { "\"$it\"" }

/** Multi-word queries as one quoted phrase; null for a single word. */
internal fun quotedPhrase(words: List<String>): String? =
    if (words.size > 1) "\"${words.joinToString(" ")}\"" else null

/**
 * Words are lowercased before matching, so the stop-word check sees lowercase forms; duplicates
 * are kept in query order.
 */
internal fun StudyBibleSearchEngine.extractWords(query: String): List<String> {
    val matcher = wordPattern.matcher(query.lowercase())
    val words = mutableListOf<String>()
    while (matcher.find()) {
        val word = matcher.group()
        if (word !in bookNames.stopWords) words.add(word)
    }
    return words
}

// ── Passage search: FTS5 tiers fused by RRF ───────────

internal fun StudyBibleSearchEngine.searchPassages(query: String, words: List<String>): List<Passage> {
    // No words, or no main FTS index, means no passages.
    if (words.isEmpty()) return emptyList()
    if (!ftsAvailable) return emptyList()

    // Only these node types are searched; the text is spliced straight into each SQL string.
    val typesIn = "('doctrine', 'essay', 'word_study', 'chart', 'bible_times', 'map', 'outline')"
    var seen = mutableMapOf<String, Double>()
    val candidates = mutableMapOf<String, Candidate>()

    // Adds weight / (60 + rank) for each node, with rank starting at 1, so a node first in both
    // tiers scores 1/61 + 1.5/61 ≈ 0.041. The first Candidate seen for an id is the one kept, and
    // a node whose id equals the raw query is skipped.
    fun absorb(rank: Pair<List<Candidate>, Double>) {
        val (list, weight) = rank
        for ((idx, node) in list.withIndex()) {
            if (node.candidateId == query) continue
            seen[node.candidateId] = (seen[node.candidateId] ?: 0.0) + weight / (60 + idx + 1)
            if (node.candidateId !in candidates) candidates[node.candidateId] = node
        }
    }

    val ranks = mutableListOf<Pair<List<Candidate>, Double>>()

    // FTS tier — main index and question index ranked separately.
    val mainResults = queryWithFallbacks(
        "SELECT n.id, n.type, n.title, n.ref_display, n.clean_text, n.book_num, " +
            "bm25(fts) AS bm " +
            "FROM fts f JOIN nodes n ON n.rowid = f.rowid " +
            "WHERE fts MATCH ? AND n.type IN $typesIn " +
            "AND (n.type = 'map' OR LENGTH(COALESCE(n.clean_text, '')) >= 80) " +
            "ORDER BY bm LIMIT ?",
        words
    )
    // Main-index results carry weight 1.0; question-index hits below weigh 1.5, so a question
    // match outranks a main hit at the same rank.
    ranks.add(mainResults to 1.0)

    if (qftsAvailable) {
        val expResults = queryWithFallbacks(
            "SELECT n.id, n.type, n.title, n.ref_display, n.clean_text, n.book_num, bm25(qfts) AS bm " +
                "FROM qfts q JOIN nodes n ON n.id = q.node_id " +
                "WHERE qfts MATCH ? AND n.type IN $typesIn " +
                "AND LENGTH(COALESCE(n.clean_text, '')) >= 80 " +
                "ORDER BY bm LIMIT ?",
            words
        )
        ranks.add(expResults to 1.5)
    }

    for (r in ranks) absorb(r)

    // Strict AND tier
    val andTier = runCatching {
        // Same SQL as the main tier, but every word is required and the limit is 4; there is no
        // fallback, and any failure gives an empty tier.
        queryCandidates(
            "SELECT n.id, n.type, n.title, n.ref_display, n.clean_text, n.book_num, " +
                "bm25(fts) AS bm " +
                "FROM fts f JOIN nodes n ON n.rowid = f.rowid " +
                "WHERE fts MATCH ? AND n.type IN $typesIn " +
                "AND (n.type = 'map' OR LENGTH(COALESCE(n.clean_text, '')) >= 80) " +
                "ORDER BY bm LIMIT ?",
            words.joinToString(" AND ") { "\"$it\"" },
            4
        )
    }.getOrDefault(emptyList())
    // At most two AND hits are kept, after dropping a node whose id equals the query.
    val andFiltered = andTier.filter { it.candidateId != query }.take(2)
    for (n in andFiltered) {
        // AND hits join the candidate pool even when neither fused tier returned them.
        if (n.candidateId !in candidates) candidates[n.candidateId] = n
    }

    // Fuse: top-2 AND-tier first, fill with RRF
    val protectedIds = andFiltered.map { it.candidateId }.toSet()
    // Highest fused score first; ties are ordered by id, so equal scores give a stable order.
    val orderedIds = seen.entries
        .sortedWith(compareByDescending<MutableMap.MutableEntry<String, Double>> { it.value }.thenBy { it.key })
        .map { it.key }
    val rrfIds = orderedIds.filter { it !in protectedIds }
    // With AND hits A, B and fused order C, A, D, the result is A, B, C; with no AND hits, it is
    // the top three fused ids.
    val finalIds = (andFiltered.map { it.candidateId } + rrfIds).take(3)
    val hits = finalIds.mapNotNull { candidates[it] }

    return hits.mapIndexed { idx, node ->
        val (matched, qHit) = searchMatches(node, words)
        // Only the first result is marked primary.
        val isBestMatch = idx == 0
        buildPassage(
            id = node.candidateId,
            reference = displayText(node),
            kind = PassageKind.fromTag(node.type),
            text = node.text,
            bookNum = node.bookNum,
            matchedWords = matched,
            matchedQuestion = qHit,
            primary = isBestMatch
        )
    }
}

/**
 * Which query terms matched the node's title and body, or, when one of the
 * node's questions contains more of the terms, that question instead.
 */
internal fun StudyBibleSearchEngine.searchMatches(
    node: Candidate,
    words: List<String>
): Pair<List<String>, String?> {
    // Removes repeated words and keeps their first-seen order.
    val uniq = LinkedHashSet(words).toList()
    val bodyText = "${node.title} ${node.text}"
    // Match with the main tier's Porter+unicode61 tokenizer, so stemmed forms count.
    val bodyMatched = if (ftsAvailable) {
        // Builds a one-row temporary FTS5 table with the Porter tokenizer, so "loved" matches
        // "love". Each word is then queried as a quoted term. The drop beforehand clears any
        // leftover table. If any step throws, matching falls back to plain substring checks, which
        // are not stemmed.
        runCatching {
            val conn = studyDb
            conn.query("DROP TABLE IF EXISTS temp.match_scratch", emptyList())
            conn.query(
                "CREATE VIRTUAL TABLE temp.match_scratch USING fts5(text, tokenize='porter unicode61')",
                emptyList()
            )
            conn.query("INSERT INTO match_scratch(rowid, text) VALUES (1, ?)", listOf(bodyText))
            try {
                uniq.filter { word ->
                    conn.query(
                        "SELECT 1 FROM match_scratch WHERE text MATCH ?",
                        listOf(joinTerms("AND", listOf(word)))
                    ).isNotEmpty()
                }
            } finally {
                // Drops the scratch table even when a query fails, and ignores errors from the
                // drop.
                runCatching { conn.query("DROP TABLE IF EXISTS temp.match_scratch", emptyList()) }
            }
        }.getOrNull() ?: bodyText.lowercase().let { lower ->
            uniq.filter { it.lowercase() in lower }
        }
    } else {
        // Without FTS, a word counts when it occurs anywhere in the lowercased text, even inside a
        // longer word.
        bodyText.lowercase().let { lower -> uniq.filter { it.lowercase() in lower } }
    }
    // Keywords may also be covered by one of the node's questions.
    val nodeId = node.candidateId
    // A failed lookup is treated as a node with no questions.
    val questions = runCatching {
        studyDb.query(
            "SELECT question FROM expansions WHERE node_id = ?",
            listOf(nodeId)
        )
    }.getOrDefault(emptyList())
    // Picks the question containing the most words, breaking ties by the longer question;
    // questions that match no words are skipped.
    val best = questions.mapNotNull { r -> r.getString("question") }
        .map { q ->
            val ql = q.lowercase()
            val hits = uniq.filter { it.lowercase() in ql }
            q to hits
        }
        .filter { it.second.isNotEmpty() }
        .maxWithOrNull(compareBy({ it.second.size }, { it.first.length }))

    val hitCount = best?.second?.size ?: 0
    if (bodyMatched.isEmpty() && hitCount == 0) return emptyList<String>() to null
    // The body wins when it matched at least one word and no fewer than the best question. With
    // one body word and two question words, the result is an empty word list plus that question.
    return if (hitCount <= bodyMatched.size && bodyMatched.isNotEmpty()) bodyMatched to null
    else emptyList<String>() to best?.first
}

/**
 * Prefers the title, then the formatted reference, then a verse lookup, and finally the raw id.
 */
internal fun StudyBibleSearchEngine.displayText(node: Candidate): String {
    if (node.title.isNotEmpty()) return node.title
    if (node.refDisplay.isNotEmpty()) return formatReference(node.refDisplay, node.bookNum)
    return findVersePassage(node.candidateId)?.reference ?: node.candidateId
}

internal fun StudyBibleSearchEngine.queryCandidates(
    sql: String,
    matchQuery: String,
    limit: Int
): List<Candidate> {
    // Binds the match expression and the limit in that order; rows without an id are skipped.
    return studyDb.query(sql, listOf(matchQuery, limit)).mapNotNull { row ->
        val id = row.getString("id") ?: return@mapNotNull null
        // FTS5 bm25 gives better matches more negative values, so negating the value makes a
        // higher score mean a better match; any other type, or a missing value, scores 0.
        val bm = when (val raw = row.values["bm"]) {
            is Double -> raw
            is Long -> raw.toDouble()
            else -> null
        }
        Candidate(
            candidateId = id,
            type = row.getString("type") ?: "note",
            title = row.getString("title") ?: "",
            refDisplay = row.getString("ref_display") ?: "",
            text = row.getString("clean_text") ?: "",
            bookNum = row.getInt("book_num"),
            score = -(bm ?: 0.0)
        )
    }
}

/** Match retry: multi-word queries fall back to OR. Returns empty if no query matched. */

internal fun StudyBibleSearchEngine.queryWithFallbacks(sql: String, words: List<String>): List<Candidate> {
    // For "grace faith" it tries the phrase "grace faith" first; if that returns nothing, it tries
    // "grace" AND "faith". A single word has no phrase, so it starts at AND.
    val local = mutableListOf<Candidate>()
    // 1) Exact phrase. 2) Strict AND. 3) OR fallback when AND is sparse.
    val phrase = quotedPhrase(words)
    if (phrase != null) {
        local += runCatching { queryCandidates(sql, phrase, 20) }.getOrDefault(emptyList())
    }
    if (local.isEmpty()) {
        local += runCatching { queryCandidates(sql, joinTerms("AND", words), 20) }.getOrDefault(emptyList())
        // When AND gives fewer than five rows, OR rows are appended, minus ids already present,
        // for up to 40 in all.
        if (local.size < 5) {
            local += runCatching { queryCandidates(sql, joinTerms("OR", words), 20) }.getOrDefault(emptyList())
                .filter { c -> local.none { it.candidateId == c.candidateId } }
        }
    }
    // Sorting by score sets the rank order that absorb turns into fused scores.
    return local.sortedByDescending { it.score }
}
