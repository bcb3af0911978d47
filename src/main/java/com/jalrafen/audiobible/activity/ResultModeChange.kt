/*
 * Switches an entry's result mode. Whenever the entry exists, the chosen mode is saved as lastMode
 * in the key's view state, even if it is unchanged. Only a real change updates the entry, and then
 * either a verse search starts or the list scrolls to the entry.
 */
package com.jalrafen.audiobible.activity

import com.jalrafen.audiobible.compose.search.AdvancedSearchViewModel
import com.jalrafen.audiobible.data.search.ResultMode
import com.jalrafen.audiobible.data.search.SearchHistoryStore
import com.jalrafen.audiobible.data.search.SearchViewState
import java.util.UUID
import unnamed.SearchResultUpdate

internal class ResultModeChange(private val viewModel: AdvancedSearchViewModel) : (UUID, ResultMode) -> Unit {
    override fun invoke(id: UUID, mode: ResultMode) {
        val entriesFlow = viewModel.entriesFlow
        val target = entriesFlow.value
        val entry = target.find { it.id == id }

        if (entry != null) {
            val key = viewModel.historyKey
            val state = SearchHistoryStore.loadViewState(key)
            // With no saved state, a default SearchViewState is the base for the copy.
            SearchHistoryStore.saveViewState((state ?: SearchViewState()).copy(lastMode = mode.name), key)

            if (entry.mode != mode) {
                val perEntries = entriesFlow.value
                // The entry is read again after the save and its mode compared once more. If the
                // entry is gone by then, the call returns without changes.
                val fresh = perEntries.find { it.id == id } ?: return

                if (fresh.mode != mode) {
                    viewModel.updateEntry(id, SearchResultUpdate(mode, 2))
                }

                // Verse mode starts a search only if there is no result, no error and no load
                // running. Otherwise it scrolls to the entry, as when returning to verses that are
                // already loaded.
                if (mode == ResultMode.VERSES && fresh.verseResult == null && fresh.verseError == null && !fresh.isLoading) {
                    viewModel.searchVerses(id, fresh.query, fresh.verseScope, false)
                } else {
                    viewModel.scrollToEntry(id)
                }
            }
        }
    }
}
