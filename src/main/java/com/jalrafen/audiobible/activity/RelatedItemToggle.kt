/*
 * Passes the related item straight to the view model's toggleRelatedItem, with no checks of its
 * own.
 */
package com.jalrafen.audiobible.activity

import com.jalrafen.audiobible.compose.search.AdvancedSearchViewModel
import com.jalrafen.audiobible.data.search.RelatedItem

internal class RelatedItemToggle(private val viewModel: AdvancedSearchViewModel) : (RelatedItem) -> Unit {
    override fun invoke(item: RelatedItem) {
        viewModel.toggleRelatedItem(item)
    }
}
