/*
 * Shows the user's tags as expandable cards, each with counts of the playlists, bookmarks,
 * highlights and user notes carrying that tag, and buttons to open those lists, rename the tag or
 * delete it. The fragment builds the adapter in onViewCreated and refills it from
 * UserContentManager on every resume. A sync is registered in onCreate and removed in onDestroy,
 * so content changes redraw the counts. Six card buttons share the adapter as their click
 * listener: binding writes the row position into each button's tag, and onClick reads it back to
 * find the Tag and branches on the view id. onClick does nothing until clickListener is set,
 * because it supplies the fragment used to start activities and show dialogs.
 */
package com.jalrafen.audiobible.fragment

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.jalrafen.audiobible.activity.BookmarksActivity
import com.jalrafen.audiobible.activity.HighlightsActivity
import com.jalrafen.audiobible.activity.PlaylistsActivity
import com.jalrafen.audiobible.activity.UserNotesActivity
import com.jalrafen.audiobible.data.usercontent.Tag
import com.jalrafen.audiobible.data.usercontent.UserContentHelper
import com.jalrafen.audiobible.data.usercontent.UserContentManager
import com.jalrafen.audiobible.databinding.CardTagBinding
import com.jalrafen.audiobible.databinding.DialogEditTextBinding
import com.jalrafen.audiobible.manager.Managers
import com.jalrafen.audiobible.util.findNavigationFragment
import com.jalrafen.audiobible.widget.AnimatedRecyclerViewAdapter
import com.jalrafen.audiobible.widget.Snackbar
import org.dortefen.lcmbible.R
import unnamed.RenameTagListener

class TagsFragment : UserContentCardListFragment(), NavigationItem {
    override fun onResume() {
        super.onResume()

        (adapter as? TagsAdapter)?.setItems(UserContentManager.getInstance().tags)
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)

        setEmptyListText(getString(R.string.tags_empty_title), getString(R.string.tags_empty_message))

        val tagsAdapter = TagsAdapter(requireContext())
        // Clicks on card buttons are ignored until this is assigned, since onClick only runs
        // inside clickListener?.let.
        tagsAdapter.clickListener = TagItemClickListener(this)
        adapter = tagsAdapter

        recyclerView.addItemDecoration(DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL))
    }

    override fun setupToolbar() {
        findNavigationFragment(this)?.toolbar?.setTitle(R.string.tags_title)
    }

    override fun clearToolbar() {
    }

    /**
     * Sync for changes made to the [UserContentManager] that should trigger an update
     * to the item representations.
     */
    private val userContentSync: UserContentHelper.UserContentEventSync = object : UserContentHelper.UserContentEventSync() {
        // A full refresh rebinds every visible card, recomputing its four counts from
        // UserContentManager.
        override fun onUserContentChanged() {
            adapter.notifyDataSetChanged() // Updates bookmarks, highlights, and user notes counts
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered once per fragment instance and paired with removeSync in onDestroy; if no
        // UserContentManager is registered, neither call has any effect.
        Managers.get(UserContentManager::class.java)?.addSync(userContentSync)
    }

    override fun onDestroy() {
        super.onDestroy()
        Managers.get(UserContentManager::class.java)?.removeSync(userContentSync)
    }

    class TagsAdapter(context: Context) :
        AnimatedRecyclerViewAdapter<Tag, TagViewHolder>(context), View.OnClickListener {
        /**
         * Empty marker type, implemented by TagItemClickListener.
         */
        interface OnItemClickListener
        private val inflater: LayoutInflater = LayoutInflater.from(context)
        /**
         * Throws when the adapter is built if no UserContentManager is registered with Managers.
         */
        private val userContentManager: UserContentManager = Managers.get(UserContentManager::class.java)!!
        var clickListener: TagItemClickListener? = null
        /**
         * Position of the one card whose expanded content is shown; NO_POSITION means every card
         * is collapsed.
         */
        var selectedPosition: Int = RecyclerView.NO_POSITION

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TagViewHolder {
            val viewHolder = TagViewHolder(CardTagBinding.inflate(inflater, parent))
            val binding = viewHolder.binding
            // The six action buttons share this adapter's onClick, while the expand button gets
            // its own listener bound to this holder.
            binding.tagCardPlaylistsButton.setOnClickListener(this)
            binding.tagCardBookmarksButton.setOnClickListener(this)
            binding.tagCardHighlightsButton.setOnClickListener(this)
            binding.tagCardUserNotesButton.setOnClickListener(this)
            binding.tagCardRenameButton.setOnClickListener(this)
            binding.tagCardDeleteButton.setOnClickListener(this)
            binding.expandButton.setOnClickListener(TagCardClickListener(binding, this, viewHolder))
            return viewHolder
        }

        override fun onBindViewHolder(holder: TagViewHolder, position: Int) {
            val tag = items[position]
            holder.binding.let {
                it.titleText.setText(tag.name)
                it.playlistsCountText.setText(userContentManager.getPlaylists(tag).size.toString())
                it.bookmarksCountText.setText(userContentManager.getBookmarks(tag).size.toString())
                it.highlightsCountText.setText(userContentManager.getHighlights(tag).size.toString())
                it.userNotesCountText.setText(userContentManager.getUserNotes(tag).size.toString())
                // Set on every bind so a recycled holder does not keep the expanded state of the
                // row it showed before.
                it.expandedContent.visibility = if (selectedPosition == position) View.VISIBLE else View.GONE
            }

            // Positions are rewritten on each bind, so a recycled view's tag always names the row
            // it currently shows; onClick depends on this.
            holder.itemView.tag = position
            holder.binding.tagCardPlaylistsButton.tag = position
            holder.binding.tagCardBookmarksButton.tag = position
            holder.binding.tagCardHighlightsButton.tag = position
            holder.binding.tagCardUserNotesButton.tag = position
            holder.binding.tagCardRenameButton.tag = position
            holder.binding.tagCardDeleteButton.tag = position
        }

        override fun onClick(view: View) {
            clickListener?.let {
                // Assumes the tag was set in onBindViewHolder; the bounds check drops stale
                // positions, e.g. a tag of 2 after the list shrank to 2 items.
                val index = view.tag as Int
                if (index < 0 || index >= items.size) return
                val tag = items[index]
                val id = view.id
                // Looked up before removal so the undo action can put the tag back where it was;
                // it equals index unless the same tag appears twice.
                val position = items.indexOf(tag)

                val fragment = it.fragment
                if (id == R.id.tag_card_playlists_button) {
                    val intent = Intent(fragment.requireContext(), PlaylistsActivity::class.java)
                    // Each list screen receives the tag's name under the "tag" extra.
                    intent.putExtra("tag", tag.name)
                    fragment.startActivity(intent)
                } else if (id == R.id.tag_card_bookmarks_button) {
                    val intent = Intent(fragment.requireContext(), BookmarksActivity::class.java)
                    intent.putExtra("tag", tag.name)
                    fragment.startActivity(intent)
                } else if (id == R.id.tag_card_highlights_button) {
                    val intent = Intent(fragment.requireContext(), HighlightsActivity::class.java)
                    intent.putExtra("tag", tag.name)
                    fragment.startActivity(intent)
                } else if (id == R.id.tag_card_user_notes_button) {
                    val intent = Intent(fragment.requireContext(), UserNotesActivity::class.java)
                    intent.putExtra("tag", tag.name)
                    fragment.startActivity(intent)
                } else if (id == R.id.tag_card_delete_button) {
                    val adapter = fragment.adapter as TagsAdapter
                    // The row disappears at once, the Snackbar offers undo with the tag and its
                    // old position, and the tag is then deleted from UserContentManager.
                    adapter.removeItem(tag)
                    Snackbar.b(
                        fragment.recyclerView,
                        fragment.getString(R.string.tag_removed_message),
                        fragment.getString(R.string.undo),
                        UndoDeleteAction(adapter, tag, position)
                    )
                    UserContentManager.getInstance().deleteTag(tag)
                } else if (id == R.id.tag_card_rename_button) {
                    val binding = DialogEditTextBinding.inflate(fragment.layoutInflater)
                    val editText = binding.editText
                    editText.setText(tag.name)
                    // Both buttons start with null listeners; show() must come first because
                    // getButton below only returns a button once the dialog is shown.
                    val dialog = AlertDialog.Builder(fragment.requireContext())
                        .setTitle(fragment.getString(R.string.create_tag_prompt))
                        .setView(binding.root)
                        .setPositiveButton(fragment.getString(R.string.save), null)
                        .setNegativeButton(fragment.getString(R.string.cancel), null)
                        .show()
                    if (dialog.window != null) {
                        // Clearing these flags lets the dialog's EditText take focus and input,
                        // and the keyboard is opened as soon as the dialog appears.
                        dialog.window!!.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
                        dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
                    }
                    // Replacing the Save button's listener after show() stops the dialog from
                    // closing on its own; RenameTagListener receives the dialog to close it.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                        .setOnClickListener(RenameTagListener(editText, tag, dialog, fragment))
                }
            }
        }
    }

    class TagViewHolder(val binding: CardTagBinding) : RecyclerView.ViewHolder(binding.root) {
        init {
            // Every new holder starts collapsed until a bind decides otherwise.
            binding.expandedContent.visibility = View.GONE
        }
    }
}
