/*
 * Base list fragment for user content that adds tag filtering and sorting through menu dialogs and
 * leaves the list work to subclasses. onViewCreated reads an optional fixed tag from the arguments
 * and the stored sort option from UserSettings. The filter dialog reads and writes the shared tag
 * arrays and, on done, passes the chosen tags to onTagsChosen; the sort dialog and setAdapter both
 * route through applySortOption to one of three overridable hooks.
 */
package com.jalrafen.audiobible.fragment

import android.app.AlertDialog
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import androidx.core.view.MenuProvider
import androidx.recyclerview.widget.RecyclerView
import com.jalrafen.audiobible.data.settings.UserSettings
import com.jalrafen.audiobible.data.usercontent.Tag
import com.jalrafen.audiobible.data.usercontent.UserContentManager
import com.jalrafen.audiobible.manager.Managers
import org.dortefen.lcmbible.R

abstract class UserContentCardListFragment : CardListFragment(), MenuProvider {

  /**
   * Tag fixed by the arguments; when set, the filter action is removed and it is the only tag ever
   * passed to onTagsChosen.
   */
  var filterTag: Tag? = null
  var sortOption: Int = 0
  /**
   * tags, tagNames and tagChecked are parallel arrays, same size and index order, built together
   * on the first filter tap.
   */
  var tags: Array<Tag>? = null
  var tagNames: Array<String>? = null
  var tagChecked: BooleanArray? = null

  // Lifecycle Methods -----------------------------------------------------------------------------

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    arguments?.let {
      val tagText = it.getString(TAG_KEY)
      if (!TextUtils.isEmpty(tagText)) {
        filterTag = Managers.get(UserContentManager::class.java).getTag(tagText!!)
      }
    }

    // Falls back to option 0 when no value is stored.
    sortOption = UserSettings.getInt(SORT_OPTION_KEY, DEFAULT_SORT_OPTION)
  }

  // MenuProvider Methods --------------------------------------------------------------------------

  override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
    menuInflater.inflate(R.menu.list_actions, menu)

    if (filterTag != null) {
      menu.removeItem(R.id.action_filter)
    }
  }

  override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
    return when (menuItem.itemId) {
      R.id.action_filter -> {
        // The arrays are built once and reused, so checks survive reopening the dialog, and tags
        // created after the first tap are not offered.
        if (tags == null || tagNames == null || tagChecked == null) {
          val liveTags = Managers.get(UserContentManager::class.java).getTags()
          tags = Array(liveTags.size) { liveTags[it] }
          tagNames = Array(liveTags.size) { liveTags[it].name }
          tagChecked = BooleanArray(liveTags.size) { false }
        }

        AlertDialog.Builder(requireContext())
          .setTitle(getString(R.string.tag_prompt_title))
          .setMultiChoiceItems(tagNames, tagChecked) { _, which, isChecked ->
            tagChecked!![which] = isChecked
          }
          .setPositiveButton(getString(R.string.done)) { dialog, _ -> collectSelectedTags() }
          .setNegativeButton(getString(R.string.cancel), null)
          .show()

        true
      }
      R.id.action_sort -> {
        AlertDialog.Builder(requireContext())
          .setTitle(R.string.sort)
          .setSingleChoiceItems(
            resources.getStringArray(R.array.sort_options),
            sortOption
          ) { _, which ->
            sortOption = which

            // The choice is applied at once on tap; the dialog has no confirm button.
            applySortOption()
          }
          .setNegativeButton(getString(R.string.cancel), null).show()

        true
      }
      else -> false
    }
  }

  // CardListFragment Methods ----------------------------------------------------------------------

  /**
   * Apply our sort option after setting the adapter.
   */
  override fun setAdapter(adapter: RecyclerView.Adapter<*>?) {
    super.setAdapter(adapter)

    // Sorting runs after the adapter is set so the new data is put in the current order.
    applySortOption()
  }

  // House Methods ---------------------------------------------------------------------------------

  open fun applySortOption() {
    // Values outside 0 to 2 match no branch and nothing happens.
    when (sortOption) {
      0 -> onSortOptionDefault()
      1 -> onSortOptionOne()
      2 -> onSortOptionTwo()
    }
  }

  /**
   * For example, tagChecked of [true, false, true] passes tags[0] and tags[2]; with filterTag set,
   * the list holds only filterTag whatever is checked.
   */
  open fun collectSelectedTags() {
    val selectedTags = ArrayList<Tag>().apply {
      if (filterTag != null) {
        add(filterTag!!)
      } else if (tagChecked != null && tags != null) {
        for (i in tagChecked!!.indices) {
          if (tagChecked!![i]) {
            add(tags!![i])
          }
        }
      }
    }

    onTagsChosen(selectedTags)
  }

  open fun onTagsChosen(tags: ArrayList<Tag>) {

  }

  open fun onSortOptionDefault() {

  }

  open fun onSortOptionOne() {

  }

  open fun onSortOptionTwo() {

  }

  // Static ----------------------------------------------------------------------------------------

  companion object {
    const val DEFAULT_SORT_OPTION = 0
    const val SORT_OPTION_KEY = "sortOption"
    const val TAG_KEY = "tag"
  }
}
