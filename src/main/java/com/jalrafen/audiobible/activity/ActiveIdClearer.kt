/*
 * Clears the view model's active id only when the given id is still the active one. A call for an
 * older id cannot wipe a newer selection.
 */
package com.jalrafen.audiobible.activity

import com.jalrafen.audiobible.compose.search.AdvancedSearchViewModel
import java.util.UUID

internal class ActiveIdClearer(private val viewModel: AdvancedSearchViewModel) : (UUID) -> Unit {
    override fun invoke(id: UUID) {
        val activeIdFlow = viewModel.activeIdFlow
        if (activeIdFlow.value == id) {
            activeIdFlow.value = null
        }
    }
}
