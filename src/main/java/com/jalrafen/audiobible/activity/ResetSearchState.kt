/*
 * Returns the search screen to an empty state. It cancels any running search job and clears the
 * query, entries, suggestions, result cache, expansion sets, details, selected term and scroll
 * state. It then deletes the persisted history and view state for the current history key.
 */
package com.jalrafen.audiobible.activity

import com.jalrafen.audiobible.compose.search.AdvancedSearchViewModel
import com.jalrafen.audiobible.data.search.SearchHistoryStore
import com.jalrafen.audiobible.data.settings.UserSettings

internal class ResetSearchState(private val viewModel: AdvancedSearchViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.searchJob?.cancel()
        viewModel.entriesFlow.value = emptyList()
        viewModel.queryFlow.value = ""
        viewModel.suggestionsFlow.value = emptyList()
        viewModel.resultCacheFlow.value = emptyMap()
        viewModel.expandedTermsFlow.value = emptySet()
        viewModel.relatedItemsFlow.value = emptySet()
        viewModel.expandedIdsFlow.value = emptySet()
        viewModel.detailsFlow.value = emptyMap()
        viewModel.selectedTerm = null
        viewModel.scrollPendingFlow.value = false
        viewModel.scrollTargetFlow.value = null
        viewModel.activeIdFlow.value = null

        val key = viewModel.historyKey
        // Only this key's history is removed, and lists stored under other keys are written back
        // unchanged.
        val history = LinkedHashMap(SearchHistoryStore.loadSearchHistory())
        history.remove(key)
        UserSettings.setObject("studyBibleSearchHistory", history)
        SearchHistoryStore.saveViewState(null, key)
    }
}
