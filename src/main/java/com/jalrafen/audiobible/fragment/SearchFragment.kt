/*
 * Runs a full-text search of the current Bible as the user types and shows the results as cards in
 * a grid. Each text edit, scope tab change, library change or reading-position change goes through
 * updateSearch, which turns the chosen scope into a book range and hands it to the Searcher. The
 * Searcher then reports back through resultsListener: a fresh adapter on start, one card per
 * result, and then either the no-results message or a pending scroll. The binding lives only
 * between onCreateView and onDestroyView, so every view access goes through binding?. and does
 * nothing after the view is gone.
 */
package com.jalrafen.audiobible.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalrafen.audiobible.activity.MainActivity
import com.jalrafen.audiobible.data.bible.Bible
import com.jalrafen.audiobible.data.bible.BiblePosition
import com.jalrafen.audiobible.data.bible.Library
import com.jalrafen.audiobible.data.settings.AppSettings
import com.jalrafen.audiobible.data.settings.UserSettings
import com.jalrafen.audiobible.data.settings.UserSettings.Companion.UserSettingsEventSync
import com.jalrafen.audiobible.databinding.CardSearchResultBinding
import com.jalrafen.audiobible.databinding.FragmentSearchBinding
import com.jalrafen.audiobible.manager.Managers
import com.jalrafen.audiobible.util.AnalyticsTracker
import com.jalrafen.audiobible.util.Searcher
import com.jalrafen.audiobible.widget.AnimatedRecyclerViewAdapter
import com.google.android.material.tabs.TabLayout
import org.dortefen.lcmbible.R

class SearchFragment : Fragment() {
    private val searcher = Searcher()
    /**
     * Set in onCreateView and cleared in onDestroyView.
     */
    private var binding: FragmentSearchBinding? = null
    private var resultsAdapter: SearchResultsAdapter? = null
    /**
     * The latest text from the input field. An empty query clears the results instead of
     * searching.
     */
    private var query = ""
    /**
     * Reset to null in onViewCreated, so the first updateCurrentPosition always fills in the
     * fourth tab's label.
     */
    private var currentPosition: BiblePosition? = null
    /**
     * Holds the tabs in the order All, Old Testament, New Testament, current book. A tab's list
     * index becomes scopeIndex.
     */
    private val scopeTabs = ArrayList<TabLayout.Tab>()
    private var scopeIndex = 0
    /**
     * -1 means no scroll is waiting. Otherwise the position is applied once, after a search
     * finishes with results.
     */
    private var pendingScrollPosition = -1

    /**
     * A change to any user setting re-reads the saved reading position.
     */
    private val settingsEventSync = object : UserSettingsEventSync() {
        override fun onSettingChanged(key: String) {
            updateCurrentPosition()
        }
    }
    private val libraryEventSync = object : Library.LibraryEventSync() {
        override fun onBibleListChanged() {
            updateSearch()
        }
    }
    private var resultsListener = object : Searcher.OnSearchResultListener {
        override fun onSearchStarted() {
            // Each new search gets its own adapter, which replaces the old one in the RecyclerView
            // so earlier results disappear.
            resultsAdapter = SearchResultsAdapter(requireContext()).also {
                it.itemClickListener = object : SearchResultsAdapter.OnItemClickListener {
                    override fun onItemClick(listIndex: Int, result: Searcher.SearchResult) {
                        // Opens MainActivity with the "newPosition" action, carrying the clicked
                        // result's position as "positionStart".
                        startActivity(Intent(requireContext(), MainActivity::class.java).also { intent ->
                            intent.action = "newPosition"
                            intent.putExtra("positionStart", result.position)
                        })
                    }
                }
                binding?.searchRecyclerView?.adapter = it
            }
        }

        override fun onResults(searchResult: Searcher.SearchResult?) {
            searchResult?.let {
                resultsAdapter?.let { adapter ->
                    if (adapter.items.add(it)) {
                        adapter.notifyItemInserted(adapter.items.lastIndex)
                    }
                }
            }
        }

        override fun onSearchFinished() {
            val chapterCount = resultsAdapter?.items?.size ?: 0

            if (chapterCount > 0) {
                binding?.searchNoResultsTextContainer?.visibility = View.GONE

                // The scroll runs only when a layout manager is set, and the value is then reset
                // so it is not applied again.
                if (pendingScrollPosition != -1 && binding?.searchRecyclerView?.layoutManager != null) {
                    binding?.searchRecyclerView?.layoutManager?.scrollToPosition(pendingScrollPosition)
                    pendingScrollPosition = -1
                }
            }
            else {
                binding?.searchNoResultsTextContainer?.visibility = View.VISIBLE
                // The current query is formatted into the no-results message.
                binding?.searchNoResultsMessageTextView?.text = getString(R.string.search_no_results_message, query)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding?.searchInputEditText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                query = editable.toString()
                updateSearch()
            }

            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) { }

            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) { }
        })

        binding?.searchScopeTabStrip?.let {
            scopeTabs.clear()
            scopeIndex = 0
            currentPosition = null
            // The fourth tab is left without text here; updateCurrentPosition gives it the current
            // book's short name.
            scopeTabs.add(it.newTab().also { tab -> tab.setText(R.string.all) })
            scopeTabs.add(it.newTab().also { tab -> tab.setText(R.string.oldtestament_abbrv) })
            scopeTabs.add(it.newTab().also { tab -> tab.setText(R.string.newtestament_abbrv) })
            scopeTabs.add(it.newTab())

            // Only the first tab added is selected, because tabCount is 0 only for that one.
            scopeTabs.forEach { tab ->
                it.addTab(tab, it.tabCount == 0)
            }

            // Registered after the tabs are added, so the initial selection of "All" does not
            // start a search.
            it.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabReselected(tab: TabLayout.Tab) { }

                override fun onTabUnselected(tab: TabLayout.Tab) { }

                override fun onTabSelected(tab: TabLayout.Tab) {
                    scopeIndex = scopeTabs.indexOf(tab)
                    updateSearch()
                }
            })
        }

        binding?.searchRecyclerView?.layoutManager = GridLayoutManager(requireContext(), resources.getInteger(R.integer.card_column_count))

        // The listener is attached before updateCurrentPosition runs the first search.
        searcher.resultListener = resultsListener
        UserSettings.addEventSync(settingsEventSync)
        Library.getInstance().addEventSync(libraryEventSync)

        updateCurrentPosition()
    }

    private fun updateSearch() {
        // Whitespace-only text still counts as non-empty and is searched.
        if (!TextUtils.isEmpty(query)) {
            val bible = Managers.get(Library::class.java).currentBible
            var start = 0
            var end = Int.MAX_VALUE

            when (scopeIndex) {
                // The Old Testament scope ends at the last book of testament 0. With 39 books
                // there, the range is 0 to 38.
                1 -> end = Managers.get(Library::class.java).currentBible.getTestament(0).getBooks().size - 1
                // The New Testament scope starts right after testament 0. With 39 books there,
                // start is 39 and end stays Int.MAX_VALUE.
                2 -> start = Managers.get(Library::class.java).currentBible.getTestament(0).getBooks().size
                3 -> {
                    // With no current position yet, the book scope falls back to the full range.
                    currentPosition?.let {
                        start = it.book
                        end = it.book
                    }
                }
            }

            searcher.cancelSearch()
            searcher.search(bible.searchIndexPath, start, end, query)
        }
        else {
            // Dropping the adapter removes all cards, and the no-results message is hidden for an
            // empty query.
            resultsAdapter = null
            binding?.searchRecyclerView?.adapter = null
            binding?.searchNoResultsTextContainer?.visibility = View.GONE
        }
    }

    private fun updateCurrentPosition() {
        // With no saved position, this uses the "defaultBook" app setting, with the other two
        // fields set to 0.
        val position = UserSettings.getObject("currentBiblePosition", BiblePosition::class.java) ?: BiblePosition(
            AppSettings.getInt("defaultBook", 0),
            0,
            0
        )

        // The tab is relabelled only when the book differs, so a change of chapter or verse within
        // the same book keeps the label.
        if (currentPosition == null || currentPosition?.book != position.book) {
            currentPosition = position
            scopeTabs[3].setText(Library.getInstance().currentBible.getBook(position).shortName)
            updateSearch()
        }

        updateSearch()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_search, container, false).also {
            binding = FragmentSearchBinding.bind(it)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The searcher lives as long as the fragment, not the view, so it is closed here rather
        // than in onDestroyView.
        searcher.close()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Unregistering here stops library and setting events from calling updateSearch once the
        // view is gone.
        UserSettings.removeEventSync(settingsEventSync)
        Library.getInstance().removeEventSync(libraryEventSync)
        binding = null
    }

    override fun onHiddenChanged(hidden: Boolean) {
        if (!hidden) {
            requireActivity().setTitle(R.string.search)
            AnalyticsTracker.getInstance().updateLanguage()
        }
    }

    /**
     * One card per result, with a single click listener shared by all items. The Bible is read
     * when the adapter is built, and a new adapter is built at each search start.
     */
    private class SearchResultsAdapter(context: Context) : AnimatedRecyclerViewAdapter<Searcher.SearchResult, ResultViewHolder>(context), View.OnClickListener {
        private val bible = Managers.get(Library::class.java).currentBible
        private val inflater: LayoutInflater = LayoutInflater.from(context)
        var itemClickListener: OnItemClickListener? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ResultViewHolder {
            CardSearchResultBinding.inflate(inflater, parent).let {
                return ResultViewHolder(it).also { holder ->
                    holder.itemView.setOnClickListener(this)
                }
            }
        }

        override fun onBindViewHolder(holder: ResultViewHolder, position: Int) {
            val result = items[position]
            val recyclerBinding = (holder as ResultViewHolder).binding
            recyclerBinding.titleText.text = bible.getPositionTitle(result.position, Bible.PositionTitleFormat.FULL)
            // The snippet is rendered as HTML in compact mode.
            recyclerBinding.descriptionText.text = Html.fromHtml(result.snippet, Html.FROM_HTML_MODE_COMPACT)

            // The tag lets the shared onClick find the result that belongs to the tapped card.
            holder.itemView.tag = result
        }

        override fun onClick(view: View) {
            val result = view.tag as Searcher.SearchResult
            // The list index is found by indexOf, so an equal result earlier in the list would
            // give that earlier index.
            itemClickListener?.onItemClick(items.indexOf(result), result)
        }

        interface OnItemClickListener {
            fun onItemClick(listIndex: Int, result: Searcher.SearchResult)
        }
    }

    private class ResultViewHolder(val binding: CardSearchResultBinding) : RecyclerView.ViewHolder(binding.root)
}
