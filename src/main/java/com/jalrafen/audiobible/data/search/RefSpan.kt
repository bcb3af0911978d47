package com.jalrafen.audiobible.data.search

/** A span over the linked text, and the target verse_id it resolves to. */
data class RefSpan(val start: Int, val end: Int, val verseId: String)
