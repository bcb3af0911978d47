/*
 * Tests the media player screen with the player service and the test back end: audio from a feed,
 * pause, seek and resume, video with captions, playback errors, and reporting a rental's start.
 * play registers the running service's binder for the bind intent before the screen is built, so
 * the screen gets the same player the tests then inspect. The player works as time passes, so
 * playUntil advances time in steps of 10 while it waits. Each test calls start first, so the
 * program and the back end are up before a player opens.
 */
package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.jalrafen.audiobible.BackEndRule;
import com.jalrafen.audiobible.BibleTab;
import com.jalrafen.audiobible.app.MediaPlayerService;
import com.jalrafen.audiobible.cast.CastManager;
import com.jalrafen.audiobible.data.parser.FeedType;
import com.jalrafen.audiobible.data.parser.Parser;
import com.jalrafen.audiobible.data.parser.item.MediaItem;
import com.jalrafen.audiobible.fragment.ItemsListAbsFragment;
import com.jalrafen.audiobible.manager.Managers;

import org.dortefen.lcmbible.R;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerActivityTest
{
	@Rule
	public BackEndRule backEnd = new BackEndRule();

	static void start()
	{
		BackEndRule.startProgram();
	}

	/** The intent of a menu's "audio" or "video" action (DynamicMenuActionHandler), for a file of the stand-in. */
	static Intent menuItem(String extra, String path, String title)
	{
		Intent intent = new Intent(ApplicationProvider.getApplicationContext(), MediaPlayerActivity.class);
		intent.putExtra(extra, URI.create(Parser.getFeedsUrl()).resolve(path).toString());
		intent.putExtra("mediaTitle", title);
		// The title also serves as the key under which the start time is kept.
		intent.putExtra("startTimeKey", title);
		return intent;
	}

	/** Opens the player; binding the player service hands out the running service's binder, as the system does. */
	static MediaPlayerActivity play(Intent intent)
	{
		Application app = ApplicationProvider.getApplicationContext();
		Intent bind = new Intent(app, MediaPlayerService.class);
		// setupService creates the service and runs its onCreate, so the binder it returns is for
		// a running service.
		MediaPlayerService service = Robolectric.setupService(MediaPlayerService.class);
		// Without this registration bindService from the activity would not deliver this service's
		// binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.onBind(bind));
		MediaPlayerActivity player = Robolectric.buildActivity(MediaPlayerActivity.class, intent).setup().get();
		// lastPlayer is set once the activity has hold of the service's player; tests need it
		// before they look at playback.
		BackEndRule.await(() -> player.lastPlayer != null);
		return player;
	}

	/** Lets the clock run on in small steps (the player's thread waits on it) until the condition holds. */
	static void playUntil(BooleanSupplier condition)
	{
		// Each poll first lets 10 pass on the clock and then checks, so the player's thread can
		// move on between checks.
		BackEndRule.await(() -> {
			BibleTab.pass(10);
			return condition.getAsBoolean();
		});
	}

	@Test
	public void audioFeedItemPlaysTheStreamOnThePlayerService() throws Exception
	{
		start();
		ItemsListActivity feed = ItemsListActivityTest.openFeed("audio.xml", FeedType.MEDIA_AUDIO);
		ItemsListActivityTest.clickFirstItem(feed);
		Intent opened = shadowOf(feed).getNextStartedActivity();
		assertEquals(MediaPlayerActivity.class.getName(), opened.getComponent().getClassName());
		MediaItem item = opened.getParcelableExtra("mediaItem");

		MediaPlayerActivity player = play(opened);
		// The ExoPlayer inside the service, reached through the activity's binder, is the one
		// actually playing.
		ExoPlayer exo = player.serviceBinder.getService().player;
		// The URL the player is playing must match the playlist entry at the current index.
		String entry = ((MediaPlayerActivity.MediaPlaylistEntry) player.playlistEntries.get(player.playlistIndex)).url;
		assertEquals(entry, exo.getCurrentMediaItem().localConfiguration.uri.toString());
		// The clicked feed item is the last entry of the playlist the screen built.
		assertEquals(item.url, ((MediaPlayerActivity.MediaPlaylistEntry) player.playlistEntries.get(player.playlistEntries.size() - 1)).url);
		assertTrue(exo.getPlayWhenReady());
		Application app = ApplicationProvider.getApplicationContext();
		// The playing service shows exactly one notification.
		assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size());

		// No cast session here: playback stays on this device.
		assertFalse(Managers.get(CastManager.class).isCasting());
	}

	@Test
	public void controlsPauseSeekAndResumeThePlayer()
	{
		start();
		MediaPlayerActivity player = play(menuItem("audioURL", "/media/audio/kjv_sample/01001.mp3", "Genesis 1"));
		ExoPlayer exo = player.serviceBinder.getService().player;
		// Seeking and pausing are checked only after the media has been prepared.
		playUntil(() -> player.mediaReady);

		player.playPauseButton.performClick();
		assertFalse(exo.getPlayWhenReady());
		assertFalse(player.playing);

		// A drag of the seek bar to 0:05 moves the player there.
		player.onStartTrackingTouch(player.seekBar);
		player.seekBar.setProgress(5_000);
		player.onStopTrackingTouch(player.seekBar);
		// 5,000 ms is shown as "00:05" as minutes and seconds.
		assertEquals(5_000, exo.getCurrentPosition());
		assertEquals("00:05", player.positionText.getText().toString());

		player.playPauseButton.performClick();
		assertTrue(exo.getPlayWhenReady());
		assertTrue(player.playing);
	}

	@Test
	public void videoItemShowsItsPictureAndCaptions()
	{
		start();
		// The feed's mp4 entry, with its captions (the newer HLS entry is listed first).
		ItemsListActivity feed = ItemsListActivityTest.openFeed("video.xml", FeedType.MEDIA_VIDEO);
		ItemsListActivityTest.clickFirstItem(feed);
		// The first row's started intent is discarded so the next intent read is that of row 1,
		// the mp4 entry.
		shadowOf(feed).getNextStartedActivity();
		RecyclerView list = ((ItemsListAbsFragment) feed.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).getRecyclerView();
		list.findViewHolderForAdapterPosition(1).itemView.performClick();
		MediaPlayerActivity player = play(shadowOf(feed).getNextStartedActivity());
		ExoPlayer exo = player.serviceBinder.getService().player;
		playUntil(() -> player.mediaReady);

		View root = player.videoBinding.getRoot();
		// A fixed 1280 by 720 layout gives the views real sizes, so the widths checked below are
		// above zero.
		root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1280, 720);
		assertTrue(player.surfaceView.getWidth() > 0 && player.subtitleView2.getWidth() > 0);
		assertEquals(View.VISIBLE, player.captionsButton.getVisibility());

		// The captions button turns the feed's captions on.
		player.captionsButton.performClick();
		// Captions are turned on by making English the preferred text language of the player's
		// track selection.
		assertEquals("en", exo.getTrackSelectionParameters().preferredTextLanguages.get(0));
	}

	@Test
	public void aPlaybackErrorShowsItsDialogWhoseOkClosesThePlayer()
	{
		start();
		// A file that holds no media.
		MediaPlayerActivity player = play(menuItem("audioURL", "/feeds/news.json", "Not audio"));
		// The error dialog appears only after the player has tried the file, so time keeps passing
		// until some dialog exists.
		playUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(player.getString(R.string.playback_error), shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets time pass once more so the close started by OK has taken effect before the check.
		BibleTab.pass(10);
		assertTrue(player.isFinishing());
	}

	@Test
	public void anAudioFileMissingOnTheServerShowsThePlaybackError()
	{
		start();
		// A chapter file the stand-in does not hold: it answers 404.
		MediaPlayerActivity player = play(menuItem("audioURL", "/media/audio/kjv_sample/99001.mp3", "Missing chapter"));
		playUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

		assertEquals(player.getString(R.string.playback_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void aRentedVideoSendsItsStartToTheBackEnd() throws Exception
	{
		start();
		BackEndRule.signIn("demo@example.org", "demo");

		// The store's intent for a rented film (ResourceActivityHelper.startMediaPlayer).
		Intent intent = menuItem("videoURL", "/feeds/media/sample-720.mp4", "The Gospel Film");
		intent.putExtra("rentalId", "gospel_film_rent");
		// Taken before playback starts, so the start time the server stores cannot be earlier.
		long before = System.currentTimeMillis();
		MediaPlayerActivity player = play(intent);
		Path db = backEnd.dataDir.resolve("state/db.json");
		// The wait ends once the stored state file exists and mentions the rental id.
		BackEndRule.await(() -> Files.exists(db) && read(db).contains("gospel_film_rent"));

		// The film's rental option gives 48 viewing hours from the start.
		JSONObject rental = new JSONObject(read(db)).getJSONObject("rentals").getJSONObject("u-demo").getJSONObject("gospel_film_rent");
		assertTrue(rental.getLong("startTime") >= before);
		// 48 hours are 48 × 3,600,000 = 172,800,000 ms after the stored start time.
		assertEquals(rental.getLong("startTime") + 48 * 3_600_000L, rental.getLong("expiryTime"));
		assertFalse(player.hasRental);
	}

	/**
	 * Turns IOException into AssertionError so the method can be called inside BooleanSupplier
	 * lambdas, which cannot throw checked exceptions.
	 */
	static String read(Path file)
	{
		try
		{
			return Files.readString(file);
		}
		catch (IOException e)
		{
			throw new AssertionError(e);
		}
	}
}
