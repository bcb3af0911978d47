/*
 * Tests the daily readings screen. Start-up is run first and awaited until it starts its next
 * screen, and only then is the readings screen built. That screen lists one card per served day,
 * stores the days as a playlist, and a card's go button starts the reader on that playlist at the
 * card's section.
 */
package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.BackEndRule;
import com.jalrafen.audiobible.data.usercontent.Playlist;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.manager.Managers;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DailyReadingsActivityTest
{
	@Rule
	public BackEndRule backEnd = new BackEndRule();

	@Test
	public void readingsOfTheServedDaysOpenAsAPlaylistInTheReader()
	{
		InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
		BackEndRule.await(() -> shadowOf(init).getNextStartedActivity() != null);

		DailyReadingsActivity activity = Robolectric.buildActivity(DailyReadingsActivity.class).setup().get();
		// Exactly two cards are awaited, one for each day the server serves.
		BackEndRule.await(() -> activity.binding.cardListRecyclerView.getAdapter() != null
				&& activity.binding.cardListRecyclerView.getAdapter().getItemCount() == 2);

		// The playlist of the served days is stored with the user's playlists.
		Playlist stored = Managers.get(UserContentManager.class).findPlaylist(activity.playlist.uuid);
		assertNotNull(stored);
		// The stored playlist has one section per served day.
		assertEquals(2, stored.sections.size());

		RecyclerView list = activity.binding.cardListRecyclerView;
		// Without a measure and layout pass the list has no view holders, and
		// findViewHolderForAdapterPosition would return null.
		list.measure(0, 0);
		list.layout(0, 0, 1000, 2000);
		// Cards list the last day first: the second card is the first day.
		RecyclerView.ViewHolder card = list.findViewHolderForAdapterPosition(1);
		((DailyReadingsActivity.DailyReadingCardViewHolder) card).binding.dailyReadingCardGoButton.performClick();

		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("newPlaylist", opened.getAction());
		assertEquals(activity.playlist.uuid, opened.getStringExtra("playlistUUID"));
		// The first day is section 0; the default of -1 keeps a missing extra from passing as
		// section 0.
		assertEquals(0, opened.getIntExtra("playlistSection", -1));
	}
}
