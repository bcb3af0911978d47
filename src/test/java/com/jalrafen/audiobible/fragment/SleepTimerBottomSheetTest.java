/*
 * Plays Bible audio with BibleTab.Player installed as a shadow, picks a sleep timer choice from a
 * sheet opened through the drawer menu, and advances time with BibleTab.pass to find when playback
 * stops. Each test's media info provider sets the audio length, so only the timer or the chapter's
 * end can pause playback. The second test checks that a later choice replaces an earlier one, and
 * the third that end of chapter leaves the position and turns the timer mode off.
 */
package com.jalrafen.audiobible.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.jalrafen.audiobible.BackEndRule;
import com.jalrafen.audiobible.BibleTab;
import com.jalrafen.audiobible.ComposeNodes;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.app.SleepTimerService;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.widget.SectionedListAdapter;

import org.dortefen.lcmbible.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BibleTab.Player.class)
public class SleepTimerBottomSheetTest
{
	@Rule public BackEndRule backEnd = new BackEndRule();

	/**
	 * Clicks the drawer row titled with the sleep timer string, then clicks the given label inside
	 * the sheet found under the tag "SleepTimerBottomSheet"; a 100 ms pass follows each click.
	 */
	private static void openSheetAndChoose(MainActivity main, String choice)
	{
		// The drawer's sleep timer row opens the sheet.
		ListView list = ((PlayerMenuFragment) main.getSupportFragmentManager().findFragmentById(R.id.player_menu_fragment)).mainBinding.playerMenuListView;
		// The loop does not stop at the first match, so every row with that title is clicked.
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i) instanceof SectionedListAdapter.ItemInfo
					&& main.getString(R.string.sleep_timer_title).equals(((SectionedListAdapter.ItemInfo) list.getItemAtPosition(i)).title))
				list.performItemClick(null, i, list.getItemIdAtPosition(i));
		BibleTab.pass(100);
		SleepTimerBottomSheet sheet = (SleepTimerBottomSheet) main.getSupportFragmentManager().findFragmentByTag("SleepTimerBottomSheet");
		ComposeNodes.click(sheet.getDialog().getWindow().getDecorView(), choice);
		BibleTab.pass(100);
	}

	@Test
	public void aFifteenMinuteTimerPausesTheBibleAudioAtItsEnd() throws Exception
	{
		// Audio longer than the timer, so only the timer can stop it.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(20 * 60_000, 0));
		MainActivity main = BibleTab.open(backEnd, new BiblePosition(0, 0, 0)).get();
		PlayerFragment shown = main.getBiblePlayerFragment();
		shown.binding.playPauseButton.performClick();

		openSheetAndChoose(main, main.getString(R.string.sleep_timer_minutes_format, 15));

		// 15 * 60_000 - 2_000 = 898,000 ms, just short of the 900,000 ms timer, so audio still
		// plays. The next 3,000 ms reach 901,000 ms, past the timer's end.
		BibleTab.pass(15 * 60_000 - 2_000);
		assertTrue(shown.isPlaying());
		BibleTab.pass(3_000);
		assertFalse(shown.isPlaying());
	}

	@Test
	public void choosingAnotherDurationCountsDownOnlyTheNewOne() throws Exception
	{
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(20 * 60_000, 0));
		MainActivity main = BibleTab.open(backEnd, new BiblePosition(0, 0, 0)).get();
		PlayerFragment shown = main.getBiblePlayerFragment();
		shown.binding.playPauseButton.performClick();

		// Thirty minutes, then at once fifteen instead: the sheet stops the first timer and starts the second.
		openSheetAndChoose(main, main.getString(R.string.sleep_timer_minutes_format, 30));
		openSheetAndChoose(main, main.getString(R.string.sleep_timer_minutes_format, 15));

		// Two countdowns at once would have paused the audio after seven and a half minutes.
		BibleTab.pass(15 * 60_000 - 2_000);
		assertTrue(shown.isPlaying());
		BibleTab.pass(3_000);
		assertFalse(shown.isPlaying());
	}

	@Test
	public void endOfChapterStopsWhereTheChapterAudioEnds() throws Exception
	{
		// A 16,000 ms chapter ends well inside the 20,000 ms passed below.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(16_000, 0));
		MainActivity main = BibleTab.open(backEnd, new BiblePosition(0, 0, 0)).get();
		PlayerFragment shown = main.getBiblePlayerFragment();
		shown.binding.playPauseButton.performClick();
		openSheetAndChoose(main, main.getString(R.string.sleep_timer_end_of_chapter));

		// Without the timer the next chapter (Genesis 2) would play on.
		BibleTab.pass(20_000);
		assertFalse(shown.isPlaying());
		// The chapter stays 0, the one that was opened, and the service's mode is back to OFF once
		// the end-of-chapter stop has fired.
		assertEquals(0, shown.currentPosition().chapter);
		assertEquals(SleepTimerService.SleepTimerMode.OFF, shown.sleepTimerService.mode);
	}
}
