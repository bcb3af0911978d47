/*
 * Stores typed text as the view model's query without submitting a search; SubmitSearchAction does
 * that.
 */
package com.jalrafen.audiobible.activity

import com.jalrafen.audiobible.compose.search.AdvancedSearchViewModel

internal class QueryUpdater(private val viewModel: AdvancedSearchViewModel) : (String) -> Unit {
    override fun invoke(query: String) {
        viewModel.queryFlow.value = query
    }
}
