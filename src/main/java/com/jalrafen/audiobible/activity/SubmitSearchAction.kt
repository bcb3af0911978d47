/*
 * Calls the view model's submitSearch, with no arguments or checks of its own.
 */
package com.jalrafen.audiobible.activity

import com.jalrafen.audiobible.compose.search.AdvancedSearchViewModel

internal class SubmitSearchAction(private val viewModel: AdvancedSearchViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.submitSearch()
    }
}
