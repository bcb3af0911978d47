/*
 * Holds a version and build number pair, serializable with kotlinx.serialization.
 */
package com.jalrafen.audiobible.data.appcatalog

import kotlinx.serialization.Serializable

@Serializable
data class BuildInfo (
    val version: Int,
    val build: Int,
)
