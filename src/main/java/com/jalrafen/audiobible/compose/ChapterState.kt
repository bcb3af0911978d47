/*
 * Pairs a chapter with its download status and its index.
 */
package com.jalrafen.audiobible.compose

import com.jalrafen.audiobible.data.bible.Chapter

data class ChapterState(
    val chapter: Chapter,
    val status : DownloadStatus,
    val index: Int
)
