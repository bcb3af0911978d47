package com.jalrafen.audiobible;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.jalrafen.audiobible.activity.InitActivity;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.fragment.PlayerFragment;
import com.jalrafen.audiobible.manager.Managers;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/**
 * Starts the program, makes the bundled sample Bible the current one and opens the Bible tab at a position.
 */
public final class BibleTab
{
	/** The host's media player, with the playback speed a device's player keeps (Robolectric's gives none). */
	@Implements(MediaPlayer.class)
	public static class Player extends ShadowMediaPlayer
	{
		private PlaybackParams params = new PlaybackParams();

		@Implementation
		protected PlaybackParams getPlaybackParams()
		{
			return params;
		}

		@Implementation
		protected void setPlaybackParams(PlaybackParams params)
		{
			this.params = params;
		}
	}

	/** Starts the program (which installs the bundled sample Bible) and makes the sample Bible the current one. */
	public static Library install(BackEndRule backEnd) throws Exception
	{
		InitActivity init = BackEndRule.startProgram();
		while (shadowOf(init).getNextStartedActivity() != null) // the launcher's own screens
			;
		return currentSample();
	}

	/** Makes the bundled sample Bible, which the program's start installed, the current one (as the home screen's first run does). */
	public static Library currentSample()
	{
		Library library = Managers.get(Library.class);
		library.setCurrentBible("kjv_sample");
		return library;
	}

	/** Makes the sample Bible current, then opens the home screen's Bible tab at the position, as a "newPosition" request does. */
	public static ActivityController<MainActivity> open(BackEndRule backEnd, BiblePosition position) throws Exception
	{
		install(backEnd);

		Intent intent = new Intent(ApplicationProvider.getApplicationContext(), MainActivity.class).setAction("newPosition");
		intent.putExtra("positionStart", position);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
		PlayerFragment shown = main.get().getBiblePlayerFragment();
		BackEndRule.await(() -> shown.binding != null && !shown.binding.bookView.getVerses().isEmpty());
		return main;
	}

	/** Lets the main looper's clock run on, so frames are drawn and delayed work runs. */
	public static void pass(long millis)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
