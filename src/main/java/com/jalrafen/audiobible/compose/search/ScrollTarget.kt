package com.jalrafen.audiobible.compose.search

import java.util.UUID

/** A request to scroll the search to a specific entry. */
data class ScrollTarget(val entryId: UUID, val landOnHeader: Boolean)
