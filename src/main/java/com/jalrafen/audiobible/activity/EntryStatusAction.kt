/*
 * Forwards the id to the view model's updateEntry with an EntryStatusUpdate built from 3, changing
 * only that entry.
 */
package com.jalrafen.audiobible.activity

import com.jalrafen.audiobible.compose.search.AdvancedSearchViewModel
import java.util.UUID
import unnamed.EntryStatusUpdate

internal class EntryStatusAction(private val viewModel: AdvancedSearchViewModel) : (UUID) -> Unit {
    override fun invoke(id: UUID) {
        viewModel.updateEntry(id, EntryStatusUpdate(3))
    }
}
