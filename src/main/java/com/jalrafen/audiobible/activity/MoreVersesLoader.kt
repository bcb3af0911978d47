/*
 * Asks the view model for more verses for an entry, passing true as the last searchVerses
 * argument.
 */
package com.jalrafen.audiobible.activity

import com.jalrafen.audiobible.compose.search.AdvancedSearchViewModel
import java.util.UUID

internal class MoreVersesLoader(private val viewModel: AdvancedSearchViewModel) : (UUID) -> Unit {
    override fun invoke(id: UUID) {
        val target = viewModel.entriesFlow.value
        val entry = target.find { it.id == id }

        if (entry != null) {
            val verses = entry.verseResult
            // Fetches only when fewer verses are held than the total and no load is running. For
            // example, 20 of 57 fetches and 57 of 57 does not. A null result also skips.
            if (verses != null && verses.total > verses.verses.size && !entry.isLoading) {
                viewModel.searchVerses(id, entry.query, entry.verseScope, true)
            }
        }
    }
}
