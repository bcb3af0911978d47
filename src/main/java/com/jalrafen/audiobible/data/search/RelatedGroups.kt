/*
 * Builds the Related panel for a set of source nodes from the study database's edges table, and
 * finds a verse that cites a given node. buildRelatedGroups groups outgoing edge targets by class
 * and orders the classes. It appends a group of verses that link back to the sources, then drops
 * verse items the verse database lacks. The caller's seen set is shared state: it filters targets
 * and grows as items are kept, so reusing it across calls prevents repeats. rebalanceGroup keeps
 * each group's shown list at eight.
 */
package com.jalrafen.audiobible.data.search

/** Edge classes excluded from Related. */
private val excludedEdgeClasses = setOf("Concordance", "Section")

/** Order of the items within a group. */
private val itemComparator: Comparator<RelatedItem> = compareBy<RelatedItem> { it.label }

/**
 * Finds a verse that links to [targetId] through a study-content edge and builds its passage,
 * or returns null when there is none or the lookup fails.
 */
fun StudyBibleSearchEngine.findVersePassage(targetId: String): Passage? {
    val engine = this
    // The early returns exit the whole function with null, and any exception in the query or
    // passage building also becomes null through getOrNull.
    return runCatching {
        // Only sources starting with v count as verses; with no ORDER BY, which one LIMIT 1
        // returns when several match is left to the database.
        val r = engine.studyDb.query(
            "SELECT e.src FROM edges e WHERE e.dst = ? AND e.class IN " +
                "('Commentary', 'Topical Essays', 'Word Studies', 'Charts', 'Bible Times', " +
                "'Maps', 'Article', 'Word Study', 'Chart', 'Doctrines') AND e.src LIKE 'v%' LIMIT 1",
            listOf(targetId),
        ).firstOrNull() ?: return null
        val vid = r.getString("src") ?: return null
        val text = engine.verseText(vid) ?: return null
        val ref = engine.bookNames.formatReference(vid) ?: vid
        engine.buildPassage(vid, ref, PassageKind.VERSE, text, BookNames.parseBookId(vid))
    }.getOrNull()
}

/** Split a group's items into the first 8 shown and the rest as overflow. */
internal fun rebalanceGroup(group: RelatedGroup): RelatedGroup {
    // Merging before splitting lets a group be re-split after filtering; e.g. 5 items plus 6
    // overflow becomes 8 shown and 3 overflow.
    val all = group.items + group.overflow
    return RelatedGroup(group.edgeClass, group.groupKind, all.take(8), all.drop(8))
}

/**
 * Builds the Related groups for [sourceIds]; items whose id is already in [seen] are skipped,
 * and every id that is kept is added to [seen].
 */
fun StudyBibleSearchEngine.buildRelatedGroups(
    sourceIds: List<String>,
    seen: LinkedHashSet<String>,
): List<RelatedGroup> {
    val db = this.studyDb
    val bn = this.bookNames
    // Returning early also avoids building an IN () clause with no placeholders.
    if (sourceIds.isEmpty()) return emptyList()
    // A failing query counts as no rows, so one failure leaves the other sections intact.
    fun rows(sql: String, args: List<Any>) =
        runCatching { db.query(sql, args) }.getOrElse { emptyList<StudyDb.Row>() }

    // One placeholder per source id, e.g. three ids give ?,?,?.
    val inList = sourceIds.joinToString(",") { "?" }

    // The LEFT JOIN keeps edges whose target has no nodes row; type, title and ref_display then
    // come back null.
    val outgoing = rows(
        "SELECT e.class, e.dst, e.label, n.type, n.title, n.ref_display, n.book_num " +
        "FROM edges e LEFT JOIN nodes n ON n.id = e.dst " +
        "WHERE e.src IN ($inList) AND e.class NOT IN ('Commentary', 'Phrase Anchor')",
        sourceIds,
    )
    val order = mutableListOf<String>()
    val byClass = linkedMapOf<String, MutableList<RelatedItem>>()
    for (row in outgoing) {
        val cls = row.getString("class") ?: continue
        if (cls in excludedEdgeClasses) continue
        val target = row.getString("dst") ?: continue
        if (target in seen) continue
        // Records each class at its first appearance, which is the tie-break when classes are
        // sorted.
        if (byClass[cls] == null) order.add(cls)
        val label = row.getString("label").orEmpty()
        val tTitle = row.getString("title").orEmpty()
        val tRef = row.getString("ref_display").orEmpty()
        // Label precedence is edge label, node title, then ref_display formatted with the node's
        // book number, then the target id as a reference, then the raw id.
        val text = label.ifEmpty {
            if (tTitle.isNotEmpty()) tTitle
            else if (tRef.isNotEmpty())
                this.formatReference(tRef, row.getInt("book_num"))
            else bn.formatReference(target) ?: target
        }
        val display = this.formatReference(text, BookNames.parseBookId(target))
        // A missing type becomes note, which fromTag maps to NOTE.
        val kind = PassageKind.fromTag(row.getString("type") ?: "note")
        byClass.getOrPut(cls) { mutableListOf() }.add(RelatedItem(target, display, kind))
    }

    // Classes sort by the ordinal found in RelatedGroupKind.byClass, with 4 for classes absent
    // from it, and equal ranks keep first-appearance order.
    val orderedClasses = order.withIndex()
        .sortedWith(compareBy<IndexedValue<String>>({ RelatedGroupKind.byClass[it.value]?.second?.ordinal ?: 4 }, { it.index }))
        .map { it.value }

    val groups = mutableListOf<RelatedGroup>()
    for (cls in orderedClasses) {
        val kept = mutableListOf<RelatedItem>()
        // Sorting by label happens before the seen check, so a target shared by two classes stays
        // only in the earlier-ordered class.
        for (item in byClass[cls].orEmpty().sortedWith(itemComparator)) {
            if (item.id !in seen) { seen.add(item.id); kept.add(item) }
        }
        if (kept.isEmpty()) continue
        val kindOf = RelatedGroupKind.byClass[cls]
        val kind = kindOf?.second
        groups.add(rebalanceGroup(RelatedGroup(cls, kind, kept, emptyList())))
    }

    // Verses that link to any of the source nodes.
    val referencedAt = rows(
        "SELECT DISTINCT e.src FROM edges e WHERE e.dst IN ($inList) AND e.src LIKE 'v%' " +
        "ORDER BY e.src LIMIT 12",
        sourceIds,
    )
    // At most 12 verses arrive, ordered by id, and any id an edge group already claimed is
    // skipped.
    val verseItems = mutableListOf<RelatedItem>()
    for (row in referencedAt) {
        val vid = row.getString("src") ?: continue
        if (vid in seen) continue
        seen.add(vid)
        val display = bn.formatReference(vid) ?: vid
        verseItems.add(RelatedItem(vid, display, PassageKind.VERSE))
    }
    if (verseItems.isNotEmpty()) {
        // This kindless group goes last and is not split here; the final pass below splits it.
        groups.add(RelatedGroup("ReferencedAt", null, verseItems, emptyList()))
    }

    // Keep only the verse items present in the reader's verses table; other items always stay.
    val allIds = groups
        .flatMap { it.items + it.overflow }
        .map { it.id }
    // Ids starting with v are treated as verses; all other items skip the check.
    val verseIds = allIds.filter { it.startsWith("v") }
    // If the verse query fails, loadable is empty and every verse item is dropped.
    val loadable: Set<String> = if (verseIds.isEmpty()) emptySet() else run {
        val inS = verseIds.joinToString(",") { "?" }
        runCatching { this.verseDb.query("SELECT verse_id FROM verses WHERE verse_id IN ($inS)", verseIds) }
            .getOrElse { emptyList<StudyDb.Row>() }
            .mapNotNull { it.getString("verse_id") }
            .toSet()
    }
    // Groups emptied by filtering disappear; the removed ids stay in seen.
    return groups.mapNotNull { g ->
        val all = g.items + g.overflow
        val filtered = all.filter { !it.id.startsWith("v") || it.id in loadable }
        if (filtered.isEmpty()) null
        else rebalanceGroup(RelatedGroup(g.edgeClass, g.groupKind, filtered, emptyList()))
    }
}
