package com.jalrafen.audiobible.data.ondemand

class OnDemandCategory {
    var categoryId = 0
    var title: String? = null
    var description: String? = null
    /**
     * Elements are untyped (List<*>), so reads need a cast. The list may be null.
     */
    var episodes: List<*>? = null
}
