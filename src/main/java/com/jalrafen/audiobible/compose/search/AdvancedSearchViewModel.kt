/*
 * Backs an advanced search screen whose results are kept as a list of entries, newest first. On
 * creation it resolves the current Bible's search capability off the main thread, keeps the engine
 * if the search is advanced, then rebuilds and reruns the saved history and scrolls to the saved
 * anchor once it has settled. Typed text feeds a suggestion pipeline. submitSearch adds an entry,
 * saves history and runs the main search and then the verse search. searchEngine is shared between
 * the init coroutine and onCleared under the view model's lock, so each engine's databases are
 * closed exactly once. onCleared saves view state and closes them.
 */
package com.jalrafen.audiobible.compose.search

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.jalrafen.audiobible.data.bible.BiblePosition
import com.jalrafen.audiobible.data.bible.Library
import com.jalrafen.audiobible.data.billing.BillingManager
import com.jalrafen.audiobible.data.search.Passage
import com.jalrafen.audiobible.data.search.RelatedItem
import com.jalrafen.audiobible.data.search.ResultMode
import com.jalrafen.audiobible.data.search.SearchCapability
import com.jalrafen.audiobible.data.search.SearchEngineStatus
import com.jalrafen.audiobible.data.search.SearchException
import com.jalrafen.audiobible.data.search.SearchHistoryStore
import com.jalrafen.audiobible.data.search.SearchResult
import com.jalrafen.audiobible.data.search.SearchViewState
import com.jalrafen.audiobible.data.search.StudyBibleCapability
import com.jalrafen.audiobible.data.search.StudyBibleSearchEngine
import com.jalrafen.audiobible.data.search.StudyDb
import com.jalrafen.audiobible.data.search.Suggestion
import com.jalrafen.audiobible.data.search.VerseScope
import com.jalrafen.audiobible.data.search.VerseScopeRanges
import com.jalrafen.audiobible.data.search.VerseSearchResult
import com.jalrafen.audiobible.data.settings.UserSettings
import com.jalrafen.billing.Product
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * historyKey selects both the stored history list and the saved view state; startPosition is used
 * only to compute the current-book scope range.
 */
class AdvancedSearchViewModel(
    val historyKey: String,
    startPosition: BiblePosition?
) : ViewModel() {

    // ── Library event syncs ─────────────────────────────────────────────────

    private val billingEventSync = object : BillingManager.BillingManagerEventSync() {
        // Every billing callback only bumps refreshCount, so collectors of refreshCountState see a
        // new value without any billing data passing through here.
        override fun onPricesLoaded() = incrementRefreshCount()
        override fun onLoginChanged() = incrementRefreshCount()
        override fun onPurchaseComplete(product: Product?, result: String?) = incrementRefreshCount()
    }
    private val libraryEventSync = object : Library.LibraryEventSync() {
        // Only raises a flag; the engine and scope ranges are not reloaded here.
        override fun onBibleListChanged() { libraryChanged.value = true }
    }

    // ── State flows ──────────────────────────────────────────────────────────

    val entries = MutableStateFlow<List<Entry>>(emptyList())
    val entriesState: StateFlow<List<Entry>> = entries.asStateFlow()
    val query = MutableStateFlow("")
    val queryState: StateFlow<String> = query.asStateFlow()
    val searching = MutableStateFlow(false)
    val searchingState: StateFlow<Boolean> = searching.asStateFlow()
    val ready = MutableStateFlow(false)
    val readyState: StateFlow<Boolean> = ready.asStateFlow()
    val degraded = MutableStateFlow(false)
    val degradedState: StateFlow<Boolean> = degraded.asStateFlow()
    val libraryChanged = MutableStateFlow(false)
    val libraryChangedState: StateFlow<Boolean> = libraryChanged.asStateFlow()
    val suggestions = MutableStateFlow<List<Suggestion>>(emptyList())
    val suggestionsState: StateFlow<List<Suggestion>> = suggestions.asStateFlow()
    val resultCache = MutableStateFlow<Map<UUID, Set<String>>>(emptyMap())
    val resultCacheState: StateFlow<Map<UUID, Set<String>>> = resultCache.asStateFlow()
    val expandedTerms = MutableStateFlow<Set<UUID>>(emptySet())
    val expandedTermsState: StateFlow<Set<UUID>> = expandedTerms.asStateFlow()
    val checkedIds = MutableStateFlow<Set<String>>(emptySet())
    val checkedIdsState: StateFlow<Set<String>> = checkedIds.asStateFlow()
    val expandedIds = MutableStateFlow<Set<String>>(emptySet())
    val expandedIdsState: StateFlow<Set<String>> = expandedIds.asStateFlow()
    val relatedPassages = MutableStateFlow<Map<String, Passage>>(emptyMap())
    val relatedPassagesState: StateFlow<Map<String, Passage>> = relatedPassages.asStateFlow()
    val pendingRelatedIds = MutableStateFlow<Set<String>>(emptySet())
    val refreshCount = MutableStateFlow(0)
    val refreshCountState: StateFlow<Int> = refreshCount.asStateFlow()
    /**
     * replay = 1 hands the last position to a late collector, and the extra buffer lets up to five
     * more emissions queue before an emitter would suspend.
     */
    val events = MutableSharedFlow<BiblePosition>(replay = 1, extraBufferCapacity = 5)
    /**
     * This exposes the mutable flow itself, so holders of eventsFlow can emit as well as collect.
     */
    val eventsFlow: MutableSharedFlow<BiblePosition> = events
    val restored = MutableStateFlow(false)
    val restoredState: StateFlow<Boolean> = restored.asStateFlow()
    val scrollTarget = MutableStateFlow<ScrollTarget?>(null)
    val scrollTargetState: StateFlow<ScrollTarget?> = scrollTarget.asStateFlow()
    val activeId = MutableStateFlow<UUID?>(null)
    val activeIdState: StateFlow<UUID?> = activeId.asStateFlow()
    val scrollPending = MutableStateFlow(false)

    // Names the screen's handlers use for the flows above.
    val entriesFlow get() = entries
    val queryFlow get() = query
    val suggestionsFlow get() = suggestions
    val resultCacheFlow get() = resultCache
    val expandedTermsFlow get() = expandedTerms
    val expandedIdsFlow get() = expandedIds
    /**
     * relatedItemsFlow is the set of checked related-item ids, and detailsFlow is the map of
     * passages already fetched for them.
     */
    val relatedItemsFlow get() = checkedIds
    val detailsFlow get() = relatedPassages
    val scrollPendingFlow get() = scrollPending
    val scrollTargetFlow get() = scrollTarget
    val activeIdFlow get() = activeId

    // ── Non-state fields ─────────────────────────────────────────────────────

    private val scopeRanges = computeScopeRanges(startPosition)
    /**
     * Null until init resolves an Advanced capability, and null again after onCleared;
     * submitSearch refuses to run while it is null, and the search helpers then report
     * EngineUnloaded.
     */
    var searchEngine: StudyBibleSearchEngine? = null
    /**
     * Restoring history launches one job per entry into this field, so only the last launched job
     * stays referenced.
     */
    var searchJob: Job? = null
    /**
     * This value is saved as anchorQuery and set from the restored anchor; submitSearch does not
     * change it.
     */
    var selectedTerm: String? = null

    init {
        // Both syncs are removed again in onCleared, so the singletons do not keep calling into a
        // cleared view model.
        BillingManager.getInstance()?.addSync(billingEventSync)
        Library.getInstance()?.addSync(libraryEventSync)
        viewModelScope.launch(Dispatchers.Default) {
            val bible = Library.getInstance()?.currentBible
            val capability = when {
                bible == null -> SearchCapability.Basic
                else -> try {
                    // Any exception from resolving falls back to Basic search instead of failing
                    // the screen.
                    StudyBibleCapability.resolve(bible)
                } catch (e: Exception) {
                    SearchCapability.Basic
                }
            }

            when (capability) {
                is SearchCapability.Advanced -> {
                    val engine = capability.engine
                    // The engine is kept only while the screen is active; otherwise it is closed here.
                    val cleared = synchronized(this@AdvancedSearchViewModel) {
                        // isActive belongs to this coroutine, which is cancelled with
                        // viewModelScope when the view model is cleared. Deciding under the same
                        // lock that onCleared takes means the engine is either stored for
                        // onCleared to close or closed right here.
                        val active = isActive
                        if (active) searchEngine = engine
                        !active
                    }
                    if (cleared) {
                        closeDb(engine.studyDb)
                        closeDb(engine.verseDb)
                        engine.dispatcher.close()
                        return@launch
                    }
                    // The result is true only for a Degraded status; rebuilding the Degraded value
                    // does not affect the boolean.
                    degraded.value = when (engine.status) {
                        SearchEngineStatus.Normal -> SearchEngineStatus.Normal
                        is SearchEngineStatus.Degraded -> SearchEngineStatus.Degraded((engine.status as SearchEngineStatus.Degraded).diagnostic)
                    } is SearchEngineStatus.Degraded
                    ready.value = true
                    // History is stored oldest first (submitSearch appends), so it is reversed to
                    // match the newest-first entry order.
                    val history = SearchHistoryStore.loadSearchHistory()[historyKey].orEmpty().reversed()
                    if (history.isNotEmpty()) {
                        val viewState = SearchHistoryStore.loadViewState(historyKey)
                        // Without saved view state, everything but the newest query starts
                        // collapsed. For example, stored [a, b, c] reverses to [c, b, a], and
                        // drop(1) collapses b and a.
                        val savedCollapsed = viewState?.collapsed ?: history.drop(1)
                        // Despite its name, savedExpanded holds the collapsed queries as a set for
                        // fast membership checks.
                        val savedExpanded = savedCollapsed.toSet()
                        // A saved anchor is used only if its query is still in the history.
                        val anchor = viewState?.anchorQuery?.takeIf { it in history }
                        if (anchor != null) restored.value = true
                        // Mode and scope names that no longer parse fall back to VERSES and ALL
                        // instead of throwing.
                        val initial = history.map { query ->
                            val mode = viewState?.modes?.get(query)
                                ?.let { runCatching { ResultMode.valueOf(it) }.getOrNull() }
                                ?: ResultMode.VERSES
                            val scope = viewState?.verseScopes?.get(query)
                                ?.let { runCatching { VerseScope.valueOf(it) }.getOrNull() }
                                ?: VerseScope.ALL
                            Entry(query = query, mode = mode, verseScope = scope, isCollapsed = query in savedExpanded)
                        }
                        entries.value = initial
                        // A search is launched for every restored entry, collapsed ones included,
                        // and each sets searching before it starts.
                        for (entry in initial) {
                            searching.value = true
                            searchJob = viewModelScope.launch { runSearch(entry.id, entry.query, entry.mode) }
                        }
                        if (anchor != null) {
                            selectedTerm = anchor
                            // first cannot throw here, because anchor is in history and initial
                            // has one entry per history query.
                            val targetEntry = initial.first { it.query == anchor }
                            viewModelScope.launch { replayHistory(targetEntry.id) }
                        }
                    }
                }
                // With only basic search, no engine is stored, so submitSearch stays disabled.
                SearchCapability.Basic -> libraryChanged.value = true
            }
        }
        // Suggestions use the trimmed query, and only when it changes. mapLatest cancels a lookup
        // still running when new text arrives. Queries shorter than two characters, a missing
        // engine or a failed lookup give an empty list. A query typed before the engine is ready
        // is not looked up again until the text changes.
        query
            .map { it.trim() }
            .distinctUntilChanged()
            .mapLatest { query ->
                val engine = searchEngine
                if (query.length < 2 || engine == null) emptyList()
                else runCatching { engine.suggestions(query) }.getOrDefault(emptyList())
            }
            .onEach { suggestions.value = it }
            .launchIn(viewModelScope)
    }

    // ── Lifecycle cleanup ────────────────────────────────────────────────────

    override fun onCleared() {
        // State is saved before the engine is closed, while entries still hold the final list.
        saveSearchState()
        BillingManager.getInstance()?.removeSync(billingEventSync)
        Library.getInstance()?.removeSync(libraryEventSync)
        // This lock pairs with the one in init, so an engine stored there is closed here once and
        // then dropped.
        synchronized(this) {
            searchEngine?.let {
                closeDb(it.studyDb)
                closeDb(it.verseDb)
                it.dispatcher.close()
            }
            searchEngine = null
        }
    }

    /**
     * Runs under the database's own lock, marking it closed before its connection is closed and
     * cleared.
     */
    private fun closeDb(db: StudyDb) = synchronized(db) {
        db.closed = true
        db.connection?.close()
        db.connection = null
    }

    // ── Scroll ───────────────────────────────────────────────────────────────

    fun scrollToEntry(id: UUID) {
        // Only the active entry may trigger a scroll, and it lands on the body rather than on the
        // header as replayHistory does.
        if (activeId.value != id) return
        scrollTarget.value = ScrollTarget(id, false)
    }

    // ── Entry list helpers ───────────────────────────────────────────────────

    fun updateEntry(id: UUID, transform: (Entry) -> Entry) {
        // An id not in the list leaves every entry unchanged, but the list is still reassigned.
        entries.value = entries.value.map { entry -> if (entry.id == id) transform(entry) else entry }
    }

    // ── Verse scope ──────────────────────────────────────────────────────────

    fun scopeRange(scope: VerseScope): IntRange? = when (scope) {
        VerseScope.ALL -> null
        VerseScope.OLD_TESTAMENT -> scopeRanges.oldTestament
        VerseScope.NEW_TESTAMENT -> scopeRanges.newTestament
        VerseScope.CURRENT_BOOK -> scopeRanges.currentBook
    }

    // ── Refresh count ────────────────────────────────────────────────────────

    fun incrementRefreshCount() { refreshCount.value = refreshCount.value + 1 }

    // Waits until every entry up to the target has settled (collapsed, failed, or
    // finished including its verse results in VERSES mode), then scrolls to the target.
    private suspend fun replayHistory(targetId: UUID) {
        // first checks the current list at once and then each new one, suspending until the
        // condition holds.
        entriesState.first { list ->
            val targetIdx = list.indexOfFirst { it.id == targetId }
            // If the target entry is gone, waiting ends and the scroll target still points at its
            // id.
            if (targetIdx < 0) return@first true // target removed, stop
            // Every entry from the top down to the target must be settled. For example, a target
            // at index 2 waits on entries 0, 1 and 2.
            list.subList(0, targetIdx + 1).all { entry ->
                entry.isCollapsed ||
                    entry.error != null ||
                    (entry.result != null &&
                        (entry.mode != ResultMode.VERSES || entry.verseResult != null || entry.verseSearchError != null))
            }
        }
        scrollTarget.value = ScrollTarget(targetId, landOnHeader = true)
    }

    // ── Search state persistence ─────────────────────────────────────────────

    fun saveSearchState() {
        // The existing view state is loaded first so fields not rebuilt here, such as lastMode,
        // are kept.
        val viewState = SearchHistoryStore.loadViewState(historyKey) ?: SearchViewState()
        val currentEntries = entries.value
        SearchHistoryStore.saveViewState(
            viewState.copy(
                modes = currentEntries
                    .filter { it.mode != ResultMode.VERSES }
                    .associate { it.query to it.mode.name },
                verseScopes = currentEntries
                    .filter { it.verseScope != VerseScope.ALL }
                    .associate { it.query to it.verseScope.name },
                collapsed = currentEntries.filter { it.isCollapsed }.map { it.query },
                anchorQuery = selectedTerm
            ),
            historyKey
        )
    }

    // ── Verse search ─────────────────────────────────────────────────────────

    fun searchVerses(id: UUID, queryText: String, scope: VerseScope, keepResults: Boolean) {
        // When appending, the offset is the number of hits already loaded. For example, 20 loaded
        // hits make the next page start at 20. A fresh search starts at 0.
        val offset = if (keepResults) entries.value.firstOrNull { it.id == id }?.verseResult?.hits?.size ?: 0 else 0
        // Any earlier verse error is cleared so the entry shows only the new outcome.
        updateEntry(id) { it.copy(verseSearching = true, verseSearchError = null) }
        viewModelScope.launch { loadVerses(id, queryText, scope, keepResults, offset) }
    }

    private suspend fun loadVerses(id: UUID, queryText: String, scope: VerseScope, keepResults: Boolean, offset: Int) {
        val engine = searchEngine ?: run {
            updateEntry(id) { it.copy(verseSearching = false, verseSearchError = AppError.EngineUnloaded) }
            if (!keepResults) scrollToEntry(id)
            return
        }
        try {
            val results = engine.verseSearch(queryText, scopeRange(scope), offset)
            updateEntry(id) { entry ->
                val combined = if (keepResults && entry.verseResult != null)
                    // Appended pages join the old hits, and the total match count is taken from
                    // the latest response.
                    VerseSearchResult(entry.verseResult.hits + results.hits, results.totalMatchCount)
                else results
                entry.copy(verseResult = combined, verseSearching = false)
            }
        } catch (ex: SearchException) {
            // A SearchException carries its own app error; any other exception becomes the generic
            // verse failure.
            updateEntry(id) { it.copy(verseSearching = false, verseSearchError = ex.appError) }
        } catch (ex: Exception) {
            updateEntry(id) { it.copy(verseSearching = false, verseSearchError = AppError.VerseSearchFailure) }
        } finally {
            // Only a fresh verse search scrolls, so loading more results keeps the current scroll
            // position.
            if (!keepResults) scrollToEntry(id)
        }
    }

    // ── Submit search ────────────────────────────────────────────────────────

    fun submitSearch() {
        val trimmed = query.value.trim()
        // Nothing happens for blank input, while a search is running, or before an engine is
        // available.
        if (trimmed.isEmpty() || searching.value || searchEngine == null) return
        suggestions.value = emptyList()
        query.value = ""
        var mode = ResultMode.VERSES
        var verseScope = VerseScope.ALL
        val newEntries = entries.value.toMutableList()
        // Resubmitting an existing query moves it to the top and keeps its mode and scope. A new
        // query takes the saved lastMode if it parses, otherwise VERSES.
        newEntries.indexOfFirst { it.query == trimmed }.let { idx ->
            if (idx >= 0) {
                val existing = newEntries.removeAt(idx)
                mode = existing.mode
                verseScope = existing.verseScope
            } else {
                val viewState = SearchHistoryStore.loadViewState(historyKey)
                if (viewState?.lastMode != null)
                    runCatching { mode = ResultMode.valueOf(viewState.lastMode) }
            }
        }
        // The new entry is the only expanded one; every older entry is collapsed.
        entries.value = listOf(Entry(query = trimmed, mode = mode, verseScope = verseScope, isCollapsed = false)) +
            newEntries.map { it.copy(isCollapsed = true) }
        val history = SearchHistoryStore.loadSearchHistory().toMutableMap()
        // A repeated query is removed before it is appended, so it appears once as the newest
        // item. Past 25 items the oldest are dropped from the front; a 25th distinct query plus
        // one new one drops index 0.
        history[historyKey] = history[historyKey].orEmpty().toMutableList().apply {
            removeAll { it == trimmed }
            add(trimmed)
            while (size > 25) removeAt(0)
        }
        UserSettings.setObject("studyBibleSearchHistory", history)
        // This is the entry just prepended above.
        val entryId = entries.value.first().id
        searching.value = true
        searchJob = viewModelScope.launch { runSearch(entryId, trimmed, mode) }
    }

    // ── Run search ───────────────────────────────────────────────────────────

    private suspend fun runSearch(entryId: UUID, queryText: String, mode: ResultMode) {
        // The engine is read once, so the whole run uses one instance even if the field changes.
        val engine = searchEngine
        try {
            if (engine == null) {
                updateEntry(entryId) { it.copy(error = AppError.EngineUnloaded) }
                // The finally block still resets searching, and the verse search below is skipped.
                return
            }
            try {
                val result = engine.search(queryText)
                updateEntry(entryId) { it.copy(result = result) }
            } catch (ex: SearchException) {
                updateEntry(entryId) { it.copy(error = ex.appError) }
            } catch (ex: Exception) {
                updateEntry(entryId) { it.copy(error = AppError.Other) }
            }
        } finally {
            // Resets searching on success, on a caught error and on an early return.
            searching.value = false
        }
        // The verse search runs even when the main search recorded an error. The scope is read
        // from the current entry, so a scope changed meanwhile is used.
        if (mode == ResultMode.VERSES) {
            val scope = entries.value.firstOrNull { it.id == entryId }?.verseScope ?: VerseScope.ALL
            searchVerses(entryId, queryText, scope, keepResults = false)
        }
    }

    // ── Related item ─────────────────────────────────────────────────────────

    fun toggleRelatedItem(item: RelatedItem) {
        val checked = checkedIds.value
        if (item.id in checked) {
            // Unchecking keeps any fetched passage, so checking the item again needs no new
            // lookup.
            checkedIds.value = checked - item.id
            return
        }
        checkedIds.value = checked + item.id
        // An item whose passage is already loaded, or already being fetched, is not requested
        // twice.
        if (relatedPassages.value.containsKey(item.id) || item.id in pendingRelatedIds.value) return
        // Without an engine the item stays checked but no passage is fetched.
        val engine = searchEngine ?: return
        pendingRelatedIds.value = pendingRelatedIds.value + item.id
        viewModelScope.launch {
            try {
                val p = engine.passage(item.id)
                relatedPassages.value = relatedPassages.value + (item.id to p)
            } catch (e: SearchException) {
                // A failed lookup leaves the item without a passage.
            } finally {
                // The item leaves the pending set whether the lookup succeeded or failed, so it
                // can be requested again later.
                pendingRelatedIds.value = pendingRelatedIds.value - item.id
            }
        }
    }

    // ── Factory ──────────────────────────────────────────────────────────────

    class Factory(
        private val key: String,
        private val startPosition: BiblePosition?
    ) : ViewModelProvider.Factory {
        /**
         * modelClass is ignored; the factory always builds this view model, hence the unchecked
         * cast.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            AdvancedSearchViewModel(key, startPosition) as T
    }
}

/**
 * Testament 0 counts as the first books and testament 1 as the books after it, numbered from 1.
 * For example, 39 and 27 books give 1..39 and 40..66. The current book becomes a one-book range at
 * position.book + 1, so book 0 gives 1..1.
 */
private fun computeScopeRanges(position: BiblePosition?): VerseScopeRanges {
    // With no current Bible every range and the book name are null, so scopeRange returns null for
    // every scope.
    val bible = Library.getInstance()?.currentBible ?: return VerseScopeRanges(null, null, null, null)
    val ot = bible.getTestament(0)?.books?.size ?: 0
    val nt = bible.getTestament(1)?.books?.size ?: 0
    val book = position?.let { bible.getBook(it) }
    val currentBook = if (position != null && book != null) (position.book + 1).let { n -> n..n } else null
    return VerseScopeRanges(
        if (ot > 0) 1..ot else null,
        if (nt > 0) (ot + 1)..(ot + nt) else null,
        currentBook,
        book?.shortName,
    )
}
