package com.jalrafen.audiobible.compose.search

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jalrafen.audiobible.compose.theme.ReadingColors
import com.jalrafen.audiobible.data.search.Passage
import org.dortefen.lcmbible.R

/** Accent used for headers in the study results. */
internal val ReadingColors.accent: Color get() = accentOnReading

/** Tint of the small icons in the study results. */
internal val ReadingColors.icon: Color get() = secondaryText

/** Placeholder of the search field. */
@Composable
internal fun SearchFieldContent(colors: ReadingColors) {
    Text(stringResource(R.string.advanced_search_hint), color = colors.tertiaryText)
}

/** Icon of the button next to the search field: search while there is text, clear otherwise. */
@Composable
internal fun ClearIconContent(showClear: Boolean, colors: ReadingColors) {
    Icon(
        imageVector = if (showClear) Icons.Filled.Search else Icons.Filled.Clear,
        contentDescription = stringResource(R.string.advanced_search_action),
        tint = if (showClear) colors.accentOnReading else colors.tertiaryText,
    )
}

/** The message shown for a failed search of [phrase]. */
@Composable
internal fun ErrorMessage(error: AppError, phrase: String, colors: ReadingColors) {
    val text = when (error) {
        AppError.NoMatch, AppError.NoVerseMatch -> stringResource(R.string.advanced_search_no_results_format, phrase)
        AppError.EngineUnloaded, AppError.IndexUnavailable -> stringResource(R.string.advanced_search_unavailable)
        AppError.VerseSearchFailure, AppError.Other -> stringResource(R.string.advanced_search_failed)
    }
    Text(text, color = colors.secondaryText, style = MaterialTheme.typography.bodySmall)
}

/**
 * One passage: its reference (or [label]) and its text, matched words in bold. With
 * [fullTextFirst] the whole text shows; otherwise the first lines show until the body is opened.
 */
@Composable
internal fun PassageBlock(
    passage: Passage,
    label: String? = null,
    fullTextFirst: Boolean = false,
    colors: ReadingColors,
    actions: SearchActions,
) {
    val expanded = fullTextFirst || actions.isPassageBodyExpanded(passage.id)
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            text = label ?: passage.reference,
            color = colors.accentOnReading,
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
            modifier = if (passage.kind == com.jalrafen.audiobible.data.search.PassageKind.VERSE)
                Modifier.clickable { actions.onVerseTap(passage.id) }
            else Modifier,
        )
        if (actions.isLocked(passage)) {
            // Locked study content shows the purchase line instead of its text; a tap opens the purchase prompt.
            Text(
                text = stringResource(R.string.purchase_required_to_view_study_notes_string),
                color = colors.accentOnReading,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.fillMaxWidth().clickable { actions.onRequestPurchase(passage) },
            )
            return@Column
        }
        val text = passage.text
        val styled = buildAnnotatedString {
            append(text)
            for (span in passage.matchSpans) {
                if (span.start >= 0 && span.start <= span.end && span.end <= text.length) {
                    addStyle(SpanStyle(fontWeight = FontWeight.Bold), span.start, span.end)
                }
            }
        }
        Text(
            text = styled,
            color = colors.text,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = if (expanded) Int.MAX_VALUE else 4,
            modifier = Modifier.fillMaxWidth().clickable { actions.onTogglePassageBody(passage.id) },
        )
        passage.matchedQuestion?.let {
            Text(it, color = colors.secondaryText, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** Topic passages listed under a result. */
@Composable
internal fun TopicList(topics: List<Passage>, colors: ReadingColors, actions: SearchActions) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        for (topic in topics) {
            PassageBlock(topic, fullTextFirst = false, colors = colors, actions = actions)
        }
    }
}

/** The verse of a reference search, with the translation it was read from. */
@Composable
internal fun PassageResultItem(passage: Passage, translation: String?, colors: ReadingColors, actions: SearchActions) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        PassageBlock(passage, fullTextFirst = true, colors = colors, actions = actions)
        if (translation != null) {
            Text(translation, color = colors.tertiaryText, style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.padding(top = 2.dp))
        }
    }
}
