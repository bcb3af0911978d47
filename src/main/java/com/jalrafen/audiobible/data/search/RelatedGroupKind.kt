package com.jalrafen.audiobible.data.search

/**
 * Known kinds of Related groups, keyed by the edge class that links them in the study database.
 * The ordinal is the sort order of the groups; classes without a kind sort as ordinal 4.
 */
enum class RelatedGroupKind(val edgeClass: String) {
    DOCTRINES("Doctrines"),
    TOPICAL_ESSAYS("Topical Essays"),
    WORD_STUDIES("Word Studies"),
    BIBLE_TIMES("Bible Times"),
    CHARTS("Charts"),
    MAPS("Maps"),
    SCRIPTURE_CITATION("Scripture Citation"),
    RELATED_COMMENTARY("Related Commentary"),
    DOCTRINAL_NOTES("Doctrinal Notes"),
    PARALLEL_NOTES("Parallel Notes"),
    RELATED_PARALLEL_NOTES("Related Parallel Notes"),
    MIRACLES_OF_JESUS("Miracles of Jesus"),
    PARABLES_OF_JESUS("Parables of Jesus"),
    TOPICAL_NOTES("Topical Notes"),
    QUOTATIONS("Quotations"),
    PORTRAITS("Portraits");

    companion object {
        /** Edge class to (edge class, kind). */
        val byClass: Map<String, Pair<String, RelatedGroupKind>> =
            entries.associate { it.edgeClass to (it.edgeClass to it) }
    }
}
