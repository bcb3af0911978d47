/*
 * Robolectric tests for the Bible tab's player. They check that the chapter opens at the given
 * verse, that playback moves the shown verse along the timing marks, and that media keys,
 * headphone unplugging and an incoming call each pause the audio. The call-state permission is
 * granted before the back end starts.
 */
package com.jalrafen.audiobible.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import androidx.test.core.app.ApplicationProvider;

import com.jalrafen.audiobible.BackEndRule;
import com.jalrafen.audiobible.BibleTab;
import com.jalrafen.audiobible.data.bible.BiblePosition;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.rules.RuleChain;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlayerFragmentTest
{
	/**
	 * Not a rule by itself; it runs inside the chain below, so the permission grant comes first.
	 */
	public BackEndRule backEnd = new BackEndRule();
	// A phone whose user granted the call-state permission the app asks for, before the audio service starts.
	@Rule public RuleChain rules = RuleChain.outerRule(new ExternalResource()
	{
		@Override
		protected void before()
		{
			shadowOf((Application) ApplicationProvider.getApplicationContext()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		}
	}).around(backEnd);

	@Test
	public void bibleTabShowsTheChapterOfTheInstalledBibleAtThePosition() throws Exception
	{
		PlayerFragment shown = BibleTab.open(backEnd, new BiblePosition(0, 0, 2)).get().getBiblePlayerFragment();

		assertEquals(2, shown.binding.bookView.getCurrentVerseIndex());
		assertTrue(shown.binding.bookView.getVerses().get(0).getPlainText().startsWith("In the beginning"));
		// The verse button shows the one-based verse number, so index 2 reads "3".
		assertEquals("3", shown.binding.verseButton.getText().toString());
	}

	@Test
	@Config(shadows = BibleTab.Player.class)
	public void playingMovesTheVerseAlongTheTimingMarks() throws Exception
	{
		// Every source reports a 16 000 ms duration with no preparation delay, so playback can run
		// through the marks.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(16_000, 0));
		PlayerFragment shown = BibleTab.open(backEnd, new BiblePosition(0, 0, 0)).get().getBiblePlayerFragment();
		shown.binding.playPauseButton.performClick();
		assertTrue(shown.isPlaying());

		// Advances the clock 1.8 s so playback passes several marks.
		BibleTab.pass(1_800);
		int at = shown.audioServiceHelper.service.mediaPlayer.getCurrentPosition();
		int verse = shown.binding.bookView.getCurrentVerseIndex();
		// The tab shows the verse whose timing mark (every 0.5 s from 0.25 s) the audio passed last; it reads the
		// audio's position every 0.25 s.
		assertTrue(at > 750 && verse > 0);
		// Both results are accepted because the position is read only every 0.25 s: at 1800 ms,
		// (1800-250)/500 gives verse 3, while one poll behind (1800-500)/500 gives 2.
		assertTrue(verse == (at - 250) / 500 || verse == (at - 500) / 500);
		assertEquals(String.valueOf(verse + 1), shown.binding.verseButton.getText().toString());
	}

	@Test
	@Config(shadows = BibleTab.Player.class)
	public void mediaButtonsStopKeyHeadsetUnplugAndCallPauseTheBibleAudio() throws Exception
	{
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(16_000, 0));
		Application app = ApplicationProvider.getApplicationContext();
		PlayerFragment shown = BibleTab.open(backEnd, new BiblePosition(0, 0, 0)).get().getBiblePlayerFragment();

		// A headset's pause key, as the system hands it to the media-button receiver.
		shown.binding.playPauseButton.performClick();
		assertTrue(shown.isPlaying());
		// A key-down pause event, as the system broadcasts it.
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE)));
		// Advancing 100 ms lets the broadcast and the pause it causes run before the check.
		BibleTab.pass(100);
		assertFalse(shown.isPlaying());

		// The STOP key, which the notification's delete action also sends.
		shown.binding.playPauseButton.performClick();
		assertTrue(shown.isPlaying());
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP)));
		BibleTab.pass(100);
		assertFalse(shown.isPlaying());

		// The headphones are unplugged.
		shown.binding.playPauseButton.performClick();
		assertTrue(shown.isPlaying());
		app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		BibleTab.pass(100);
		assertFalse(shown.isPlaying());

		// A call comes in.
		shown.binding.playPauseButton.performClick();
		assertTrue(shown.isPlaying());
		// Ringing is set on the shadow telephony manager; the app can only notice it because
		// READ_PHONE_STATE was granted.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
		BibleTab.pass(100);
		assertFalse(shown.isPlaying());
	}
}
