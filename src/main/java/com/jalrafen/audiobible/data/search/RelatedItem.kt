package com.jalrafen.audiobible.data.search

/** One Related target: its node id, display label and kind. */
data class RelatedItem(val id: String, val label: String, val kind: PassageKind)
