/*
 * Lists the user's highlights as cards and keeps them sorted, filtered by tag and in step with
 * stored user content. Sorting and tag collection run in UserContentCardListFragment. The
 * refreshing flag stops applySortOption and collectSelectedTags from calling each other forever. A
 * sync callback is registered with UserContentManager in onCreate and removed in onDestroy, and
 * every sync event reruns collectSelectedTags. HighlightsAdapter binds each card and handles its
 * delete, edit and open taps through the fragment it gets from its OnItemClickListener.
 */
package com.jalrafen.audiobible.fragment

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.jalrafen.audiobible.activity.MainActivity
import com.jalrafen.audiobible.data.bible.Bible
import com.jalrafen.audiobible.data.bible.Library
import com.jalrafen.audiobible.data.usercontent.Highlight
import com.jalrafen.audiobible.data.usercontent.Tag
import com.jalrafen.audiobible.data.usercontent.UserContentHelper
import com.jalrafen.audiobible.data.usercontent.UserContentManager
import com.jalrafen.audiobible.databinding.CardHighlightBinding
import com.jalrafen.audiobible.manager.Managers
import com.jalrafen.audiobible.util.findNavigationFragment
import com.jalrafen.audiobible.widget.AnimatedRecyclerViewAdapter
import com.jalrafen.audiobible.widget.Snackbar
import org.dortefen.lcmbible.R

class HighlightsFragment : UserContentCardListFragment(), NavigationItem {
    /**
     * True only while applySortOption runs, so a nested collectSelectedTags call goes to the
     * superclass instead of starting another sort.
     */
    var refreshing = false
    /**
     * Both the end of a sync and any sync result, true or false, rerun collectSelectedTags so the
     * cards match what is stored.
     */
    val userContentEventSync = object : UserContentHelper.UserContentEventSync() {
        override fun onSyncFinished() {
            collectSelectedTags()
        }

        override fun onSyncResult(result: Boolean) {
            collectSelectedTags()
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-sorts on every resume, so highlight changes made while the fragment was paused show
        // up.
        collectSelectedTags()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setFabMenuVisible(false)
        setEmptyListText(getString(R.string.highlights_empty_title), getString(R.string.highlights_empty_message))

        // The listener only hands the adapter this fragment, which onClick uses for its adapter,
        // recycler view, strings and activity start.
        val adapter = HighlightsAdapter(requireContext()).apply {
            clickListener = object : HighlightsAdapter.OnItemClickListener {
                override val fragment = this@HighlightsFragment
            }
        }
        setAdapter(adapter)

        recyclerView.addItemDecoration(DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL))
    }

    /**
     * Undoes setupToolbar. NavigationFragment calls it when this fragment stops being the top of
     * its back stack.
     */
    override fun clearToolbar() {
        findNavigationFragment(this)?.toolbar?.removeMenuProvider(this)
    }

    /**
     * When not refreshing, this starts a full sort; inside applySortOption it forwards to the
     * superclass. Trace: collectSelectedTags runs with refreshing false and calls applySortOption.
     * That sets refreshing to true, runs the superclass sort and calls collectSelectedTags again,
     * which now takes the else branch. Finally refreshing is reset to false.
     */
    override fun collectSelectedTags() {
        if (!refreshing)
            applySortOption()
        else super.collectSelectedTags()
    }

    /**
     * Works the same whether or not refreshing was already set, and leaves it false on return, so
     * a later collectSelectedTags starts a new sort.
     */
    override fun applySortOption() {
        if (!refreshing) {
            refreshing = true
        }
        super.applySortOption()
        collectSelectedTags()
        refreshing = false
    }

    /**
     * An empty tag list leaves the cards unchanged. A highlight is kept when it carries at least
     * one chosen tag. For example, with tags A and B chosen, a highlight tagged B and C stays and
     * one tagged only C goes. Only the items already in the adapter are filtered, not the full
     * stored set.
     */
    override fun onTagsChosen(tags: ArrayList<Tag>) {
        if (tags.isNotEmpty()) {
            val adapter = adapter as HighlightsAdapter
            val userContentManager =
                Managers.get(UserContentManager::class.java)
            val matchingHighlights = arrayListOf<Highlight>()
            for (highlight in adapter.items) {
                val highlightTags = userContentManager.getTagsFor(highlight)
                for (tag in tags) {
                    if (highlightTags.contains(tag)) {
                        matchingHighlights.add(highlight)
                        // Stops at the first matching tag so a highlight is added once, not once
                        // per matching tag.
                        break
                    }
                }
            }
            adapter.setItems(matchingHighlights)
        }
    }

    /**
     * The default option loads the manager's sort 1, onSortOptionOne loads sort 0, and
     * onSortOptionTwo loads sort 1 and then re-sorts it by position text.
     */
    override fun onSortOptionDefault() {
        val adapter = adapter as HighlightsAdapter
        val userContentManager =
            Managers.get(UserContentManager::class.java)
        adapter.setItems(userContentManager.getHighlightsBySort(1))
    }

    override fun onSortOptionOne() {
        val adapter2 = adapter as HighlightsAdapter
        val um2 =
            Managers.get(UserContentManager::class.java)
        adapter2.setItems(um2.getHighlightsBySort(0))
    }

    override fun onSortOptionTwo() {
        val adapter3 = adapter as HighlightsAdapter
        val um3 =
            Managers.get(UserContentManager::class.java)
        val highlights = um3.getHighlightsBySort(1)
        // Compares the position's text without its verse as strings, not numbers. sortBy is
        // stable, so highlights with equal text keep their order from sort 1.
        highlights.sortBy { it.position.toStringSansVerse() }
        adapter3.setItems(highlights)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Registered here and removed in onDestroy, so sync events reach the fragment for its
        // whole lifetime, including while its view is destroyed.
        super.onCreate(savedInstanceState)
        (Managers.get(UserContentManager::class.java) as UserContentManager?)?.addSync(
            userContentEventSync
        )
    }

    override fun setupToolbar() {
        findNavigationFragment(this)?.toolbar?.setTitle(R.string.highlights)
        findNavigationFragment(this)?.toolbar?.addMenuProvider(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        (Managers.get(UserContentManager::class.java) as UserContentManager?)?.removeSync(
            userContentEventSync
        )
    }

    class HighlightCardViewHolder(
        val binding: CardHighlightBinding
    ) : RecyclerView.ViewHolder(binding.root)

    /**
     * The adapter itself is the click handler for every card button, and at most one card, the one
     * at selectedPosition, shows its expanded content.
     */
    class HighlightsAdapter(context: Context) :
        AnimatedRecyclerViewAdapter<Highlight, RecyclerView.ViewHolder>(context), View.OnClickListener {
        /** Undo of a removal: the highlight returns to the list and is saved again. */
        fun insertItem(index: Int, item: Highlight, manager: UserContentManager) {
            insertItem(index, item)
            manager.saveHighlight(item, false, true)
        }

        /**
         * Index in items of the expanded card, or NO_POSITION when all cards are collapsed.
         * onBindViewHolder compares it with each bound position.
         */
        var selectedPosition: Int = RecyclerView.NO_POSITION
        var clickListener: OnItemClickListener? = null
        val resources: Resources = context.resources
        val inflater: LayoutInflater = LayoutInflater.from(context)
        /**
         * Read once when the adapter is built, so cards keep using this Bible. onClick instead
         * reads the library's current Bible afresh for its removal message.
         */
        val bible: Bible = (Managers.get(Library::class.java)).currentBible

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val binding = CardHighlightBinding.inflate(inflater, parent)
            val holder = HighlightCardViewHolder(binding)

            // One handler serves the card, delete and edit buttons. onClick tells them apart by
            // view id and finds the highlight through the view's tag.
            holder.itemView.setOnClickListener(this)
            binding.deleteButton.setOnClickListener(this)
            binding.editButton.setOnClickListener(this)

            binding.expandedContent.visibility = View.GONE
            binding.expandButton.setOnClickListener(
                TagCardClickListener(
                    binding,
                    this,
                    holder,
                    1
                )
            )

            return holder
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // remember that position is position in dataSet
            (holder as HighlightCardViewHolder).apply {
                val highlight = items[position]
                // Every clickable view carries the highlight it shows, because onClick reads
                // view.tag rather than an adapter position.
                itemView.tag = highlight

                val binding = binding
                binding.titleText.tag = highlight
                binding.descriptionText.tag = highlight
                binding.deleteButton.tag = highlight
                binding.editButton.tag = highlight

                binding.colorIndicator.setBackgroundColor(
                    resources.getColor(
                        Highlight.getColorResource(highlight.color), null
                    )
                )
                // The title is built from the position mapped for display, while the verse text is
                // read with the stored file position.
                val displayPosition = bible.mapPosition(highlight.position, Bible.MapDirection.FILE_TO_DISPLAY)
                binding.titleText.text = bible.getPositionTitle(displayPosition, Bible.PositionTitleFormat.FULL)
                val verse = bible.getVerse(highlight.position)
                // Cleared first so a recycled card does not keep the previous verse's text when
                // getVerse returns null.
                binding.descriptionText.text = ""
                verse?.also {
                    binding.descriptionText.text = it.getPlainText()
                }

                binding.expandedContent.visibility =
                    if (selectedPosition == position) View.VISIBLE else View.GONE
            }
        }

        override fun onClick(view: View) {
            val id = view.id
            val highlight = view.tag as Highlight
            // Without a listener there is no fragment to act through, so the click is ignored.
            val listener = clickListener?: return
            // Taken before any removal so undo can put the highlight back at the same index.
            // indexOf gives -1 if the highlight is not in items.
            val position = items.indexOf(highlight)
            val fragment = listener.fragment
            when (id) {
                R.id.highlight_card_delete_button -> {
                    val bible = (Managers.get(Library::class.java)).currentBible
                    val userContentManager =
                        Managers.get(UserContentManager::class.java)
                    val adapter = fragment.adapter as HighlightsAdapter
                    // The card leaves the list before the highlight is removed from storage. The
                    // undo action reverses both through insertItem, which re-adds the card and
                    // saves the highlight again.
                    adapter.removeItem(highlight)
                    userContentManager.removeHighlight(highlight.position, false, true)
                    Snackbar.showUndo(
                        fragment.recyclerView,
                        fragment.getString(
                            R.string.highlight_removed_message_format,
                            bible.getPositionTitle(
                                bible.mapPosition(highlight.position, Bible.MapDirection.FILE_TO_DISPLAY),
                                Bible.PositionTitleFormat.FULL
                            )
                        ),
                        fragment.getString(R.string.undo)
                    ) { adapter.insertItem(position, highlight, userContentManager) }
                }
                R.id.highlight_card_edit_button -> {
                    // The picker takes a list of positions; here it gets only this highlight's
                    // position.
                    val positions = arrayListOf(highlight.position)
                    HighlightPickerBottomSheet.show(
                        fragmentManager = fragment.parentFragmentManager, positions = positions
                    )
                }
                else -> {
                    // Any other click, which is on the card itself, opens MainActivity with a
                    // newPosition action carrying the highlight's position.
                    val intent = Intent(fragment.requireContext(), MainActivity::class.java).apply {
                        action = "newPosition"
                        putExtra("positionStart", highlight.position)
                    }
                    fragment.startActivity(intent)
                }
            }
        }

        interface OnItemClickListener {
            val fragment: HighlightsFragment
        }
    }
}
