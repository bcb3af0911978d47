package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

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
		if (query != null)
			activity.binding.searchInput.setText(query);
		else
			activity.binding.scopeTabStrip.getTabAt(tab).select();
		BackEndRule.await(() -> !activity.searcher.searchTask.active);
		shadowOf(Looper.getMainLooper()).idle();
		return activity.adapter.items.size();
	}

	@Test
	public void searchesTheCurrentBibleInAllBooksATestamentAndTheCurrentBook() throws Exception
	{
		startWithSampleBible();
		SearchActivity.searchQuery = null;
		SearchActivity.selectedTabIndex = 0;
		Intent intent = new Intent(ApplicationProvider.getApplicationContext(), SearchActivity.class)
				.putExtra("searchPosition", new BiblePosition(0, 0, 0));
		SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();

		assertEquals(5, search(activity, 0, "truth"));
		View card = activity.binding.recyclerView.getChildAt(0);
		assertEquals("3 John 1:1", ((TextView) card.findViewById(R.id.search_result_card_title_text_view)).getText().toString());
		assertTrue(((TextView) card.findViewById(R.id.search_result_card_description_text_view)).getText().toString().contains("truth"));
		// A result opens the reader at its verse.
		card.performClick();
		Intent reader = shadowOf(activity).getNextStartedActivity();
		assertEquals("newPosition", reader.getAction());
		assertEquals(new BiblePosition(2, 0, 0).toString(), reader.getParcelableExtra("positionStart").toString());

		assertEquals(0, search(activity, 1, null));
		assertEquals(View.VISIBLE, activity.binding.noResultsContainer.getVisibility());
		assertEquals(5, search(activity, 2, null));
		assertEquals(0, search(activity, 3, null));
		assertEquals(7, search(activity, 3, "light"));
	}
}
