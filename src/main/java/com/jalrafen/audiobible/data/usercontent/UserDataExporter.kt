package com.jalrafen.audiobible.data.usercontent

/**
 * The empty companion object lets extension functions be declared on UserDataExporter.Companion.
 */
class UserDataExporter {
    companion object
}
