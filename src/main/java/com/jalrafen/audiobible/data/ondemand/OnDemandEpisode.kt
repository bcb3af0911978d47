/*
 * Holds one on-demand episode's audio, image and transcript links, its duration, ordering and
 * publish date, on top of the billing Product class; the read-only date property just returns
 * publishDate.
 */
package com.jalrafen.audiobible.data.ondemand

import com.jalrafen.billing.Product

import java.net.URL
import java.util.Date

class OnDemandEpisode : Product() {
    var episodeNumber = 0
    var audioUrl: URL? = null
    var imageUrl: URL? = null
    var isDownloadable = false
    var transcriptUrl: URL? = null
    var durationSeconds = 0
    var sortOrder = 0
    var publishDate: Date? = null

    // --- store area: fields read by the on-demand series screen ---
    var id = 0
    var hasCaptions = false
    var captions: URL? = null
    val date: Date?
        get() = publishDate
}
