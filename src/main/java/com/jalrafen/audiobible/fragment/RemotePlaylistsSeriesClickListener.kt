/*
 * Picks the playlist for a click, opens a link when there is none, and otherwise downloads the
 * playlist text over HTTP on a new thread. The text is then handed to UserContentManager on the
 * main thread. When that import reports a UUID, MainActivity is started with the "newPlaylist"
 * action. Download failures are only logged, and import errors end the click silently. The two
 * public constructors each set one of playlist or banner and leave the other null.
 */
package com.jalrafen.audiobible.fragment

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import com.jalrafen.audiobible.activity.MainActivity
import com.jalrafen.audiobible.data.playlist.RemotePlaylist
import com.jalrafen.audiobible.data.playlist.RemotePlaylistBanner
import com.jalrafen.audiobible.data.usercontent.UserContentManager
import com.jalrafen.audiobible.manager.ManagerHelper
import com.jalrafen.audiobible.manager.Managers
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/**
 * Clicks in RemotePlaylistsFragment's grid: a playlist (selector 5) or a banner (selector 6). The
 * playlist file is downloaded, imported and opened in the playlists tab; a banner without a
 * playlist opens its subtitle as a link.
 */
class RemotePlaylistsSeriesClickListener private constructor(
    val adapter: RemotePlaylistsFragment.GridAdapter,
    val playlist: RemotePlaylist?,
    val banner: RemotePlaylistBanner?,
    val selector: Byte
) : View.OnClickListener {

    /**
     * Playlist form: banner stays null, so only selector 5 finds a target here.
     */
    constructor(adapter: RemotePlaylistsFragment.GridAdapter, playlist: RemotePlaylist, selector: Byte) :
        this(adapter, playlist, null, selector)

    /**
     * Banner form: playlist stays null, so any selector other than 5 reads the banner's own
     * playlist.
     */
    constructor(adapter: RemotePlaylistsFragment.GridAdapter, banner: RemotePlaylistBanner, selector: Byte) :
        this(adapter, null, banner, selector)

    override fun onClick(v: View?) {
        val activity = adapter.activity
        // For example, a banner listener with selector 6 uses banner.playlist, and a playlist
        // listener with selector 6 gets a null target.
        val target = if (selector.toInt() == 5) playlist else banner?.playlist
        if (target == null) {
            val link = banner?.subtitle
            // A null or empty subtitle makes the click do nothing.
            if (!link.isNullOrEmpty()) {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
            }
            return
        }
        val file = target.file
        // Without a file URL there is nothing to download.
        if (file.isNullOrEmpty()) {
            return
        }
        // Network I/O runs off the main thread, so onClick returns at once.
        thread {
            val text = try {
                val connection = URL(file).openConnection() as HttpURLConnection
                try {
                    connection.inputStream.bufferedReader().use { it.readText() }
                } finally {
                    // The connection is disconnected in finally, so it is released even when
                    // reading throws.
                    connection.disconnect()
                }
            } catch (e: Exception) {
                // A malformed URL or a failed connection or read yields null, and the import is
                // skipped.
                Log.w("RemotePlaylists", "Could not download playlist $file", e)
                null
            }
            if (text != null) {
                // The import and activity start are posted to the main looper rather than run on
                // the download thread.
                Handler(Looper.getMainLooper()).post {
                    Managers.get(UserContentManager::class.java).importPlaylist(activity, text,
                        object : ManagerHelper.CallbackUIWithResult<String> {
                            override fun onSuccess(uuid: String?) {
                                // A null UUID leaves nothing to open.
                                if (uuid == null) {
                                    return
                                }
                                val intent = Intent(activity, MainActivity::class.java)
                                intent.action = "newPlaylist"
                                intent.putExtra("playlistUUID", uuid)
                                activity.startActivity(intent)
                            }

                            override fun onError(error: Int, description: String?) {
                            }
                        })
                }
            }
        }
    }
}
