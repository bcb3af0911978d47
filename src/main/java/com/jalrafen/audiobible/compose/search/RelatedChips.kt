/*
 * Renders one related-content group of a search entry as a titled wrap of pill chips, plus a
 * trailing chip that shows or hides the group's overflow items. RelatedGroupSection keeps no state
 * of its own: it asks SearchActions whether the group is expanded, keyed by entry id and group
 * title, and whether each chip is expanded, keyed by item id. Tapping a chip toggles it through
 * actions. Each expanded chip then gets its passage drawn below the row by PassageBlock, or a
 * loading line while loadedPassage returns null.
 */
package com.jalrafen.audiobible.compose.search

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.jalrafen.audiobible.compose.theme.ReadingColors
import com.jalrafen.audiobible.data.search.RelatedGroup
import com.jalrafen.audiobible.data.search.RelatedGroupKind
import com.jalrafen.audiobible.data.search.RelatedItem

import java.util.Locale
import java.util.UUID

import org.dortefen.lcmbible.R

/**
 * A borderless accent-colored text chip. Collapsed, it fills the "more" format with count, the
 * number of hidden items, so a count of 5 fills the format with 5. Expanded, it shows the "fewer"
 * label and count is not used.
 */
@Composable
fun ExpandToggleChip(
    expanded: Boolean,
    count: Int,
    colors: ReadingColors,
    onClick: () -> Unit,
) {
    val label = if (expanded) stringResource(R.string.advanced_search_group_fewer)
                else stringResource(R.string.advanced_search_group_more_format, count)
    Text(
        text = label,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        style = MaterialTheme.typography.labelMedium,
        color = colors.accentOnReading,
        fontWeight = FontWeight.Medium,
    )
}

/**
 * Selected chips get the primary fill with onPrimary text. Unselected chips are transparent with
 * the reading text color. Both keep a border in the reading text color at 30% alpha, and maxLines
 * = 1 keeps a long label on a single line.
 */
@Composable
fun RelatedItemChip(
    item: RelatedItem,
    selected: Boolean,
    colors: ReadingColors,
    onClick: () -> Unit,
) {
    val bg = if (selected) MaterialTheme.colorScheme.primary else Color.Transparent
    val fg = if (selected) MaterialTheme.colorScheme.onPrimary else colors.text
    // A 50 percent corner radius gives a pill, and the same shape goes to clip and border so the
    // outline follows the clipped edge.
    val shape = RoundedCornerShape(50)
    Text(
        text = item.label,
        modifier = Modifier
            .clip(shape)
            .background(bg)
            .border(1.dp, colors.text.copy(alpha = 0.3f), shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        style = MaterialTheme.typography.labelMedium,
        color = fg,
        maxLines = 1,
    )
}

@Composable
internal fun RelatedGroupSection(
    entryId: UUID,
    group: RelatedGroup,
    colors: ReadingColors,
    actions: SearchActions,
) {
    // Expansion is looked up by entry id plus group title, so groups in one entry that share a
    // title also share one expanded flag.
    val expanded = actions.isGroupExpanded(entryId, group.title)
    // With 3 items and 5 moreItems, 3 chips show while collapsed and 8 show once expanded.
    val visible = if (expanded) group.items + group.moreItems else group.items
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        val kind = group.kind
        // A non-null kind always maps to a localized title. The when is used as a value, so it
        // must cover every kind.
        val title = if (kind != null) {
            stringResource(
                when (kind) {
                    RelatedGroupKind.DOCTRINES -> R.string.advanced_search_group_doctrines
                    RelatedGroupKind.TOPICAL_ESSAYS -> R.string.advanced_search_group_topical_essays
                    RelatedGroupKind.WORD_STUDIES -> R.string.advanced_search_group_word_studies
                    RelatedGroupKind.BIBLE_TIMES -> R.string.advanced_search_group_bible_times
                    RelatedGroupKind.CHARTS -> R.string.advanced_search_group_charts
                    RelatedGroupKind.MAPS -> R.string.advanced_search_group_maps
                    RelatedGroupKind.SCRIPTURE_CITATION -> R.string.advanced_search_group_scripture_citation
                    RelatedGroupKind.RELATED_COMMENTARY -> R.string.advanced_search_group_related_commentary
                    RelatedGroupKind.DOCTRINAL_NOTES -> R.string.advanced_search_group_doctrinal_notes
                    RelatedGroupKind.PARALLEL_NOTES -> R.string.advanced_search_group_parallel_notes
                    RelatedGroupKind.RELATED_PARALLEL_NOTES -> R.string.advanced_search_group_related_parallel_notes
                    RelatedGroupKind.MIRACLES_OF_JESUS -> R.string.advanced_search_group_miracles_of_jesus
                    RelatedGroupKind.PARABLES_OF_JESUS -> R.string.advanced_search_group_parables_of_jesus
                    RelatedGroupKind.TOPICAL_NOTES -> R.string.advanced_search_group_topical_notes
                    RelatedGroupKind.QUOTATIONS -> R.string.advanced_search_group_quotations
                    RelatedGroupKind.PORTRAITS -> R.string.advanced_search_group_portraits
                }
            )
        } else {
            // Concordance groups show the term after the prefix; other unknown groups show their raw title.
            group.title.removePrefix("Concordance:").takeIf { it != group.title }
                ?: if (group.title == "ReferencedAt") {
                    // This branch is reached only when the title lacks the "Concordance:" prefix,
                    // because takeIf yields null exactly when removePrefix returned the title
                    // unchanged. "ReferencedAt" is the one literal title localized here.
                    stringResource(R.string.advanced_search_group_referenced_at)
                } else {
                    group.title
                }
        }
        // Locale.ROOT makes the uppercasing independent of the device language.
        Text(
            text = title.uppercase(Locale.ROOT),
            color = colors.secondaryText,
            style = MaterialTheme.typography.labelSmall,
        )
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // A chip's selected look is the same flag as its item expansion, so selecting a chip
            // and opening its passage are one toggle.
            visible.forEach { item ->
                RelatedItemChip(item, actions.isRelatedItemExpanded(item.id), colors) {
                    actions.onToggleRelatedItem(item.id)
                }
            }
            // The toggle chip is placed after the item chips and only when overflow exists. It
            // always receives the full moreItems size, even while expanded.
            if (group.moreItems.isNotEmpty()) {
                ExpandToggleChip(expanded, group.moreItems.size, colors) {
                    actions.onToggleGroup(entryId, group.title)
                }
            }
        }
        // Expanded chips show their passage below the row, or a loading line until it arrives.
        visible.filter { actions.isRelatedItemExpanded(it.id) }.forEach { item ->
            val passage = actions.loadedPassage(item.id)
            // Only items in visible are checked. Collapsing the group hides the passages of
            // overflow items, while their expanded flags stay set in actions.
            if (passage != null) {
                PassageBlock(passage, item.label, false, colors, actions)
            } else {
                // The loading line stays for as long as loadedPassage returns null for this item
                // id.
                Text(
                    text = stringResource(R.string.advanced_search_loading),
                    color = colors.secondaryText,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
