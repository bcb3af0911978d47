/*
 * Keeps a child fragment stack for playlists, in which showPlaylist opens a sections fragment and
 * then a player fragment for a playlist UUID. A request made before the view exists is stored in
 * pendingPlaylistUUID, playlistSection and playlistSectionVerse, and onViewCreated replays it.
 * Back presses go first to a player on top, then pop child fragments. Each hide or show posts an
 * AppLanguageChangedEvent and refreshes the analytics language.
 */
package com.jalrafen.audiobible.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.jalrafen.audiobible.data.usercontent.UserContentManager
import com.jalrafen.audiobible.data.usercontent.UserContentStatusNotifier
import com.jalrafen.audiobible.databinding.FragmentPlaylistsBinding
import com.jalrafen.audiobible.util.AnalyticsTracker
import org.dortefen.lcmbible.R
import unnamed.AppLanguageChangedEvent

class PlaylistsFragment : NavigationFragment(), TabFragment {

    var playlistSection = 0
    var playlistSectionVerse = 0
    var pendingPlaylistUUID: String? = null
    /**
     * True only between onViewCreated and onDestroyView; showPlaylist uses it to choose between
     * navigating now and storing the request.
     */
    var viewCreated = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return FragmentPlaylistsBinding.inflate(inflater, container, false).root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewCreated = true
        // Replays the last request made while the view was absent; showPlaylist then clears
        // pendingPlaylistUUID.
        pendingPlaylistUUID?.let { playlistUUID ->
            showPlaylist(playlistSection, playlistSectionVerse, playlistUUID)
        }
    }

    // Lets the player on top handle back first, then steps back through the child fragments
    override fun onBackPressed(): Boolean {
        // The last fragment in the child list is treated as the one on top.
        var topFragment: Fragment? = childFragmentManager.fragments.lastOrNull()
        var result: Boolean = false
        if (topFragment is PlayerFragment) {
            result = topFragment.onBackPressed()
            if (result) {
                return result
            }
        }
        // With two or more children one entry is popped; with a single child this returns the
        // player's false result, or false, so the host handles back.
        if (childFragmentManager.fragments.size > 1) {
            childFragmentManager.popBackStack()
            return true
        }
        return result
    }

    fun showPlaylist(playlistSection: Int, playlistSectionVerse: Int, playlistUUID: String) {
        if (viewCreated) {
            // The top entry is popped first so a new playlist replaces the one shown; sections are
            // navigated to before the player, so the player ends up on top.
            childFragmentManager.popBackStackImmediate()
            val sectionsFragment: Fragment = PlaylistsSectionsFragment().apply {
                arguments = bundleOf("playlistUUID" to playlistUUID)
            }
            navigateTo(sectionsFragment)
            val playerFragment: Fragment = PlayerFragment().apply {
                arguments = bundleOf(
                    "playlistUUID" to playlistUUID,
                    "playlistSection" to playlistSection,
                    "playlistSectionVerse" to playlistSectionVerse
                )
            }
            navigateTo(playerFragment)
            pendingPlaylistUUID = null
        } else {
            // Only the latest request is kept, and an earlier pending one is overwritten.
            pendingPlaylistUUID = playlistUUID
            this.playlistSection = playlistSection
            this.playlistSectionVerse = playlistSectionVerse
        }
    }

    override fun onDestroyView() {
        // Cleared before super so that a showPlaylist call during teardown is stored instead of
        // touching the child fragment manager.
        viewCreated = false
        super.onDestroyView()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        // Runs on both hiding and showing.
        super.onHiddenChanged(hidden)
        (UserContentManager.getInstance().getStatusNotifier() as UserContentStatusNotifier)
            .notifyEvent(AppLanguageChangedEvent(6.toByte()))
        AnalyticsTracker.getInstance().updateLanguage()
    }
}
