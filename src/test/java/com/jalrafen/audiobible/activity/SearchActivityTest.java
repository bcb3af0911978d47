/*
 * Robolectric tests of SearchActivity. They cover searching the sample Bible in each scope tab,
 * the handover from the reader's and study searches to this screen when the window reports a
 * hinge, and which scope tabs appear when no position is passed. The search helper either types a
 * query or selects a tab. It then waits for the searcher's task to go inactive and drains the main
 * looper before counting the adapter's items. searchQuery and selectedTabIndex are static fields
 * on SearchActivity, so two tests reset them before building the activity. The hinge tests replace
 * WindowInfoTracker's decorator and reset it in finally, so later tests see a plain window.
 */
package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;
import androidx.window.layout.FoldingFeature;
import androidx.window.layout.WindowInfoTracker;
import androidx.window.layout.WindowLayoutInfo;

import com.jalrafen.audiobible.BackEndRule;
import com.jalrafen.audiobible.BibleTab;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Library;

import org.dortefen.lcmbible.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import kotlinx.coroutines.flow.FlowKt;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest
{
	@Rule public BackEndRule backEnd = new BackEndRule();

	/** Starts the program (which installs the bundled sample Bible) and makes the sample Bible current. */
	private Library startWithSampleBible() throws Exception
	{
		BackEndRule.startProgram();
		return BibleTab.currentSample();
	}

	/** Chooses the scope tab or types the query, and returns the result count once that search has finished. */
	private static int search(SearchActivity activity, int tab, String query)
	{
		// A non-null query wins and the tab argument is ignored. With a null query only the tab
		// changes, and the counts below show that the text already typed is searched again in the
		// new scope.
		if (query != null)
			activity.binding.searchInput.setText(query);
		else
			activity.binding.scopeTabStrip.getTabAt(tab).select();
		// Waiting for the task alone is not enough: the idle that follows applies the result
		// updates posted to the main thread before the adapter is read.
		BackEndRule.await(() -> !activity.searcher.searchTask.active);
		shadowOf(Looper.getMainLooper()).idle();
		return activity.adapter.items.size();
	}

	@Test
	public void searchesTheCurrentBibleInAllBooksATestamentAndTheCurrentBook() throws Exception
	{
		startWithSampleBible();
		// Clear static search state that an earlier test could leave behind.
		SearchActivity.searchQuery = null;
		SearchActivity.selectedTabIndex = 0;
		// The position's first index selects book 0 as the current book for the current-book
		// scope.
		Intent intent = new Intent(ApplicationProvider.getApplicationContext(), SearchActivity.class)
				.putExtra("searchPosition", new BiblePosition(0, 0, 0));
		SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();

		// Tab 0 finds five verses containing "truth" in the sample Bible.
		assertEquals(5, search(activity, 0, "truth"));
		View card = activity.binding.recyclerView.getChildAt(0);
		assertEquals("3 John 1:1", ((TextView) card.findViewById(R.id.search_result_card_title_text_view)).getText().toString());
		assertTrue(((TextView) card.findViewById(R.id.search_result_card_description_text_view)).getText().toString().contains("truth"));
		// A result opens the reader at its verse.
		card.performClick();
		Intent reader = shadowOf(activity).getNextStartedActivity();
		assertEquals("newPosition", reader.getAction());
		// Position (2, 0, 0) is the verse the card titles "3 John 1:1".
		assertEquals(new BiblePosition(2, 0, 0).toString(), reader.getParcelableExtra("positionStart").toString());

		// Of the "truth" hits, tab 1 finds none and tab 2 finds all five. The current book (index
		// 0, tab 3) has none of them but has seven hits for "light".
		assertEquals(0, search(activity, 1, null));
		assertEquals(View.VISIBLE, activity.binding.noResultsContainer.getVisibility());
		assertEquals(5, search(activity, 2, null));
		assertEquals(0, search(activity, 3, null));
		assertEquals(7, search(activity, 3, "light"));
	}

	@Test
	public void onADualScreenTheReadersSearchHandsOverToThisSearch() throws Exception
	{
		// The window reports a hinge, as a dual-screen device's does.
		WindowInfoTracker.Companion.overrideDecorator(tracker -> window -> FlowKt.flowOf(new WindowLayoutInfo(List.of(new Hinge()))));
		try
		{
			MainActivity main = BibleTab.open(backEnd, new BiblePosition(0, 0, 2)).get();
			// The reader's search item starts AdvancedSearchActivity. With the hinge present, that
			// activity finishes itself and starts SearchActivity with the reader's position.
			main.getBiblePlayerFragment().binding.toolbar.getMenu().performIdentifierAction(R.id.action_search, 0);
			AdvancedSearchActivity study = Robolectric.buildActivity(AdvancedSearchActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
			// The handover happens asynchronously, so wait until the study screen is finishing
			// before reading the intent it started.
			BackEndRule.await(study::isFinishing);
			Intent simple = shadowOf(study).getNextStartedActivity();
			assertEquals(new BiblePosition(0, 0, 2).toString(), simple.getParcelableExtra("searchPosition").toString());
			SearchActivity.searchQuery = null;
			SearchActivity.selectedTabIndex = 0;
			SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, simple).setup().get();
			search(activity, 0, "truth");
			View card = activity.binding.recyclerView.getChildAt(0);
			assertEquals("3 John 1:1", ((TextView) card.findViewById(R.id.search_result_card_title_text_view)).getText().toString());
		}
		finally
		{
			// Remove the override so other tests get the real tracker.
			WindowInfoTracker.Companion.reset();
		}
	}

	@Test
	public void aSearchWithoutAPositionOpensAfterTheCurrentBookTabWasChosen() throws Exception
	{
		startWithSampleBible();
		Context app = ApplicationProvider.getApplicationContext();
		// On a dual-screen device the reader's search hands over to this screen, with the reader's position if it has one.
		WindowInfoTracker.Companion.overrideDecorator(tracker -> window -> FlowKt.flowOf(new WindowLayoutInfo(List.of(new Hinge()))));
		try
		{
			// The first handover passes a position, so the current-book tab exists at index 3.
			// Choosing it and then tearing the activity down leaves that choice behind.
			ActivityController<SearchActivity> withBook = handedOver(new Intent(app, AdvancedSearchActivity.class).putExtra("searchPosition", new BiblePosition(0, 0, 0)));
			withBook.get().binding.scopeTabStrip.getTabAt(3).view.performClick(); // the current book's tab
			withBook.pause().stop().destroy();

			// With no position only three tabs are shown. The stored index 3 would be out of
			// range, and the first tab is selected instead.
			SearchActivity activity = handedOver(new Intent(app, AdvancedSearchActivity.class)).get();
			assertTrue(activity.binding.scopeTabStrip.isShown());
			assertEquals(3, activity.binding.scopeTabStrip.getTabCount());
			assertEquals(0, activity.binding.scopeTabStrip.getSelectedTabPosition());
		}
		finally
		{
			WindowInfoTracker.Companion.reset();
		}
	}

	/** Opens the study search with the intent and the search screen it hands over to. */
	private static ActivityController<SearchActivity> handedOver(Intent study)
	{
		// The study screen finishes and hands over asynchronously, so the intent is read only
		// after it is finishing.
		AdvancedSearchActivity activity = Robolectric.buildActivity(AdvancedSearchActivity.class, study).setup().get();
		BackEndRule.await(activity::isFinishing);
		return Robolectric.buildActivity(SearchActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
	}

	/** A vertical hinge across the middle of a flat device. */
	private static final class Hinge implements FoldingFeature
	{
		/**
		 * The bounds are a zero-width line at x = 500 running the full 1000 px height.
		 */
		@Override public Rect getBounds() { return new Rect(500, 0, 500, 1000); }
		@Override public boolean isSeparating() { return true; }
		@Override public OcclusionType getOcclusionType() { return OcclusionType.NONE; }
		@Override public Orientation getOrientation() { return Orientation.VERTICAL; }
		@Override public State getState() { return State.FLAT; }
	}
}
