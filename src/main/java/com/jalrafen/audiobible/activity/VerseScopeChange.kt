/*
 * Sets an entry's verse scope and reruns its verse search with that scope.
 */
package com.jalrafen.audiobible.activity

import com.jalrafen.audiobible.compose.search.AdvancedSearchViewModel
import com.jalrafen.audiobible.data.search.VerseScope
import java.util.UUID
import unnamed.SearchResultUpdate

internal class VerseScopeChange(private val viewModel: AdvancedSearchViewModel) : (UUID, VerseScope) -> Unit {
    override fun invoke(id: UUID, scope: VerseScope) {
        val target = viewModel.entriesFlow.value
        val entry = target.find { it.id == id }

        // Unknown ids, and a scope equal to the current one, are ignored, so picking the same
        // scope again does not restart the search.
        if (entry != null && entry.verseScope != scope) {
            viewModel.updateEntry(id, SearchResultUpdate(scope, 3))
            viewModel.searchVerses(id, entry.query, scope, false)
        }
    }
}
