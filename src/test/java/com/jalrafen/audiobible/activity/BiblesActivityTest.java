package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.BackEndRule;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.manager.Managers;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BiblesActivityTest
{
	@Rule public BackEndRule backEnd = new BackEndRule();

	@Test
	public void listsTheServersBiblesAndDownloadsOne()
	{
		InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
		BackEndRule.await(init::isFinishing);
		Library library = Managers.get(Library.class);
		assertTrue(library.getBibles().isEmpty());

		BiblesActivity activity = Robolectric.buildActivity(BiblesActivity.class).setup().get();
		RecyclerView list = activity.findViewById(org.dortefen.lcmbible.R.id.card_list_recycler_view);
		BackEndRule.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 2);
		list.measure(0, 0);
		list.layout(0, 0, 1000, 2000);
		View card = list.getLayoutManager().findViewByPosition(2);
		assertEquals("King James Version (sample)", ((TextView) card.findViewById(org.dortefen.lcmbible.R.id.title)).getText().toString());
		card.performClick();

		Intent details = shadowOf(activity).getNextStartedActivity();
		BibleDetailsActivity detailsActivity = Robolectric.buildActivity(BibleDetailsActivity.class, details).setup().get();
		detailsActivity.findViewById(org.dortefen.lcmbible.R.id.bible_details_primary_button).performClick();
		BackEndRule.await(() -> library.getCurrentBible() != null);
		// The server's Bible is installed from its download and is now the current one.
		assertEquals("kjv_sample", library.getCurrentBible().id);
		assertTrue(detailsActivity.isFinishing());
	}
}
