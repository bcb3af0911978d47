/*
 * Shows remote playlists as a grid, with banner images placed ahead of playlist thumbnails. The
 * fragment builds its view binding by hand, attaches a layout listener, starts a background loader
 * thread once and registers for library events, which can also start the loader under the same
 * loadStarted guard. GridAdapter presents banners first and then playlists, GridSpanLookup gives
 * banners two spans and playlists one, and GridItemViewHolder carries whichever binding the view
 * type needs. parsePlaylist turns one JSON object into a RemotePlaylist.
 */
package com.jalrafen.audiobible.fragment

import android.graphics.Rect
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBindings
import com.jalrafen.audiobible.data.bible.Library
import com.jalrafen.audiobible.data.playlist.RemotePlaylist
import com.jalrafen.audiobible.data.playlist.RemotePlaylistBanner
import com.jalrafen.audiobible.data.settings.AppThemeManager
import com.jalrafen.audiobible.databinding.FragmentRemotePlaylistsBinding
import com.jalrafen.audiobible.databinding.RemotePlaylistHeaderBinding
import com.jalrafen.audiobible.databinding.RemotePlaylistItemBinding
import com.jalrafen.audiobible.util.LanguageUtils
import com.jalrafen.audiobible.widget.FSImageView
import org.json.JSONObject
import org.dortefen.lcmbible.R
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import unnamed.RemotePlaylistLoader
import unnamed.RemotePlaylistsLayoutListener
import kotlin.concurrent.thread

@Suppress("PrivatePropertyName")
class RemotePlaylistsFragment : Fragment() {

    val logger: Logger = LoggerFactory.getLogger(this::class.java)

    var binding: FragmentRemotePlaylistsBinding? = null

    /**
     * Both lists start as null and nothing in this file assigns them, so any code that reads them
     * must handle null.
     */
    var playlists: ArrayList<RemotePlaylist>? = null
    var headerBanners: ArrayList<RemotePlaylistBanner>? = null

    var loadStarted: Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_remote_playlists, container, false)
        // Builds the binding by hand. If the layout lacks recycler_view, this throws with the
        // missing resource name instead of failing later, and the root must be a ConstraintLayout
        // or the cast below throws.
        val recyclerView = ViewBindings.findChildViewById<RecyclerView>(view, R.id.recycler_view)
            ?: throw NullPointerException(
                "Missing required view with ID: " + view.resources.getResourceName(R.id.recycler_view)
            )
        val root = view as ConstraintLayout
        binding = FragmentRemotePlaylistsBinding(root, recyclerView)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.addOnLayoutChangeListener(RemotePlaylistsLayoutListener(this, 3.toByte()))

        // The flag is never cleared in this file. When the view is created again, for example on
        // return from the back stack, this path does not start a second loader.
        if (!loadStarted) {
            loadStarted = true
            thread(block = RemotePlaylistLoader(this, 16.toByte()))
        }
        // onDestroyView undoes this registration; without the removal, the library would keep
        // calling a fragment whose view is gone.
        Library.getInstance().addSync(_libraryEventSync)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        Library.getInstance().removeSync(_libraryEventSync)
        binding = null
    }

    /**
     * Created along with the fragment, so the same object is passed to addSync and to removeSync.
     * When the library's bible list changes, it starts the loader only if none has been started
     * yet.
     */
    private val _libraryEventSync = object : Library.LibraryEventSync() {
        override fun onBibleListChanged() {
            if (!loadStarted) {
                loadStarted = true
                thread(block = RemotePlaylistLoader(this@RemotePlaylistsFragment, 16.toByte()))
            }
        }
    }

    /**
     * Presents the banner list followed by the playlist list as one sequence. Positions below
     * banners.size are banners (view type 0) and the rest are playlists (view type 1). With 2
     * banners and 5 playlists, getItemCount is 7 and position 3 maps to playlist index 1.
     */
    class GridAdapter(val activity: FragmentActivity, private val banners: ArrayList<RemotePlaylistBanner>, private val playlists: ArrayList<RemotePlaylist>) : RecyclerView.Adapter<GridItemViewHolder>() {

        var clickListener: OnClickListener? = null

        interface OnClickListener
        override fun getItemCount(): Int {
            return banners.size + playlists.size
        }

        override fun getItemViewType(position: Int): Int {
            return if (position < banners.size) 0 else 1
        }

        /**
         * Inflates the playlist layout for type 1 and the header layout for any other type. Both
         * layouts must contain remote_playlist_item_image_view, or this throws.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GridItemViewHolder {
            val layoutInflater = LayoutInflater.from(activity)
            return if (viewType == 1) {
                val view = layoutInflater.inflate(R.layout.remote_playlist_item, parent, false)
                val imageView = ViewBindings.findChildViewById<FSImageView>(view, R.id.remote_playlist_item_image_view)
                    ?: throw NullPointerException(
                        "Missing required view with ID: " + view.resources.getResourceName(R.id.remote_playlist_item_image_view)
                    )
                GridItemViewHolder(
                    RemotePlaylistItemBinding(view as ConstraintLayout, imageView)
                )
            } else {
                val view = layoutInflater.inflate(R.layout.remote_playlist_header, parent, false)
                val imageView = ViewBindings.findChildViewById<FSImageView>(view, R.id.remote_playlist_item_image_view)
                    ?: throw NullPointerException(
                        "Missing required view with ID: " + view.resources.getResourceName(R.id.remote_playlist_item_image_view)
                    )
                GridItemViewHolder(
                    RemotePlaylistHeaderBinding(view as ConstraintLayout, imageView)
                )
            }

        }

        /**
         * Holders are recycled, so each bind resets the alignment, the image and the click
         * listener instead of relying on what an earlier item left behind.
         */
        override fun onBindViewHolder(holder: GridItemViewHolder, position: Int) {
            val viewType = getItemViewType(position)
            var nightMode = false
            var imageView: FSImageView? = null
            if (viewType == 1) {
                val index = position - banners.size
                val playlist = playlists[index]
                imageView = holder.itemBinding?.imageView

                // alternate left and right
                if (index % 2 == 0) {
                    if (TextUtils.getLayoutDirectionFromLocale(LanguageUtils.getCurrentLocale(activity)) == View.LAYOUT_DIRECTION_RTL) {
                        alignImageRight(holder)
                    } else {
                        alignImageLeft(holder)
                    }
                } else {
                    if (TextUtils.getLayoutDirectionFromLocale(LanguageUtils.getCurrentLocale(activity)) == View.LAYOUT_DIRECTION_RTL) {
                        alignImageLeft(holder)
                    } else {
                        alignImageRight(holder)
                    }
                }

                // The dark thumbnail is used only in night mode and only when it is non-empty;
                // otherwise the regular thumbnail is shown.
                nightMode = AppThemeManager.isNightMode() &&
                        !(playlist.thumbnailDark.isNullOrEmpty())
                if (nightMode) {
                    imageView?.setImageURL(playlist.thumbnailDark)
                } else {
                    imageView?.setImageURL(playlist.thumbnail)
                }
                holder.itemView.setOnClickListener(RemotePlaylistsSeriesClickListener(this, playlist, 5.toByte()))
            } else {
                val banner = banners[position]
                imageView = holder.headerBinding?.imageView
                nightMode = AppThemeManager.isNightMode() &&
                        !(banner.title.isNullOrEmpty())
                if (nightMode) {
                    imageView?.setImageURL(banner.title)
                } else {
                    imageView?.setImageURL(banner.imageUrl)
                }
                // A banner is clickable only when it has a playlist or a non-empty subtitle.
                // Otherwise the listener is cleared, so a recycled image view does not keep the
                // listener of an earlier banner.
                if (banner.playlist != null || !banner.subtitle.isNullOrEmpty()) {
                    imageView?.setOnClickListener (
                        RemotePlaylistsSeriesClickListener(this, banner, 6.toByte())
                    )
                } else {
                    imageView?.setOnClickListener(null)
                }
            }

        }

        companion object {
            fun alignImageLeft(holder: GridItemViewHolder) {
                // Roots that are not a ConstraintLayout are left unchanged. In ConstraintSet, side
                // 1 is LEFT, side 2 is RIGHT and 0 is the parent. This call pins the image's left
                // edge to the parent's left edge and removes its right constraint; alignImageRight
                // does the mirror image.
                val constraints = (holder.itemView as? ConstraintLayout)
                if (constraints != null) {
                    val cl = ConstraintSet()
                    cl.clone(constraints)
                    cl.connect(R.id.remote_playlist_item_image_view, 1, 0, 1)
                    cl.clear(R.id.remote_playlist_item_image_view, 2)
                    cl.applyTo(constraints)
                }
            }

            fun alignImageRight(holder: GridItemViewHolder) {
                val constraints = (holder.itemView as? ConstraintLayout)
                if (constraints != null) {
                    val cl = ConstraintSet()
                    cl.clone(constraints)
                    cl.connect(R.id.remote_playlist_item_image_view, 2, 0, 2)
                    cl.clear(R.id.remote_playlist_item_image_view, 1)
                    cl.applyTo(constraints)
                }
            }
        }
    }

    class GridItemDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {

            // Only a grid layout manager gets spacing, and only above each item; any other layout
            // manager leaves every offset at zero.
            when (parent.layoutManager) {
                is GridLayoutManager -> {
                    outRect.top = spacing
                }
            }
        }
    }

    class GridSpanLookup(val adapter: GridAdapter) : GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(position: Int): Int {
            // With a span count of two, a banner fills a whole row while playlists sit in pairs.
            val isBannerPosition = adapter.getItemViewType(position) == 0
            return if (isBannerPosition) 2 else 1
        }
    }

    /**
     * Exactly one of itemBinding and headerBinding is non-null, depending on which constructor
     * built the holder. onBindViewHolder reads the one that matches the view type.
     */
    class GridItemViewHolder : RecyclerView.ViewHolder {

        constructor (binding: RemotePlaylistItemBinding) : super(binding.root) {
            this.itemBinding = binding
            this.headerBinding = null
        }

        constructor (binding: RemotePlaylistHeaderBinding) : super(binding.root) {
            this.itemBinding = null
            this.headerBinding = binding
        }

        val itemBinding: RemotePlaylistItemBinding?
        val headerBinding: RemotePlaylistHeaderBinding?
    }

    companion object {
        /**
         * Missing keys do not throw: optInt yields 0 and optString yields an empty string. A
         * playlist without a dark thumbnail therefore arrives as empty text, which the adapter
         * treats as absent.
         */
        fun parsePlaylist(item: JSONObject): RemotePlaylist {
            return RemotePlaylist(
                item.optInt("sections"),
                item.optString("title"),
                item.optString("description"),
                item.optString("thumbnail"),
                item.optString("thumbnailDark"),
                item.optString("image"),
                item.optString("file")
            )
        }
    }
}
