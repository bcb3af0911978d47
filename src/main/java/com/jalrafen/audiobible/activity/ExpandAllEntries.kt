/*
 * Marks every search entry as expanded. The list is replaced with copies, so collectors of the
 * flow see a new value.
 */
package com.jalrafen.audiobible.activity

import com.jalrafen.audiobible.compose.search.AdvancedSearchViewModel

internal class ExpandAllEntries(private val viewModel: AdvancedSearchViewModel) : () -> Unit {
    override fun invoke() {
        val entriesFlow = viewModel.entriesFlow
        entriesFlow.value = entriesFlow.value.map { it.copy(collapsed = false) }
    }
}
