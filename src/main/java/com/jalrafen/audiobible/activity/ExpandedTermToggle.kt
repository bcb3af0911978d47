/*
 * Toggles an entry's UUID in the view model's expanded term set. A present id is removed and an
 * absent one added. The flow always receives a new set.
 */
package com.jalrafen.audiobible.activity

import com.jalrafen.audiobible.compose.search.AdvancedSearchViewModel
import java.util.UUID

internal class ExpandedTermToggle(private val viewModel: AdvancedSearchViewModel) : (UUID) -> Unit {
    override fun invoke(id: UUID) {
        val expandedTermsFlow = viewModel.expandedTermsFlow
        val current = expandedTermsFlow.value
        expandedTermsFlow.value = if (current.contains(id)) current - id else current + id
    }
}
