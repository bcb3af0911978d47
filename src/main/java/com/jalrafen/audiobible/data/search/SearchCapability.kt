package com.jalrafen.audiobible.data.search

/** Which level of search is available. */
sealed interface SearchCapability {
    /** Search without the study engine. */
    data object Basic : SearchCapability
    /** Search backed by the study engine. */
    data class Advanced(val engine: StudyBibleSearchEngine) : SearchCapability
}
