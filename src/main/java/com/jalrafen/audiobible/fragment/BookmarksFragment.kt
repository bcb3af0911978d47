/*
 * Shows the user's bookmarks as cards in a list, with tag filtering, three sort choices, deletion
 * with undo, an editor sheet, and a jump to the bookmark's position in the main activity. The
 * fragment attaches its adapter only once a current Bible exists. Each sort callback replaces the
 * adapter's items with a fresh list from the manager. A user-content listener, added in onCreate
 * and removed in onDestroy, reruns sorting and tag collection when a sync starts or finishes, and
 * onResume does the same. Card clicks go to the adapter, which reaches back to the fragment
 * through OnItemClickListener.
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
import com.jalrafen.audiobible.data.usercontent.Bookmark
import com.jalrafen.audiobible.data.usercontent.Tag
import com.jalrafen.audiobible.data.usercontent.UserContentHelper
import com.jalrafen.audiobible.data.usercontent.UserContentManager
import com.jalrafen.audiobible.databinding.CardBookmarkBinding
import com.jalrafen.audiobible.manager.Managers
import com.jalrafen.audiobible.util.findNavigationFragment
import com.jalrafen.audiobible.widget.AnimatedRecyclerViewAdapter
import com.jalrafen.audiobible.widget.Snackbar

import org.dortefen.lcmbible.R

class BookmarksFragment : UserContentCardListFragment(), NavigationItem {
    /**
     * Keeps a bookmark if it carries at least one chosen tag, and the break stops at the first
     * match so each bookmark is added once. The filter runs over the items the adapter holds now.
     * An empty choice leaves the list untouched.
     */
    override fun onTagsChosen(tags: ArrayList<Tag>) {
        if (tags.isNotEmpty()) {
            val adapter = getAdapter() as BookmarksAdapter
            val takenBookmarks = ArrayList<Bookmark>()

            val manager = Managers.get(UserContentManager::class.java)
            val allBookmarks = adapter.items

            for (bookmark in allBookmarks) {
                val itemTags = manager.getTags(bookmark)
                for (takenTag in tags) {
                    if (itemTags.contains(takenTag)) {
                        takenBookmarks.add(bookmark)
                        break
                    }
                }
            }

            adapter.setItems(takenBookmarks)
        }
    }

    /**
     * Each sort option reloads from the manager and calls setItems, which drops any tag filter
     * shown before.
     */
    override fun onSortOptionDefault() {
        val adapter = getAdapter() as BookmarksAdapter
        adapter.setItems(Managers.get(UserContentManager::class.java).getBookmarks(1))
    }

    override fun onSortOptionOne() {
        val adapter = getAdapter() as BookmarksAdapter
        adapter.setItems(Managers.get(UserContentManager::class.java).getBookmarks(0))
    }

    override fun onSortOptionTwo() {
        val adapter = getAdapter() as BookmarksAdapter
        val items = Managers.get(UserContentManager::class.java).getBookmarks(1)
        // Sorts the fetched list in place by position. A null list skips the sort and goes to
        // setItems as null.
        items?.sortBy { b -> b.position }
        adapter.setItems(items)
    }

    class BookmarkCardViewHolder(val binding: CardBookmarkBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * Puts back a bookmark removed from a card: the bookmark is reinserted at the index it had
     * before removal and added to the manager again.
     */
    class UndoDeleteListener (
        private val adapter: BookmarksAdapter,
        private val bookmark: Bookmark,
        private val index: Int,
        private val manager: UserContentManager
    ) : View.OnClickListener {

        override fun onClick(v: View?) {
            // A null view does nothing, so the bookmark stays deleted.
            if (v != null) {
                adapter.insertItem(index, bookmark)
                manager.addBookmark(bookmark, false)
            }
        }

    }

    /**
     * Binds bookmark cards and serves as the one click listener for every card and its delete and
     * edit buttons. selectedPosition is the adapter position whose expanded part is shown.
     */
    class BookmarksAdapter(context: Context) : AnimatedRecyclerViewAdapter<Bookmark, RecyclerView.ViewHolder>(context), View.OnClickListener {
        var itemClickListener: OnItemClickListener? = null
        var selectedPosition = RecyclerView.NO_POSITION
        private val inflater = LayoutInflater.from(context)
        /**
         * Read once when the adapter is built. The fragment creates the adapter only after
         * checking for a current Bible, and the !! throws if there is none.
         */
        private val bible = Managers.get(Library::class.java).getCurrentBible()!!

        /**
         * All holders share this adapter as listener, and onClick tells the card, the delete
         * button and the edit button apart by view id.
         */
        override fun onCreateViewHolder(viewGroup: ViewGroup, position: Int): RecyclerView.ViewHolder {
            val binding = CardBookmarkBinding.inflate(inflater, viewGroup)
            val holder = BookmarkCardViewHolder(binding)

            holder.itemView.setOnClickListener(this)

            binding.deleteButton.setOnClickListener(this)
            binding.editButton.setOnClickListener(this)
            
            // Initially hide the expanded content
            binding.expandedContent.visibility = View.GONE
            
            // Set up click listener for the expand button
            val expandClickListener = TagCardClickListener(binding, this, holder)
            binding.expandButton.setOnClickListener(expandClickListener)

            return holder
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val viewHolder = holder as BookmarkCardViewHolder
            val bookmark = items[position]

            // We need to set the bookmark tag in several places because we need
            // the data it when clicking on its constituent parts.
            viewHolder.itemView.tag = bookmark

            val binding = viewHolder.binding
            val titleText = binding.titleText
            titleText.tag = bookmark
            val descriptionText = binding.descriptionText
            descriptionText.tag = bookmark
            binding.deleteButton.tag = bookmark
            binding.editButton.tag = bookmark

            // The stored position is mapped from file to display form before it is turned into the
            // full title.
            val filePosition = bookmark.position
            val displayPosition = bible.mapPosition(
                filePosition,
                Bible.MapDirection.FILE_TO_DISPLAY
            )

            titleText.text = bible.getPositionTitle(
                displayPosition,
                Bible.PositionTitleFormat.FULL
            )
            descriptionText.text = bookmark.label
            
            // Set expanded content visibility based on selection state
            binding.expandedContent.visibility = if (selectedPosition == position) View.VISIBLE else View.GONE
        }

        /**
         * The bookmark comes from the view tag set in onBindViewHolder. With no itemClickListener
         * set, every click is ignored. The index is read before any removal so that undo can
         * reinsert at the old place.
         */
        override fun onClick(v: View) {
            val id = v.id
            val bookmark = v.tag as Bookmark
            val itemClickListener = this.itemClickListener
            if (itemClickListener != null) {
                val index = items.indexOf(bookmark)
                val fragment = itemClickListener.getFragment()
                if (id == R.id.bookmark_card_delete_button) {
                    val bible = Managers.get(Library::class.java).getCurrentBible()
                    val manager = Managers.get(UserContentManager::class.java)
                    val adapter = fragment.getAdapter() as BookmarksAdapter
                    // Delete removes the card first, then the manager entry, then offers an undo
                    // snackbar titled with the same mapped display position.
                    adapter.removeItem(bookmark)
                    manager.removeBookmark(bookmark.position, false)
                    Snackbar.show(
                        fragment.getRecyclerView(),
                        fragment.getString(
                            R.string.bookmark_removed_message_format,
                            bible.getPositionTitle(
                                bible.mapPosition(bookmark.position, Bible.MapDirection.FILE_TO_DISPLAY),
                                Bible.PositionTitleFormat.FULL
                            )
                        ),
                        fragment.getString(R.string.undo),
                        UndoDeleteListener(adapter, bookmark, index, manager)
                    )
                } else if (id == R.id.bookmark_card_edit_button) {
                    // Launch the bookmark editor bottom sheet
                    val fragmentManager = fragment.parentFragmentManager
                    val position = bookmark.position
                    // The editor sheet opens in the fragment's parent fragment manager with the
                    // bookmark's stored (file) position.
                    BookmarkEditorBottomSheet.show(fragmentManager, position)
                } else {
                    // Any other click, which here means the card itself, starts MainActivity with
                    // action "newPosition" and the stored position as positionStart.
                    val intent = Intent(fragment.requireContext(), MainActivity::class.java)
                    intent.action = "newPosition"
                    intent.putExtra("positionStart", bookmark.position)
                    fragment.startActivity(intent)
                }
            }
        }

        /**
         * Gives the adapter access to the fragment that shows it.
         */
        interface OnItemClickListener {
            fun getFragment(): BookmarksFragment
        }
    }

    /**
     * Breaks the loop between applySortOption and collectSelectedTags. Outside a reload,
     * collectSelectedTags starts one; inside a reload, it passes to the base class.
     */
    private var isReloading = false
    
    // UserContentEventSync listener for handling user content events
    private val _userContentEventSync = object : UserContentHelper.UserContentEventSync() {
        // Both the start and the end of a sync rerun sorting and tag collection.
        override fun onSyncStarted(fromUser: Boolean) {
            collectSelectedTags()
        }
        
        override fun onSyncFinished() {
            collectSelectedTags()
        }
    }

    override fun applySortOption() {
        if (!isReloading) {
            isReloading = true
        }
        // The flag is already set here, so any collectSelectedTags reached during the base sort
        // goes to the base class instead of starting another sort.
        super.applySortOption()
        collectSelectedTags()
        // Cleared afterwards, so the next call from outside starts a fresh reload.
        isReloading = false
    }

    /**
     * Trace from onResume: collectSelectedTags sees the flag false, so applySortOption sets it
     * true and sorts. Its own call back here sees true and runs super.collectSelectedTags. Then
     * the flag returns to false.
     */
    override fun collectSelectedTags() {
        if (!isReloading) {
            applySortOption()
        } else super.collectSelectedTags()
    }

    override fun onResume() {
        super.onResume()

        // Re-sorts and re-collects tags each time the fragment resumes.
        collectSelectedTags()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setFabMenuVisible(false)
        // The empty-list texts are set before the Bible check, so they apply even when no adapter
        // gets attached.
        setEmptyListText(
            getString(R.string.bookmarks_empty_title),
            getString(R.string.bookmarks_empty_message)
        )

        val library = Managers.get(Library::class.java)
        // Without a current Bible no adapter is made, because the adapter needs one to title its
        // cards.
        if (library?.getCurrentBible() == null) return

        val adapter = BookmarksAdapter(
            requireContext()
        )
        // Through this listener the adapter reaches the fragment's recycler view, strings, adapter
        // and parent fragment manager.
        adapter.itemClickListener = object : BookmarksAdapter.OnItemClickListener {
            override fun getFragment(): BookmarksFragment {
                return this@BookmarksFragment
            }
        }

        setAdapter(adapter)

        val recyclerView = getRecyclerView()
        recyclerView.addItemDecoration(
            DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL))
    }

    override fun setupToolbar() {
        findNavigationFragment(this)?.toolbar?.setTitle(R.string.bookmarks)
        // The fragment is added as menu provider here and removed in clearToolbar, so the calls
        // must pair up to avoid duplicate menus.
        findNavigationFragment(this)?.toolbar?.addMenuProvider(this)
    }

    override fun clearToolbar() {
        findNavigationFragment(this)?.toolbar?.removeMenuProvider(this)
    }

    /**
     * The listener is added in onCreate and removed in onDestroy, so it spans the fragment's whole
     * life, view recreation included. If the manager lookup gives null, nothing is removed.
     */
    override fun onDestroy() {
        super.onDestroy()
        
        // Remove the UserContentEventSync listener
        Managers.get(UserContentManager::class.java)?.removeSync(_userContentEventSync)
    }

    /**
     * When the manager lookup gives null, no listener is added and syncs do not refresh this list.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Register the UserContentEventSync listener
        Managers.get(UserContentManager::class.java)?.addSync(_userContentEventSync)
    }

}
