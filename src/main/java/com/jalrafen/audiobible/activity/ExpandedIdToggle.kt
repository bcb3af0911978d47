/*
 * Toggles a string id in the view model's expanded id set. A present id is removed and an absent
 * one added. The set is replaced, not mutated.
 */
package com.jalrafen.audiobible.activity

import com.jalrafen.audiobible.compose.search.AdvancedSearchViewModel

internal class ExpandedIdToggle(private val viewModel: AdvancedSearchViewModel) : (String) -> Unit {
    override fun invoke(id: String) {
        val expandedIdsFlow = viewModel.expandedIdsFlow
        val current = expandedIdsFlow.value
        expandedIdsFlow.value = if (current.contains(id)) current - id else current + id
    }
}
