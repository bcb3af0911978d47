/*
 * Bundles a testament with its progress, per-book states, downloaded count and chapter total.
 */
package com.jalrafen.audiobible.compose

import com.jalrafen.audiobible.data.bible.Testament

data class TestamentState(
    val testament: Testament,
    val progress: Float,
    val books: ArrayList<BookState>,
    val downloadedCount: Int,
    val totalChapters: Int
)
