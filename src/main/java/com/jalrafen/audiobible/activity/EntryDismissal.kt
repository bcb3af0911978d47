/*
 * Removes one search entry and its traces from what is persisted under the view model's history
 * key. First it drops the matching stored terms from the saved search history. Then it takes the
 * entry's query out of the saved view state's modes, verse scopes, collapsed list and anchor.
 * Last, it publishes the in-memory entry list without the id. An unknown id changes nothing.
 */
package com.jalrafen.audiobible.activity

import com.jalrafen.audiobible.compose.search.AdvancedSearchViewModel
import com.jalrafen.audiobible.compose.search.Entry
import com.jalrafen.audiobible.data.search.SearchHistoryStore
import com.jalrafen.audiobible.data.settings.UserSettings
import java.util.UUID
import unnamed.TermOrderComparator

internal class EntryDismissal(private val viewModel: AdvancedSearchViewModel) : (UUID) -> Unit {
    override fun invoke(id: UUID) {
        val entriesFlow = viewModel.entriesFlow
        val target = entriesFlow.value
        val entry = target.find { it.id == id }
        if (entry == null) {
            return
        }

        val history = SearchHistoryStore.loadSearchHistory()
        // The loaded map is copied, so the edits below do not touch it in place before the write.
        val next = LinkedHashMap(history)
        val key: String = viewModel.historyKey
        val saved = next[key]
        if (saved != null) {
            val stored = ArrayList(saved)
            // Removes from the copy the stored terms that TermOrderComparator selects for this
            // query.
            stored.removeAll(TermOrderComparator(entry.query, 8))
            // A list emptied this way drops the key entirely instead of saving an empty list.
            if (stored.isEmpty()) {
                next.remove(key)
            } else {
                next.put(key, stored)
            }
            UserSettings.setObject("studyBibleSearchHistory", next)

            val vState = SearchHistoryStore.loadViewState(key)
            // View-state cleanup happens only when the history held a list for this key, because
            // it sits inside that branch.
            if (vState != null) {
                val modes = LinkedHashMap(vState.modes)
                modes.remove(entry.query)
                val scopes = vState.verseScopes
                // A null scope map stays null rather than becoming an empty map.
                var nextScopes = if (scopes != null) {
                    val mutable = scopes.toMutableMap()
                    mutable.remove(entry.query)
                    mutable
                } else {
                    null
                }
                val NewCollapsed = vState.collapsed.toMutableList()
                NewCollapsed.remove(entry.query)
                var anchor = vState.anchorQuery
                // The anchor is cleared only when it pointed at the dismissed query. Any other
                // anchor is kept.
                if (anchor == entry.query) {
                    anchor = null
                }
                SearchHistoryStore.saveViewState(
                    vState.copy(
                        modes = modes, verseScopes = nextScopes, collapsed = NewCollapsed, anchorQuery = anchor
                    ),
                    key
                )
            }
        }

        // The current list is read again instead of reusing target, so the filter applies to the
        // latest value after the persistence work.
        val freshEntries = entriesFlow.value
        val NewData: MutableList<Entry> = ArrayList()

        for (element in freshEntries) {
            if (element.id != id) {
                NewData.add(element)
            }
        }
        entriesFlow.value = NewData
    }
}
