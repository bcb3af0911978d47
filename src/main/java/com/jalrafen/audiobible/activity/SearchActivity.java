/*
 * Runs the Bible search screen, where the text box and the scope tabs both feed runSearch.
 * runSearch strips apostrophe forms from the query, turns the selected tab into a range of book
 * indexes and passes it to Searcher. Results come back through the listener callbacks into a new
 * adapter built for each search. Static fields keep the query, the tab and the scroll position
 * across instances, so reopening the screen reruns the last search and scrolls back. Tapping a
 * result card opens MainActivity at that result's position.
 */
package com.jalrafen.audiobible.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.core.content.IntentCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.databinding.ActivitySearchBinding;
import com.jalrafen.audiobible.databinding.CardSearchResultBinding;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.InsetsHelper;
import com.jalrafen.audiobible.util.Searcher;
import com.jalrafen.audiobible.widget.AnimatedRecyclerViewAdapter;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dortefen.lcmbible.R;

public class SearchActivity extends BaseActivity
	implements	TabLayout.OnTabSelectedListener,
				TextWatcher,
				Searcher.OnSearchResultListener
{
	/**
	 * View binding for the search layout, inflated in onCreate and used by every UI update below.
	 */
	public ActivitySearchBinding binding;
	/**
	 * Optional position from the launching intent; when present it adds a fourth tab that limits
	 * the search to that book.
	 */
	public BiblePosition searchPosition;
	/**
	 * Holds TabLayout.Tab objects in scope order: all, Old Testament, New Testament, then the
	 * optional current book. A tab's index here is the scope code that runSearch reads.
	 */
	public ArrayList tabs;
	public Searcher searcher;
	public SearchResultsAdapter adapter;
	
	/**
	 * Static, so it outlives this instance; afterTextChanged writes it and onCreate puts it back
	 * into the input.
	 */
	public static String searchQuery;
	/**
	 * Static scope index, kept between visits and reset to 0 in onCreate when this screen has
	 * fewer tabs.
	 */
	public static int selectedTabIndex;
	/**
	 * Set in onDestroy and applied once after the next search that finds results, then reset to
	 * NO_POSITION.
	 */
	public static int scrollPosition = RecyclerView.NO_POSITION;

// ***************************************************************************
// Activity Lifecycle
// ***************************************************************************

	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		binding = ActivitySearchBinding.inflate(getLayoutInflater());
		setContentView(binding.getRoot());
		setHomeUpEnabled(true);

		InsetsHelper.applyBottomPaddingInsets(binding.recyclerView);
		
		screenName = "Search";

		searchPosition = IntentCompat.getParcelableExtra(getIntent(), "searchPosition", BiblePosition.class);
		
		// The text is set before the watcher is attached, so restoring the query does not call
		// afterTextChanged while searcher is still null; the search is started explicitly at the
		// end of onCreate instead.
		binding.searchInput.setText(searchQuery);
		binding.searchInput.addTextChangedListener(this);

		final Library library = Managers.get(Library.class);
		// Without a loaded library there is no Bible to search or to name the book tab, so the
		// screen closes.
		if (library == null)
		{
			finish();
			return;
		}

		final Bible bible = library.currentBible;
		
		tabs = new ArrayList();
		tabs.add(binding.scopeTabStrip.newTab().setText(R.string.all));
		tabs.add(binding.scopeTabStrip.newTab().setText(R.string.oldtestament_abbrv));
		tabs.add(binding.scopeTabStrip.newTab().setText(R.string.newtestament_abbrv));

		// Only have tab for search in current book if search request included a position
		if (searchPosition != null)
		{
			tabs.add(binding.scopeTabStrip.newTab()
					.setText(bible.getBook(searchPosition).name));
		}

		// Add tabs to the layout
		for (Object tab : tabs)
		{
			// Only the first tab added is selected on insert; every later tab is added unselected.
			boolean selectTab = (binding.scopeTabStrip.getTabCount() == 0);
			binding.scopeTabStrip.addTab((TabLayout.Tab)tab, selectTab);
		}

		// Select the previously selected tab, if it exists on this screen
		if (selectedTabIndex >= tabs.size())
			selectedTabIndex = 0;
		final TabLayout.Tab selectedTab = (TabLayout.Tab)tabs.get(selectedTabIndex);
		selectedTab.select();

		// The listener is attached after the initial selection, so selecting the saved tab does
		// not call runSearch before searcher is created below.
		binding.scopeTabStrip.addOnTabSelectedListener(this);

		binding.recyclerView.setLayoutManager(new GridLayoutManager(this,
				getResources().getInteger(R.integer.card_column_count)));
		searcher = new Searcher();
		searcher.resultListener = this;

		// Run search, if query already exists
		if (!TextUtils.isEmpty(searchQuery))
		{
			// Hide soft keyboard
			final Window window = getWindow();
			// When a saved query is rerun on open, the keyboard starts hidden so the results are
			// not covered.
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

			runSearch();
		}
	}
	
	@Override
	public final void onDestroy()
	{
		if (searcher != null)
			searcher.close();
		RecyclerView.LayoutManager layoutManager = binding.recyclerView.getLayoutManager();
		if (layoutManager != null)
		{
			// Saves the first fully visible card, which may be NO_POSITION if none is fully
			// visible, for the next instance to restore.
			scrollPosition = ((GridLayoutManager)layoutManager).findFirstCompletelyVisibleItemPosition();
		}
		super.onDestroy();
	}
	
// ***************************************************************************
// Private Methods
// ***************************************************************************

	public final void runSearch()
	{
		// An empty or null query takes the else branch, which clears the list instead of
		// searching.
		if (!TextUtils.isEmpty(searchQuery))
		{
			// Clean up search query
			Pattern p = Pattern.compile("&lsquo;|&#8216;|&rsquo;|&#8217;|&#8242;|&#39;|'");
	        Matcher m = p.matcher(searchQuery);
	        String query = m.replaceAll("");
	        
	        Library lib = Managers.get(Library.class);
	        Bible bible = lib.currentBible;

			// The default range, 0 to Integer.MAX_VALUE, covers every book for the All tab. If the
			// Old Testament held 39 books, tab 1 would give 0..38 and tab 2 would give
			// 39..MAX_VALUE.
			int startBookIndex = 0, endBookIndex = Integer.MAX_VALUE;
			if (selectedTabIndex == 1) // Old Testament
			{
				endBookIndex = lib.currentBible.getTestament(0).getBooks().size() - 1;
			}
			else if (selectedTabIndex == 2) // New Testament
			{
				startBookIndex = lib.currentBible.getTestament(0).getBooks().size();
			}
			else if (selectedTabIndex == 3) // Search current book
			{
				// Tab 3 is created only when searchPosition is non-null, so it is set here
				// whenever this branch runs.
				startBookIndex = endBookIndex = searchPosition.book;
			}

			// Any earlier search is cancelled before a new one starts, so a tab switch or
			// keystroke replaces rather than adds to running work.
			searcher.cancelSearch();

			searcher.search(bible.searchIndexPath, startBookIndex, endBookIndex, query);
		}
		else
		{
			// Stops any running search and resets list
			searcher.cancelSearch();
			// With adapter null, results still arriving from a cancelled search are dropped by the
			// null check in onResults.
			adapter = null;
			binding.recyclerView.setAdapter(null);
			binding.noResultsContainer.setVisibility(View.GONE);
		}
	}

// ***************************************************************************
// Searcher.OnSearchResultListener Implementation
// ***************************************************************************

	@Override
	public final void onSearchStarted()
	{
		// A fresh adapter for each search, so results of the previous query never mix into the new
		// list.
		adapter = new SearchResultsAdapter(this);
		adapter.clickListener = (index, result) ->
		{
			Intent intent = new Intent(this, MainActivity.class);
			// MainActivity receives the "newPosition" action with the result's position in
			// "positionStart".
			intent.setAction("newPosition");
			intent.putExtra("positionStart", result.position);
			startActivity(intent);
		};
		binding.recyclerView.setAdapter(adapter);
	}
		
	@Override
	public final void onResults(Searcher.SearchResult result)
	{
		// Add result to adapter
		if (adapter != null && result != null)
		{
			// Results are appended one at a time, and the new last index is notified only when the
			// add succeeded.
			if (adapter.items.add(result))
				adapter.notifyItemInserted(adapter.items.size() - 1);
		}
	}
	
	@Override
	public final void onSearchFinished()
	{
		// A null adapter or an empty result list both count as no results.
		if (adapter != null && adapter.items.size() > 0)
		{
			binding.noResultsContainer.setVisibility(View.GONE);

			if (scrollPosition != RecyclerView.NO_POSITION)
			{
				RecyclerView.LayoutManager layoutManager = binding.recyclerView.getLayoutManager();
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(scrollPosition);
					// Cleared after one use, so later searches in this session do not jump back to
					// the restored position.
					scrollPosition = RecyclerView.NO_POSITION;
				}
			}
		}
		else
		{
			binding.noResultsContainer.setVisibility(View.VISIBLE);
			// Shows the query as typed, before apostrophes were stripped.
			binding.noResultsMessage.setText(getString(
					R.string.search_no_results_message, searchQuery));
		}
	}

// ***************************************************************************
// TabLayout.OnTabSelectedListener Implementation
// ***************************************************************************

	@Override
	public final void onTabSelected(TabLayout.Tab tab)
	{
		// The tab's index in tabs is the scope code that runSearch expects.
		selectedTabIndex = tabs.indexOf(tab);
		runSearch();
	}
	
	@Override
	public final void onTabUnselected(TabLayout.Tab tab)
	{
		
	}

	@Override
	public final void onTabReselected(TabLayout.Tab tab)
	{
		
	}
	
// ***************************************************************************
// TextWatcher Implementation
// ***************************************************************************

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
		// Don't care about this event
	}
	
	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count)
	{
		// Don't care about this event
	}

	@Override
	public final void afterTextChanged(Editable s)
	{
		// Every edit, including clearing the field, reruns or resets the search.
		searchQuery = s.toString();
		
		runSearch();
	}

// ***************************************************************************
// Inner Classes
// ***************************************************************************

	public static class SearchResultsAdapter
			extends AnimatedRecyclerViewAdapter<Searcher.SearchResult, ResultViewHolder>
			implements View.OnClickListener
	{
		/**
		 * Created once and shared by all view holders.
		 */
		public final LayoutInflater inflater;
		/**
		 * Bible read at construction and used to build each card's title.
		 */
		public final Bible bible;
		public OnItemClickListener clickListener;

		public interface OnItemClickListener
		{
			void onItemClick(int index, Searcher.SearchResult result);
		}

		/**
		 * Reads Library through Managers; only called from onSearchStarted, after onCreate has
		 * checked that the library exists.
		 */
		public SearchResultsAdapter(SearchActivity activity)
		{
			super(activity);
			this.bible = Managers.get(Library.class).currentBible;
			inflater = LayoutInflater.from(activity);
		}

		@NonNull
		@Override
		public final ResultViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
		{
			CardSearchResultBinding binding = CardSearchResultBinding
					.inflate(inflater, parent, false);

			ResultViewHolder holder = new ResultViewHolder(binding);
			// One listener, the adapter itself, serves every card; the result is recovered from
			// the view's tag.
			holder.itemView.setOnClickListener(this);
			return holder;
		}

		@Override
		public final void onBindViewHolder(@NonNull ResultViewHolder holder, int position)
		{
			Searcher.SearchResult result = items.get(position);
			ResultViewHolder viewHolder = holder;

			CardSearchResultBinding binding = viewHolder.binding;
			binding.titleText.setText(bible.getPositionTitle(result.position,
					Bible.PositionTitleFormat.FULL));

			// Renders the snippet markup in compact mode, with paragraphs separated by single line
			// breaks.
			final int flags = Html.FROM_HTML_MODE_COMPACT |
					Html.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH;
			binding.descriptionText.setText(Html.fromHtml(result.snippet, flags));

			// Stores the bound result so onClick can find which item a recycled view shows.
			viewHolder.itemView.setTag(result);
		}

		@Override
		public final void onClick(View v)
		{
			final int id = v.getId();

			Searcher.SearchResult item = (Searcher.SearchResult)v.getTag();

			if (clickListener != null)
			{
				// The index comes from indexOf on the current items, which gives -1 if the result
				// is no longer in the list.
				int index = items.indexOf(item);
				clickListener.onItemClick(index, item);
			}
		}
	}

	/**
	 * Keeps the card's binding so onBindViewHolder can reach its text views without lookups.
	 */
	public static class ResultViewHolder extends RecyclerView.ViewHolder
	{
		public final CardSearchResultBinding binding;

		public ResultViewHolder(CardSearchResultBinding binding)
		{
			super(binding.getRoot());
			this.binding = binding;
		}
	}
}
