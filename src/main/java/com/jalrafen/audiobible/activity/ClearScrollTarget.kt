/*
 * Cancels a pending scroll by clearing the target and the pending flag together. After that,
 * SelectedTermSetter is no longer blocked by a scroll.
 */
package com.jalrafen.audiobible.activity

import com.jalrafen.audiobible.compose.search.AdvancedSearchViewModel

internal class ClearScrollTarget(private val viewModel: AdvancedSearchViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.scrollTargetFlow.value = null
        viewModel.scrollPendingFlow.value = false
    }
}
