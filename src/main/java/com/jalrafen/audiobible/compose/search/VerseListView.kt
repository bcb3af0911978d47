/*
 * Renders the verse part of a search entry in one of three states: an error message when the entry
 * carries a verse error, a searching placeholder while its verses are null, or the result list.
 * The list reads totalCount, results and searchTimeMillis from the entry's verses, and loadingMore
 * from the entry itself. Taps are forwarded to SearchActions rather than handled here, so paging
 * and navigation state stay with the caller.
 */
package com.jalrafen.audiobible.compose.search

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.jalrafen.audiobible.compose.theme.ReadingColors
import org.dortefen.lcmbible.R

/** Verse search results: a pluralized count header, one row per hit with the matched
 * terms bolded and underlined, a show-more line (a spinner while the next page loads),
 * and the search-time footer. Tapping a row or the show-more line goes to [SearchActions]. */
@Composable
internal fun VerseList(entry: Entry, colors: ReadingColors, actions: SearchActions) {
    val verses = entry.verses
    // The error check runs before the null check, so an entry with a verse error shows the error
    // even if no verses have arrived.
    entry.verseError?.let {
        ErrorMessage(it, entry.phraseText, colors)
        return
    }
    if (verses == null) {
        Text(stringResource(R.string.advanced_search_searching_verses),
            color = colors.secondaryText, style = MaterialTheme.typography.bodySmall)
        return
    }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The total is passed both as the plural quantity and as the format argument, so the
        // wording and the number shown always agree.
        Text(
            text = pluralStringResource(
                R.plurals.advanced_search_verse_count, verses.totalCount, verses.totalCount),
            color = colors.secondaryText,
            style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.SemiBold)

        for (row in verses.results) {
            Column(
                verticalArrangement = Arrangement.spacedBy(3.dp),
                modifier = Modifier.fillMaxWidth().clickable { actions.onVerseSelected(row) }) {
                Text(row.ref, color = colors.accentOnReading,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Medium)
                val s = row.snippet
                // Spans that do not fit inside the snippet are dropped instead of being passed to
                // addStyle, which needs 0 <= start <= end <= length. For example, with a
                // 10-character snippet a span 4..12 is skipped and a span 4..10 is kept.
                val spans = row.emphasis.filter {
                    it.location >= 0 && it.location <= it.end && it.end <= s.length
                }
                val styled = buildAnnotatedString {
                    append(s)
                    for (span in spans) {
                        addStyle(
                            SpanStyle(fontWeight = FontWeight.Bold,
                                textDecoration = TextDecoration.Underline),
                            span.location, span.end)
                    }
                }
                Text(styled, color = colors.text, style = MaterialTheme.typography.bodyMedium)
            }
        }

        // The show-more area appears only when fewer rows are loaded than the total. For example,
        // 50 total with 20 loaded offers 30 more, and at 50 loaded the area disappears.
        if (verses.totalCount > verses.results.size) {
            // A spinner replaces the show-more line while a page loads.
            if (entry.loadingMore) {
                CircularProgressIndicator(
                    Modifier.align(Alignment.CenterHorizontally).size(20.dp))
            } else {
                Text(
                    text = stringResource(R.string.advanced_search_verses_show_more_format,
                        verses.totalCount - verses.results.size),
                    color = colors.accentOnReading,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.fillMaxWidth()
                        .clickable { actions.onShowMoreVerses(entry) }
                        .padding(vertical = 8.dp))
            }
        }
        // The timing footer is shown whenever verses are present, even when there are zero hits.
        Text("${verses.searchTimeMillis}ms",
            color = colors.tertiaryText, style = MaterialTheme.typography.labelSmall)
    }
}
