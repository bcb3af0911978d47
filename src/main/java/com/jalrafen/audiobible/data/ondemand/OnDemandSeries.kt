package com.jalrafen.audiobible.data.ondemand

import com.jalrafen.billing.Product

import java.net.URL

class OnDemandSeries : Product() {
    var seriesId = 0
    var title: String? = null
    var isFeatured = false
    var isNew = false
    var shareUrl: URL? = null
    var feedUrl: URL? = null
    var websiteUrl: URL? = null
    var trailerUrl: URL? = null
    var previewUrl: URL? = null
    var thumbnailUrl: URL? = null
    var bannerUrl: URL? = null
    var author: String? = null
    /**
     * Elements are untyped (List<*>), so every read needs a cast. The list is null until set.
     */
    var episodes: List<*>? = null
    var description2: String? = null
        set(value) { field = value; tag = value }

    // --- store area: catalogue fields read by the on-demand screens ---
    var imageUrl: URL? = null
    var imageUrlString: String? = null
    var featuredImageUrl: URL? = null
    var wideImageUrl: URL? = null
    var narrowImageUrl: URL? = null
    var liveImageUrl: URL? = null
    var defaultImageUrl: URL? = null
    var audioOnly = false
    val isAudioOnly: Boolean
        get() = audioOnly
    var isPaid = false
    /** Parent series of a child series (one season of a series), or null. */
    var relatedSeriesId: Int? = null
    /** Focus tag of the series' TV card ("tv0", "tv1", ...), kept equal to description2. */
    @JvmField var tag: String? = null
}
