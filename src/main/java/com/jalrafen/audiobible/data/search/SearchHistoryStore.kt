package com.jalrafen.audiobible.data.search

import com.jalrafen.audiobible.data.settings.UserSettings
import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type

/**
 * Persistence for the Search tab, kept in [UserSettings]: the search-bar items per key, and
 * each key's view state.
 */
object SearchHistoryStore {
    /**
     * TypeToken keeps the generic map type, which Gson needs because of type erasure.
     */
    private val historyType = object : TypeToken<Map<String, List<String>>>() {}.type
    private val viewStateType = object : TypeToken<Map<String, SearchViewState>>() {}.type

    fun loadSearchHistory(): Map<String, List<String>> =
        UserSettings.getObject("studyBibleSearchHistory", historyType, emptyMap())
            ?: emptyMap()

    /** Persist (or clear, when [state] is null) the tab state for [key], pruned to that key's
     *  current search-bar items.
     */
    fun saveViewState(state: SearchViewState?, key: String) {
        // Rewrites the whole map, keeping the other keys' states as read.
        val current = UserSettings.getObject("studyBibleSearchViewState", viewStateType, emptyMap<String, SearchViewState>()) ?: emptyMap()
        val next = current.toMutableMap()
        if (state == null) {
            next.remove(key)
        } else {
            // Drops any per-query state whose query is no longer in this key's history. With no
            // history, every map is emptied and anchorQuery becomes null.
            val items = loadSearchHistory()[key].orEmpty().toSet()
            val pauses = state.modes.filterKeys { it in items }
            // A null verseScopes stays null.
            val ps = state.verseScopes?.filterKeys { it in items }
            val toks = state.collapsed.filter { it in items }
            val query = state.anchorQuery?.takeIf { it in items }
            next[key] = state.copy(modes = pauses, verseScopes = ps, collapsed = toks, anchorQuery = query)
        }
        UserSettings.setObject("studyBibleSearchViewState", next)
    }

    fun loadViewState(key: String): SearchViewState? =
        (UserSettings.getObject("studyBibleSearchViewState", viewStateType, emptyMap<String, SearchViewState>()) ?: emptyMap())[key]
}
