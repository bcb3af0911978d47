/*
 * Renders one search result as a vertical stack of composables: an optional close-match notice,
 * the topic list, an optional verse item, the primary passage, a collapsible list of further
 * passages, related groups and a timing footer. Which side of the primary passage the topics go on
 * is decided per result. Expansion state and click handling go through SearchActions, so these
 * functions keep no state of their own. The result's groupId is passed down to key the expansion
 * and the related sections.
 */
package com.jalrafen.audiobible.compose.search

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jalrafen.audiobible.compose.theme.ReadingColors
import com.jalrafen.audiobible.data.bible.Library
import com.jalrafen.audiobible.data.search.Passage
import com.jalrafen.audiobible.data.search.PassageKind
import com.jalrafen.audiobible.data.search.SearchResult
import java.util.UUID
import org.dortefen.lcmbible.R

/**
 * Shows a tappable header with the passage count and a chevron, and lists the passages below it
 * only while expanded.
 */
@Composable
internal fun MorePassagesSection(
    relatedItems: List<Passage>,
    groupId: UUID,
    colors: ReadingColors,
    actions: SearchActions,
) {
    // Expansion state is owned by the caller, keyed by the result's id.
    val expanded = actions.isMorePassagesExpanded(groupId)
    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // Nothing local changes on tap, so the chevron and the list follow whatever
                    // isMorePassagesExpanded returns on the next composition.
                    actions.onToggleMorePassages(groupId)
                }
                .padding(vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The count is the list size, so three passages fill the format with 3. An empty list
            // never reaches here, because the caller checks for that first.
            Text(
                text = stringResource(R.string.advanced_search_more_on_passage_format, relatedItems.size),
                color = colors.accent,
                fontWeight = FontWeight.W600,
            )
            Icon(
                imageVector = Icons.Filled.ChevronRight,
                contentDescription = null,
                tint = colors.icon,
                modifier = Modifier.graphicsLayer(rotationZ = if (expanded) 90f else 0f),
            )
        }
        if (expanded) {
            Column(
                modifier = Modifier.padding(top = 4.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                for (passage in relatedItems) {
                    // Related passages pass fullTextFirst = false, unlike the primary passage,
                    // which passes true.
                    PassageBlock(passage, fullTextFirst = false, colors = colors, actions = actions)
                }
            }
        }
    }
}

/**
 * Lays out one result card, using groupId to key the more-passages expansion and the related
 * groups.
 */
@Composable
internal fun SearchResultItem(
    result: SearchResult,
    groupId: UUID,
    colors: ReadingColors,
    actions: SearchActions,
) {
    // Topics lead the card when the first topic and the primary passage differ
    // in having a match and the topic has one, or when they agree and the
    // primary passage is a note.
    val noGoodMatch = result.topics.firstOrNull()?.let { first ->
        val topicMatched = first.matchedWords.isNotEmpty() || first.matchedQuestion != null
        val primaryMatched = result.primary.matchedWords.isNotEmpty() || result.primary.matchedQuestion != null
        // For example, a matched topic with an unmatched primary gives true, so topics lead. If
        // both matched and the primary is not a NOTE, the result is false, so topics follow. With
        // no topics, the elvis operator yields false.
        if (topicMatched != primaryMatched) topicMatched else result.primary.kind == PassageKind.NOTE
    } ?: false
    // This is null when there is no Library instance, no current Bible or an empty abbreviation,
    // so the verse item never gets a blank label.
    val itemTranslation = Library.getInstance()?.currentBible?.translationDisplayAbbrv
        ?.takeIf { it.isNotEmpty() }
    Column(
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Per-result close-match disclosure.
        if (result.isTentative) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Icon(
                    imageVector = Icons.Filled.Info,
                    contentDescription = null,
                    tint = colors.secondaryText,
                    modifier = Modifier.size(16.dp),
                )
                Text(
                    text = stringResource(R.string.advanced_search_no_close_match),
                    color = colors.secondaryText,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // This condition and the one after the primary passage are opposites, so the topic list
        // appears at most once.
        if (noGoodMatch && result.topics.isNotEmpty()) {
            TopicList(topics = result.topics, colors = colors, actions = actions)
        }
        // The verse, when present, sits between the leading topics and the primary passage.
        result.verse?.let { PassageResultItem(it, itemTranslation, colors, actions) }
        PassageBlock(
            passage = result.primary,
            colors = colors,
            actions = actions,
            fullTextFirst = true,
        )
        // Normal case: topics read after the card.
        if (!noGoodMatch && result.topics.isNotEmpty()) {
            TopicList(topics = result.topics, colors = colors, actions = actions)
        }
        if (result.passages.isNotEmpty()) {
            MorePassagesSection(result.passages, groupId, colors, actions)
        }
        // Every related group is keyed by the same result groupId, passed as entryId.
        for (group in result.related) {
            RelatedGroupSection(entryId = groupId, group = group, colors = colors, actions = actions)
        }
        // Timing footer — once per result, never per card.
        Text(
            text = "${result.route} · ${result.elapsedMs}ms · " +
                pluralStringResource(
                    R.plurals.advanced_search_related_count,
                    result.related.sumOf { it.items.size },
                    result.related.sumOf { it.items.size },
                ),
            color = colors.tertiaryText,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
