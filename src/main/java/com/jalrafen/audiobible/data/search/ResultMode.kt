package com.jalrafen.audiobible.data.search

/**
 * What the results pane shows: the Study view (passages) or the Verses view (a flat list of
 * matching verse references).
 */
enum class ResultMode { STUDY, VERSES }
