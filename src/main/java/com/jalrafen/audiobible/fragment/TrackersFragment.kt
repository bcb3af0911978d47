/*
 * Fragment showing the tracker list in Compose, with toolbar actions to toggle edit mode and add a
 * tracker. The edit flag is a Compose MutableState given to TrackerListScreen, so flipping it in
 * onMenuItemSelected redraws the list, and invalidating the menu reruns onPrepareMenu to swap the
 * edit and done items. The menu goes on the enclosing navigation fragment's toolbar through
 * setupToolbar and clearToolbar, or on the activity when no such fragment is found.
 */
package com.jalrafen.audiobible.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ComposeView
import androidx.core.view.MenuHost
import androidx.core.view.MenuProvider
import androidx.fragment.app.Fragment
import com.jalrafen.audiobible.util.findNavigationFragment
import org.dortefen.lcmbible.R

class TrackersFragment : Fragment(), NavigationItem, MenuProvider {

  val isEditMode: Boolean
    get() = editMode.value

  /**
   * Shared with TrackerListScreen; writing value triggers recomposition of the list.
   */
  val editMode: MutableState<Boolean> = mutableStateOf(false)

  // Lifecycle Methods -----------------------------------------------------------------------------

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    if (findNavigationFragment() == null) {
      // Tied to viewLifecycleOwner so the activity drops this provider when the view is destroyed.
      requireActivity().addMenuProvider(this, viewLifecycleOwner)
    }
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    return ComposeView(requireContext()).apply {
      setContent {
        TrackerListScreen(
          editMode
        )
      }
    }
  }

  // MenuProvider Methods --------------------------------------------------------------------------

  override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
    menuInflater.inflate(R.menu.tracker_list_actions, menu)

    // Called directly so the first inflation already shows only one of edit and done.
    onPrepareMenu(menu)
  }

  override fun onPrepareMenu(menu: Menu) {
    menu.findItem(R.id.action_tracker_edit)?.isVisible = !isEditMode
    menu.findItem(R.id.action_tracker_done)?.isVisible = isEditMode
  }

  override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
    return when (menuItem.itemId) {
      R.id.action_tracker_edit,
      R.id.action_tracker_done -> {
        editMode.value = !isEditMode // Toggle edit mode

        // The menu is invalidated on whichever host holds it, matching where onViewCreated or
        // setupToolbar added this provider.
        val menuHost: MenuHost = findNavigationFragment()?.toolbar ?: requireActivity()
        menuHost.invalidateMenu()

        true
      }
      R.id.action_tracker_add -> {
        TrackerAddOrEditBottomSheet().show(childFragmentManager, "TrackerAddOrEditBottomSheet")
        true
      }
      else -> false
    }
  }

  // House Methods ---------------------------------------------------------------------------------

  override fun setupToolbar() {
    findNavigationFragment()?.apply {
      toolbar?.setTitle(R.string.trackers_list_title)
      toolbar?.addMenuProvider(this@TrackersFragment)
    }
  }

  override fun clearToolbar() {
    findNavigationFragment()?.toolbar?.removeMenuProvider(this)
  }


}
