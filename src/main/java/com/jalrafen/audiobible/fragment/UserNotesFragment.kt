/*
 * Shows the user's notes as expandable cards, rebuilt from UserContentManager by a sort step
 * followed by a tag-filter step. Every reload goes through collectSelectedTags or applySortOption,
 * whether it comes from resume, a content update or sync, or a sort change. These two methods use
 * the reloading flag so the base sort step runs before the base tag step without the two calling
 * each other endlessly. The sort callbacks replace the adapter's items with a fresh list from the
 * manager, and onTagsChosen then narrows that list. Card taps, edits and removals go from
 * UserNotesAdapter's shared click handler to the listener built in onViewCreated.
 */
package com.jalrafen.audiobible.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.jalrafen.audiobible.activity.MainActivity
import com.jalrafen.audiobible.data.bible.Bible
import com.jalrafen.audiobible.data.bible.Library
import com.jalrafen.audiobible.data.usercontent.Tag
import com.jalrafen.audiobible.data.usercontent.UserContentHelper
import com.jalrafen.audiobible.data.usercontent.UserContentManager
import com.jalrafen.audiobible.data.usercontent.UserNote
import com.jalrafen.audiobible.databinding.CardUserNoteBinding
import com.jalrafen.audiobible.manager.Managers
import com.jalrafen.audiobible.util.findNavigationFragment
import com.jalrafen.audiobible.widget.AnimatedRecyclerViewAdapter
import com.jalrafen.audiobible.widget.Snackbar
import org.dortefen.lcmbible.R

class UserNotesFragment : UserContentCardListFragment(), NavigationItem {
    /**
     * True only while applySortOption runs; it tells collectSelectedTags to do the tag step
     * instead of starting another sort.
     */
    private var reloading = false

    override fun collectSelectedTags() {
        // Outside a reload, sort first; the reload then filters by the selected tags
        if (!reloading) {
            applySortOption()
            return
        }
        // Reached only from inside applySortOption, so the list has already been sorted when the
        // base tag step runs.
        super.collectSelectedTags()
    }

    /**
     * Runs the base sort step, then the tag step through collectSelectedTags while reloading is
     * true, so one call yields a list that is both sorted and filtered. Clearing the flag
     * afterwards lets the next outside call to collectSelectedTags start a fresh sort.
     */
    override fun applySortOption() {
        if (!reloading) {
            reloading = true
        }
        super.applySortOption()
        collectSelectedTags()
        reloading = false
    }

    /**
     * Keeps a note when it carries at least one chosen tag, and keeps the adapter's current order.
     * With tags A and B chosen, a note tagged B and C is kept once because the break stops after
     * the first match, and a note tagged only C is dropped. An empty choice leaves the sorted list
     * unfiltered.
     */
    override fun onTagsChosen(tags: ArrayList<Tag>) {
        val tagSet: List<Tag> = tags
        if (tagSet.isNotEmpty()) {
            val notesAdapter: UserNotesAdapter = adapter as UserNotesAdapter
            val keepThese: MutableList<UserNote> = mutableListOf()
            val manager: UserContentManager = Managers.get(UserContentManager::class.java)

            for (note in notesAdapter.items) {
                val tagsForThisNote: List<Tag> = manager.tagsFor(note)
                for (tag in tagSet) {
                    if (tagsForThisNote.contains(tag)) {
                        keepThese.add(note)
                        break
                    }
                }
            }

            notesAdapter.setItems(keepThese)
        }
    }

    /**
     * Each sort option replaces the adapter's items with a fresh list from the manager, which
     * drops any earlier tag filter until the tag step runs again.
     */
    override fun onSortOptionDefault() {
        val notesAdapter: UserNotesAdapter = adapter as UserNotesAdapter
        notesAdapter.setItems(Managers.get(UserContentManager::class.java).sortedNotes(1))
    }

    override fun onSortOptionOne() {
        val notesAdapter: UserNotesAdapter = adapter as UserNotesAdapter
        notesAdapter.setItems(Managers.get(UserContentManager::class.java).sortedNotes(0))
    }

    /**
     * Starts from the same list as the default option and re-sorts it in place by note text, so
     * the manager's result has to be a mutable list.
     */
    override fun onSortOptionTwo() {
        val notesAdapter: UserNotesAdapter = adapter as UserNotesAdapter
        val notes = Managers.get(UserContentManager::class.java).sortedNotes(1)
        notes.sortWith(compareBy<UserNote> {
            val userNote: UserNote = it
            userNote.text
        })
        notesAdapter.setItems(notes)
    }

    /**
     * Any content change, and any sync whether or not it brought changes, triggers a full
     * sort-and-filter reload.
     */
    private val userContentListener: UserContentHelper.UserContentEventSync = object : UserContentHelper.UserContentEventSync() {
        override fun onContentUpdated() {
            collectSelectedTags()
        }

        override fun onContentSynced(changes: Boolean) {
            collectSelectedTags()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Paired with removeSync in onDestroy, so the manager holds this listener only while the
        // fragment exists.
        Managers.get(UserContentManager::class.java)?.addSync(userContentListener)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setFabMenuVisible(false)
        setEmptyListText(getString(R.string.user_notes_empty_title), getString(R.string.user_notes_empty_message))
        val adapter = UserNotesAdapter(requireContext())
        adapter.clickListener = object : UserNotesAdapter.OnItemClickListener {
            override fun onItemClick(note: UserNote) {
                // Opens MainActivity with the newPosition action and the note's stored position as
                // positionStart.
                startActivity(Intent(requireContext(), MainActivity::class.java).apply {
                    action = "newPosition"
                    putExtra("positionStart", note.position)
                })
            }

            override fun onItemEdit(note: UserNote) {
                UserNoteEditorBottomSheet.show(parentFragmentManager, note.position)
            }

            // The note leaves the list and the store. Undo puts it back at the same index and
            // hands it to the manager again through addNote.
            override fun onItemRemove(note: UserNote, position: Int) {
                val bible = Managers.get(Library::class.java).currentBible
                val manager = Managers.get(UserContentManager::class.java)
                val notesAdapter = this@UserNotesFragment.adapter as UserNotesAdapter
                notesAdapter.removeItemAt(position)
                manager.removeUserNote(note.position, false)
                // The message names the verse by its full display title, after mapping the stored
                // file position to display numbering.
                Snackbar.show(recyclerView, getString(R.string.user_note_removed_message_format, bible.getPositionTitle(bible.mapPosition(note.position, Bible.MapDirection.FILE_TO_DISPLAY), Bible.PositionTitleFormat.FULL)),
                        getString(R.string.undo)) {
                    // Undo reinserts the card at the index it had when it was removed.
                    notesAdapter.insertItem(position, note)
                    manager.addNote(note, null)
                }
            }
        }
        this.adapter = adapter
        recyclerView.addItemDecoration(DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL))
    }

    override fun onResume() {
        super.onResume()
        // Rebuilds the list from the manager each time the fragment returns, so changes made while
        // it was away appear.
        collectSelectedTags()
    }

    override fun onDestroy() {
        super.onDestroy()
        Managers.get(UserContentManager::class.java)?.removeSync(userContentListener)
    }

    override fun setupToolbar() {
        findNavigationFragment(this)?.toolbar?.setTitle(R.string.user_notes_title)
        // The menu provider added here is removed again in clearToolbar; both calls pass this
        // fragment as the provider.
        findNavigationFragment(this)?.toolbar?.addMenuProvider(this)
    }

    override fun clearToolbar() {
        findNavigationFragment(this)?.toolbar?.removeMenuProvider(this)
    }

    class UserNoteCardViewHolder(val binding: CardUserNoteBinding) : RecyclerView.ViewHolder(binding.root)

    class UserNotesAdapter(context: Context) : AnimatedRecyclerViewAdapter<UserNote, RecyclerView.ViewHolder>(context), View.OnClickListener {
        var clickListener: OnItemClickListener? = null

        /** The currently selected position  */
        var selectedPosition = RecyclerView.NO_POSITION

        private val inflater: LayoutInflater = LayoutInflater.from(context)
        /**
         * The Bible is read once when the adapter is created, and every card title uses it for the
         * adapter's lifetime.
         */
        val bible: Bible = Managers.get(Library::class.java).currentBible

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val note = items[position]
            val viewHolder = holder as UserNoteCardViewHolder
            with(viewHolder) {
                // Each clickable view carries the note in its tag, so the shared onClick can
                // recover the note from whichever view was tapped.
                itemView.run {
                    tag = note
                }
                binding.run {
                    titleText.run {
                        text = bible.getPositionTitle(bible.mapPosition(note.position, Bible.MapDirection.FILE_TO_DISPLAY), Bible.PositionTitleFormat.FULL)
                        tag = note
                    }

                    descriptionText.run {
                        text = note.text
                        tag = note
                    }

                    userNoteCardDeleteButton.run {
                        tag = note
                    }

                    userNoteCardEditButton.run {
                        tag = note
                    }

                    // Only the card at selectedPosition shows its expanded content, so recycled
                    // holders get the right state when rebound.
                    expandedContent.visibility = if (position == selectedPosition) View.VISIBLE else View.GONE
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val binding = CardUserNoteBinding.inflate(inflater, parent, false)
            return UserNoteCardViewHolder(binding).apply {
                // The adapter itself listens for clicks on every card and on both buttons; onClick
                // tells them apart by view id.
                itemView.setOnClickListener(this@UserNotesAdapter)
                binding.userNoteCardDeleteButton.setOnClickListener(this@UserNotesAdapter)
                binding.userNoteCardEditButton.setOnClickListener(this@UserNotesAdapter)
                binding.expandedContent.visibility = View.GONE
                binding.expandButton.setOnClickListener {
                    // Toggle this card's expanded content and collapse the previously opened one
                    val adapterPosition = bindingAdapterPosition
                    val lastSelectedPosition = selectedPosition
                    selectedPosition = if (lastSelectedPosition == adapterPosition) RecyclerView.NO_POSITION else adapterPosition
                    binding.expandedContent.visibility = if (selectedPosition == adapterPosition) View.VISIBLE else View.GONE
                    // Example: with card 2 open, tapping card 5 sets selectedPosition to 5, shows
                    // card 5's content directly and rebinds card 2 so it collapses. Tapping card 5
                    // again sets NO_POSITION and hides it, and no other card needs a rebind.
                    if (lastSelectedPosition != RecyclerView.NO_POSITION && lastSelectedPosition != adapterPosition) {
                        notifyItemChanged(lastSelectedPosition)
                    }
                }
            }
        }

        override fun onClick(v: View) {
            val note = v.tag as UserNote
            clickListener?.run {
                // The index comes from an equality search over the current items, so it reflects
                // the list as it is now and not as it was when the card was bound.
                val position = items.indexOf(note)
                when (v.id) {
                    R.id.user_note_card_edit_button -> {
                        onItemEdit(note)
                    }
                    R.id.user_note_card_delete_button -> {
                        onItemRemove(note, position)
                    }
                    else -> {
                        // Any other id, meaning the card's root view, opens the note.
                        onItemClick(note)
                    }
                }
            }
        }

        interface OnItemClickListener {
            /** Called when the user clicks an item in the list */
            fun onItemClick(note: UserNote)

            /** Called when the user wants to edit an item in the list */
            fun onItemEdit(note: UserNote)

            /** Called when the user removes an item in the list */
            fun onItemRemove(note: UserNote, position: Int)
        }
    }
}
