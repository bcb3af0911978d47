/*
 * Copies the chosen suggestion's text into the query, then submits the search, so the query is
 * already set when submitSearch runs.
 */
package com.jalrafen.audiobible.activity

import com.jalrafen.audiobible.compose.search.AdvancedSearchViewModel
import com.jalrafen.audiobible.data.search.Suggestion

internal class SuggestionSelectedHandler(private val viewModel: AdvancedSearchViewModel) : (Suggestion) -> Unit {
    override fun invoke(suggestion: Suggestion) {
        viewModel.queryFlow.value = suggestion.text
        viewModel.submitSearch()
    }
}
