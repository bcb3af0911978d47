package com.jalrafen.audiobible.compose

/** Download state of a chapter's audio, as shown on the manage-audio screen. */
enum class DownloadStatus {
    NOT_DOWNLOADED,
    DOWNLOADING,
    EXISTS,
}
