/*
 * Holds the image, titles and playlist that one playlist banner shows.
 */
package com.jalrafen.audiobible.data.playlist

class RemotePlaylistBanner(
    val imageUrl: String?,
    val title: String?,
    val subtitle: String?,
    val playlist: RemotePlaylist?
)
