/*
 * Makes the given id the view model's active id, replacing any earlier one. ActiveIdClearer undoes
 * this.
 */
package com.jalrafen.audiobible.activity

import com.jalrafen.audiobible.compose.search.AdvancedSearchViewModel
import java.util.UUID

internal class ActiveIdSetter(private val viewModel: AdvancedSearchViewModel) : (UUID) -> Unit {
    override fun invoke(id: UUID) {
        viewModel.activeIdFlow.value = id
    }
}
