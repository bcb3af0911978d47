/*
 * Holds one Related group's edge class, optional kind, shown items and overflow, with read-only
 * aliases for each.
 */
package com.jalrafen.audiobible.data.search

data class RelatedGroup(
    val edgeClass: String,
    val groupKind: RelatedGroupKind?,
    val items: List<RelatedItem>,
    val overflow: List<RelatedItem>,
) {
    val kind: RelatedGroupKind? get() = groupKind
    val title: String get() = edgeClass
    val moreItems: List<RelatedItem> get() = overflow
}
