/*
 * Updates the selected term only when no scroll is pending and no entry is active. During either,
 * the current selection stays fixed.
 */
package com.jalrafen.audiobible.activity

import com.jalrafen.audiobible.compose.search.AdvancedSearchViewModel

internal class SelectedTermSetter(private val viewModel: AdvancedSearchViewModel) : (String) -> Unit {
    override fun invoke(term: String) {
        if (!viewModel.scrollPendingFlow.value && viewModel.activeIdFlow.value == null) {
            viewModel.selectedTerm = term
        }
    }
}
