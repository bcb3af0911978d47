package com.jalrafen.audiobible.data.playlist

/**
 * One playlist offered by the remote playlists list; built from its JSON item (sections, title,
 * description, thumbnail, thumbnailDark, image, file).
 */
data class RemotePlaylist(
    val sections: Int,
    val title: String?,
    val description: String?,
    val thumbnail: String?,
    val thumbnailDark: String?,
    val image: String?,
    val file: String?
)
