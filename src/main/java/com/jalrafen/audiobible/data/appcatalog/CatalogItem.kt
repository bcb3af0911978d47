/*
 * Describes one catalog entry for kotlinx serialization, and works out at construction whether it
 * is free and which SKU fits the running platform.
 */
package com.jalrafen.audiobible.data.appcatalog

import com.jalrafen.audiobible.app.BibleApplication
import kotlinx.serialization.Serializable

@Serializable
data class CatalogItem(
    val id: String,
    val packageId: String? = null,
    val name: String,
    val description: String,
    val thumbnail: String,
    val banner: String,
    val productType: String,
    val type: String,
    val categories: String,
    val priority: Int? = null,
    val infoUrl: String? = null,
    val language: String,
    val skus: List<Sku>? = null,
    val additional_items: List<String>? = null,
    val showOnBuyPage: Boolean?
) {
    /**
     * True only when productType is exactly "free"; like purchaseSku, it is computed once per
     * instance, and copy() recomputes it.
     */
    val isFreeItem: Boolean = productType == "free"

    // SKU of the entry matching the platform the app runs on
    val purchaseSku: String? = skus?.firstOrNull { it.platform == BibleApplication.currentPlatform() }?.sku
}
