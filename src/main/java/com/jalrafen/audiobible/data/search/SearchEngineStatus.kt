package com.jalrafen.audiobible.data.search

/**
 * Health of the optional search engine:
 *   - [Normal] — the engine is usable.
 *   - [Degraded] — the engine is unusable; [Degraded.diagnostic] says why.
 */
sealed class SearchEngineStatus {
    data object Normal : SearchEngineStatus()
    /**
     * As data classes, two Degraded values are equal when their diagnostics match.
     */
    data class Degraded(val diagnostic: String) : SearchEngineStatus()
}
