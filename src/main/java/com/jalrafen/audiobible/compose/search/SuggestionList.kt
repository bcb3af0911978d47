/*
 * Renders search suggestions as a scrolling, themed list in which each row is tappable and reports
 * its suggestion to the caller. A suggestion's kind is mapped twice, once to an icon and once to a
 * string resource, so both maps must stay in step. The list holds no state of its own; what it
 * shows depends only on the parameters of each call.
 */
package com.jalrafen.audiobible.compose.search

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Book
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.jalrafen.audiobible.compose.theme.ReadingColors
import com.jalrafen.audiobible.data.search.Suggestion
import com.jalrafen.audiobible.data.search.SuggestionKind
import org.dortefen.lcmbible.R

/**
 * Dropdown list of search suggestions. Each row pairs a leading icon for the
 * suggestion's kind with the suggestion text and a trailing kind label.
 *
 * Selection hands the chosen [Suggestion] back through [onSuggestionClick];
 * this list is pure UI.
 */
@Composable
internal fun SuggestionList(
    suggestions: List<Suggestion>,
    colors: ReadingColors,
    onSuggestionClick: (Suggestion) -> Unit,
) {
    // The surface fills behind the list with the reading background, so the dropdown matches the
    // current reading theme rather than the Material default.
    Surface(
        color = colors.background,
        tonalElevation = 2.dp,
    ) {
        LazyColumn(modifier = Modifier) {
            // Suggestion text is used as the item key, and LazyColumn requires keys to be unique,
            // so the caller must not pass two suggestions with the same text.
            items(
                suggestions,
                key = { it.text },
            ) { suggestion ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onSuggestionClick(suggestion) }
                        .padding(horizontal = 14.dp, vertical = 9.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Because this when is used as a value with no else branch, a new
                    // SuggestionKind will not compile until it gets an icon here and a label
                    // below.
                    val icon = when (suggestion.kind) {
                        SuggestionKind.TOPIC -> Icons.Filled.Book
                        SuggestionKind.QUESTION -> Icons.Filled.Forum
                        SuggestionKind.REFERENCE -> Icons.AutoMirrored.Filled.ArrowForward
                    }
                    // The icon has no content description because the trailing label already names
                    // the kind for accessibility services.
                    Icon(
                        imageVector = icon,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = colors.accentOnReading,
                    )
                    // Weight 1f gives the text all width left over after the icon and label, which
                    // keeps the label at the row's end; text longer than two lines is cut off with
                    // an ellipsis.
                    Text(
                        text = suggestion.text,
                        modifier = Modifier.weight(1f),
                        color = colors.text,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                    )
                    val kindRes = when (suggestion.kind) {
                        SuggestionKind.TOPIC -> R.string.advanced_search_suggestion_topic
                        SuggestionKind.QUESTION -> R.string.advanced_search_suggestion_question
                        SuggestionKind.REFERENCE -> R.string.advanced_search_suggestion_reference
                    }
                    Text(
                        text = stringResource(kindRes),
                        color = colors.tertiaryText,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                // The divider sits inside each item, so it scrolls with its row and also appears
                // after the last one.
                Divider(color = colors.text.copy(alpha = 0.1f))
            }
        }
    }
}
