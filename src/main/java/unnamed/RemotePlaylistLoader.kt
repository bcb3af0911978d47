/*
 * On a background thread, fetches the remote JSON and collects its banners and playlists. It then
 * posts one main-thread step that stores both lists on the fragment and rebuilds the grid. A
 * failure at any point is only logged, and whatever was parsed before it is still shown, which may
 * be nothing.
 */
package unnamed

import android.os.Handler
import android.os.Looper
import androidx.recyclerview.widget.GridLayoutManager
import com.jalrafen.audiobible.data.playlist.RemotePlaylist
import com.jalrafen.audiobible.data.playlist.RemotePlaylistBanner
import com.jalrafen.audiobible.fragment.RemotePlaylistsFragment
import org.dortefen.lcmbible.R
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Thread block of RemotePlaylistsFragment (selector 16, developer "ucui"): reads the remote
 * playlist list (URL from R.string.remote_playlists_url; JSON {"banners": [...], "playlists": [...]})
 * and shows it in the fragment's grid on the main thread.
 */
class RemotePlaylistLoader(val fragment: RemotePlaylistsFragment, val selector: Byte) : () -> Unit {

    override fun invoke() {
        // A fragment with no context ends the thread before any fetch, and nothing is posted.
        val context = fragment.context ?: return
        val banners = ArrayList<RemotePlaylistBanner>()
        val playlists = ArrayList<RemotePlaylist>()
        try {
            val connection = URL(context.getString(R.string.remote_playlists_url)).openConnection() as HttpURLConnection
            // The connection is disconnected whether reading succeeds or throws.
            val text = try {
                connection.inputStream.bufferedReader().use { it.readText() }
            } finally {
                connection.disconnect()
            }
            val json = JSONObject(text)
            // A missing "banners" or "playlists" array leaves that list empty. An element that is
            // not an object makes getJSONObject throw, which stops all parsing at that point.
            json.optJSONArray("banners")?.let { array ->
                for (i in 0 until array.length()) {
                    // A banner without a "playlist" object gets null in that place.
                    val item = array.getJSONObject(i)
                    banners.add(
                        RemotePlaylistBanner(
                            item.optString("image"),
                            item.optString("title"),
                            item.optString("subtitle"),
                            item.optJSONObject("playlist")?.let { RemotePlaylistsFragment.parsePlaylist(it) }
                        )
                    )
                }
            }
            json.optJSONArray("playlists")?.let { array ->
                for (i in 0 until array.length()) {
                    playlists.add(RemotePlaylistsFragment.parsePlaylist(array.getJSONObject(i)))
                }
            }
        } catch (e: Exception) {
            fragment.logger.error("Remote playlists could not be loaded", e)
        }

        Handler(Looper.getMainLooper()).post {
            // Both lists are stored on the fragment before the activity and binding checks, so
            // they are kept even when no grid can be shown.
            fragment.headerBanners = banners
            fragment.playlists = playlists
            val activity = fragment.activity ?: return@post
            val recycler = fragment.binding?.playlistRecycler ?: return@post
            val adapter = RemotePlaylistsFragment.GridAdapter(activity, banners, playlists)
            // The grid has two columns, and GridSpanLookup supplies each position's span size out
            // of those two.
            val layoutManager = GridLayoutManager(activity, 2)
            layoutManager.spanSizeLookup = RemotePlaylistsFragment.GridSpanLookup(adapter)
            recycler.layoutManager = layoutManager
            // The spacing decoration is added only once, because this step can run again on the
            // same recycler, and each extra decoration would add its spacing again.
            if (recycler.itemDecorationCount == 0) {
                recycler.addItemDecoration(
                    RemotePlaylistsFragment.GridItemDecoration(activity.resources.getDimensionPixelSize(R.dimen.remote_playlists_spacing))
                )
            }
            // The adapter is attached last, after the layout manager and the decoration are in
            // place.
            recycler.adapter = adapter
        }
    }
}
