package unnamed

import android.view.View
import com.jalrafen.audiobible.fragment.RemotePlaylistsFragment

/**
 * Layout changes of RemotePlaylistsFragment's view (selector 3, developer "ucui"): the grid's
 * spacing is measured again for the new size.
 */
class RemotePlaylistsLayoutListener(val fragment: RemotePlaylistsFragment, val selector: Byte) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        v: View?, left: Int, top: Int, right: Int, bottom: Int,
        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
    ) {
        if (right - left != oldRight - oldLeft) {
            fragment.binding?.playlistRecycler?.invalidateItemDecorations()
        }
    }
}
