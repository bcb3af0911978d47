package com.jalrafen.audiobible.data.appcatalog

import kotlinx.serialization.Serializable

/**
 * A catalog product's store SKU on one platform (compared with BibleApplication.currentPlatform()).
 */
@Serializable
data class Sku (
    val platform: String,
    val sku: String,
)
