package com.jalrafen.audiobible.compose.search

import com.jalrafen.audiobible.data.search.Passage
import com.jalrafen.audiobible.data.search.VerseHit
import java.util.UUID

/** Callbacks passed down through the search UI. */
internal data class SearchActions(
    val onToggleCollapsed: (UUID) -> Unit,
    val onDelete: (UUID) -> Unit,
    val onSelectMode: (UUID, Boolean) -> Unit,
    val onScopeChange: (UUID, String) -> Unit,
    val onLoadMore: (UUID) -> Unit,
    val onVerseTap: (String) -> Unit,
    val isGroupExpanded: (UUID, String) -> Boolean,
    val onToggleGroup: (UUID, String) -> Unit,
    val isMorePassagesExpanded: (UUID) -> Boolean,
    val onToggleMorePassages: (UUID) -> Unit,
    val isRelatedItemExpanded: (String) -> Boolean,
    val onToggleRelatedItem: (String) -> Unit,
    val isPassageBodyExpanded: (String) -> Boolean,
    val onTogglePassageBody: (String) -> Unit,
    val isLocked: (Passage) -> Boolean,
    val onRequestPurchase: (Passage) -> Unit,
    val onOpenSource: (String) -> Unit,
    val loadedPassage: (String) -> Passage?,
    val onShowMoreVerses: (Entry) -> Unit,
    val onVerseSelected: (VerseHit) -> Unit,
)
