/*
 * Serializable catalog tagged with version, build and name, holding app identifiers and products.
 */
package com.jalrafen.audiobible.data.appcatalog

import kotlinx.serialization.Serializable

@Serializable
data class Catalog (
    val version: Int,
    val build: Int,
    val name: String,
    val appIds: List<AppId>,
    val products: List<CatalogItem>
)
