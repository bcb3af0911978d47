/*
 * Toggles one term in the set stored for an entry id in the result cache. An existing term is
 * removed, a new one is added, and a missing set starts out empty.
 */
package com.jalrafen.audiobible.activity

import com.jalrafen.audiobible.compose.search.AdvancedSearchViewModel
import java.util.UUID

internal class ResultCacheToggle(private val viewModel: AdvancedSearchViewModel) : (UUID, String) -> Unit {
    override fun invoke(id: UUID, term: String) {
        val resultCacheFlow = viewModel.resultCacheFlow
        val currentCache = resultCacheFlow.value

        val currentCacheSet = currentCache.get(id) ?: emptySet()
        val updatedCacheSet = if (currentCacheSet.contains(term)) {
            currentCacheSet - term
        } else {
            currentCacheSet + term
        }

        // An empty cache becomes a one-entry map; otherwise a copy gets the id's new set. Removing
        // the last term leaves an empty set under the id rather than dropping the key.
        val updatedCache = (if (currentCache.isEmpty()) null else LinkedHashMap(currentCache))
            ?.apply { put(id, updatedCacheSet) }
            ?: mapOf(Pair(id, updatedCacheSet))

        resultCacheFlow.value = updatedCache
    }
}
