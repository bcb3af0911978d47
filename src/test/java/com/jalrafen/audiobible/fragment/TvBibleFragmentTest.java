package com.jalrafen.audiobible.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Looper;


import com.jalrafen.audiobible.BackEndRule;
import com.jalrafen.audiobible.TvStart;
import com.jalrafen.audiobible.activity.TvBiblePurchaseActivity;
import com.jalrafen.audiobible.activity.TvMainActivity;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.manager.Managers;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;


@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television", shadows = TvBibleFragmentTest.DeviceMediaPlayer.class)
public class TvBibleFragmentTest
{
	/** The device's player has playback parameters, as every player since Android 6 has. */
	@Implements(MediaPlayer.class)
	public static class DeviceMediaPlayer extends ShadowMediaPlayer
	{
		@Implementation
		protected PlaybackParams getPlaybackParams()
		{
			return new PlaybackParams();
		}
	}

	@Rule public BackEndRule backEnd = new BackEndRule();

	private ActivityController<TvMainActivity> home;

	/** The user leaves the TV home: its Bible page stops listening, so a later test's player events do not reach it. */
	@After
	public void leaveHome()
	{
		if (home != null)
			home.pause().stop().destroy();
	}

	/** A fresh TV start: the program installs the bundled sample Bible, and the Bible page makes it current; returns that page. */
	private TvBibleFragment biblePage() throws Exception
	{
		Intent next = TvStart.launch(null);
		// The device decodes every chapter file as a minute of audio.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));

		home = Robolectric.buildActivity(TvMainActivity.class, next).setup();
		TvBibleFragment page = (TvBibleFragment) ((TvMainActivity.TvFragmentPagerAdapter) home.get().binding.tvMainViewPager.getAdapter()).fragments.get(1);
		BackEndRule.await(() -> page.binding != null && page.versePositions != null);
		return page;
	}

	@Test
	public void showsTheChapterAndPlaysItsAudio() throws Exception
	{
		TvBibleFragment page = biblePage();

		assertEquals(31, page.binding.tvBibleRecyclerView.getAdapter().getItemCount());
		assertTrue(page.chapterPositions.get(0).getPlainText().startsWith("In the beginning"));
		assertEquals("Genesis 1 : 1", page.binding.tvBiblePositionButton.getText().toString());

		page.binding.tvBibleNextVerseButton.performClick();
		page.binding.tvBiblePlayButton.performClick();
		// It plays from the chosen verse.
		BackEndRule.await(() -> page.audioServiceHelper.isPlayingSource("bible")
				&& page.audioServiceHelper.service.mediaPlayer.getCurrentPosition() >= page.verseTimingMarks[1]);
		assertTrue(page.audioServiceHelper.service.filePath.endsWith("kjv_sample_audio/01001.mp3"));
		assertEquals("Genesis 1 : 2", page.binding.tvBiblePositionButton.getText().toString());
	}

	@Test
	public void playbackStopsAfterTheLastVerseOfTheLastChapter() throws Exception
	{
		TvBibleFragment page = biblePage();
		// Genesis 1, Genesis 2, Psalms 1, then 3 John 1, the sample's last chapter.
		for (int i = 0; i < 3; i++)
			page.binding.tvBibleNextChapterButton.performClick();
		assertEquals("3 John 1 : 1", page.binding.tvBiblePositionButton.getText().toString());

		page.binding.tvBiblePlayButton.performClick();
		BackEndRule.await(() -> page.audioServiceHelper.isPlayingSource("bible"));
		// The chapter's minute of audio runs out at its last verse; there is no next chapter to go on to.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals("3 John 1 : 14", page.binding.tvBiblePositionButton.getText().toString());
		assertFalse(page.audioServiceHelper.isPlayingSource("bible"));
	}

	@Test
	public void audioOutsideTheFreeBooksAsksForAPurchase() throws Exception
	{
		TvBibleFragment page = biblePage();
		Managers.get(Library.class).currentBible.freeBooks.clear();

		page.binding.tvBiblePlayButton.performClick();

		Intent prompt = shadowOf(page.requireActivity()).getNextStartedActivity();
		assertEquals(TvBiblePurchaseActivity.class.getName(), prompt.getComponent().getClassName());
		assertEquals("audio", prompt.getStringExtra("mode"));
		assertFalse(page.audioServiceHelper.isPlayingSource("bible"));
	}
}
