/*
 * Lists the playlists stored on the device in a RecyclerView and routes the user's actions from
 * it. The floating button opens PlaylistEditorActivity. A row tap pushes a
 * PlaylistsSectionsFragment, carrying the playlist's uuid, onto the nearest navigation fragment.
 * The list is rebuilt from UserContentManager each time the fragment resumes, and a null result
 * shows as an empty list.
 */
package com.jalrafen.audiobible.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import com.jalrafen.audiobible.activity.PlaylistEditorActivity
import com.jalrafen.audiobible.data.usercontent.Playlist
import com.jalrafen.audiobible.data.usercontent.UserContentManager
import com.jalrafen.audiobible.databinding.ListItemBinding
import com.jalrafen.audiobible.util.findNavigationFragment
import com.jalrafen.audiobible.widget.FloatingActionButton
import org.dortefen.lcmbible.R

/**
 * Second tab of PlaylistsRootFragment: the playlists kept on this device, in the user's order.
 * A tap opens the playlist's sections in the enclosing navigation stack.
 */
class OnDevicePlaylistsFragment : CardListFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (binding?.fab as? FloatingActionButton)?.run {
            setIcon(R.drawable.ic_add)
            contentDescription = getString(R.string.playlist_new)
            // Started without a playlistUUID, the editor makes a new playlist.
            setOnClickListener { startActivity(Intent(requireContext(), PlaylistEditorActivity::class.java)) }
        }
        // Sets the title and message shown while the adapter has no rows.
        setEmptyListText(getString(R.string.my_playlists), getString(R.string.playlists_empty_message))
    }

    override fun onResume() {
        super.onResume()
        // Reloaded on every resume so playlists imported or edited elsewhere show up.
        setAdapter(PlaylistAdapter(UserContentManager.getInstance().getOrderedPlaylists() ?: ArrayList()))
    }

    /**
     * If findNavigationFragment finds no enclosing navigation fragment, the tap does nothing.
     */
    fun openPlaylist(playlist: Playlist) {
        val sectionsFragment = PlaylistsSectionsFragment().apply {
            arguments = bundleOf("playlistUUID" to playlist.uuid)
        }
        findNavigationFragment()?.navigateTo(sectionsFragment)
    }

    class PlaylistViewHolder(val binding: ListItemBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * Inner class, so its rows can call the fragment's openPlaylist.
     */
    inner class PlaylistAdapter(private val playlists: List<Playlist>) : RecyclerView.Adapter<PlaylistViewHolder>() {
        override fun getItemCount(): Int = playlists.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlaylistViewHolder =
            PlaylistViewHolder(ListItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun onBindViewHolder(holder: PlaylistViewHolder, position: Int) {
            val playlist = playlists[position]
            holder.binding.textView.text = playlist.name
            // The listener captures the Playlist object, not the position, so a tap opens the
            // playlist that was bound to that row.
            holder.itemView.setOnClickListener { openPlaylist(playlist) }
        }
    }
}
