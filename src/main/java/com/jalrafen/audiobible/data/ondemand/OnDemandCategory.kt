package com.jalrafen.audiobible.data.ondemand

class OnDemandCategory {
    var categoryId = 0
    var title: String? = null
    var description: String? = null
    /**
     * The category's series (store area: typed, never null, as the on-demand screens read it).
     */
    var episodes: List<OnDemandSeries> = emptyList()
}
