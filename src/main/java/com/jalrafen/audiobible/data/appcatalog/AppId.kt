package com.jalrafen.audiobible.data.appcatalog

import kotlinx.serialization.Serializable

/**
 * The app's store identifier on one platform; both keys must be present when decoding.
 */
@Serializable
data class AppId (
    val platform: String,
    val id: String,
)
