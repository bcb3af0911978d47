package com.jalrafen.audiobible.compose.search

import com.jalrafen.audiobible.data.search.Passage
import java.util.UUID

/** Callbacks passed down through the search UI. */
internal data class SearchActions(
    val onToggleCollapsed: (UUID) -> Unit,
    val onDelete: (UUID) -> Unit,
    val onSelectMode: (UUID, Boolean) -> Unit,
    val onScopeChange: (UUID, String) -> Unit,
    val onLoadMore: (UUID) -> Unit,
    val onVerseTap: (UUID) -> Unit,
    val isGroupExpanded: (UUID, String) -> Boolean,
    val onToggleGroup: (UUID, String) -> Unit,
    val isMorePassagesExpanded: (UUID) -> Boolean,
    val onToggleMorePassages: (UUID) -> Unit,
    val isRelatedItemExpanded: (UUID) -> Boolean,
    val onToggleRelatedItem: (UUID) -> Unit,
    val isPassageBodyExpanded: (UUID) -> Boolean,
    val onTogglePassageBody: (UUID) -> Unit,
    val isLocked: (UUID) -> Boolean,
    val onRequestPurchase: (UUID) -> Unit,
    val onOpenSource: (UUID) -> Unit,
    val loadedPassage: (UUID) -> Passage?,
)
