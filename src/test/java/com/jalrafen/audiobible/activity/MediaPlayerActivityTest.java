package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.test.core.app.ApplicationProvider;

import com.jalrafen.audiobible.BackEndRule;
import com.jalrafen.audiobible.app.MediaPlayerService;
import com.jalrafen.audiobible.cast.CastManager;
import com.jalrafen.audiobible.data.parser.FeedType;
import com.jalrafen.audiobible.data.parser.item.MediaItem;
import com.jalrafen.audiobible.manager.Managers;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerActivityTest
{
	@Rule
	public BackEndRule backEnd = new BackEndRule();

	@Test
	public void audioFeedItemPlaysTheStreamOnThePlayerService() throws Exception
	{
		InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
		BackEndRule.await(init::isFinishing);

		ItemsListActivity feed = ItemsListActivityTest.openFeed("audio.xml", FeedType.MEDIA_AUDIO);
		ItemsListActivityTest.clickFirstItem(feed);
		Intent opened = shadowOf(feed).getNextStartedActivity();
		assertEquals(MediaPlayerActivity.class.getName(), opened.getComponent().getClassName());
		MediaItem item = opened.getParcelableExtra("mediaItem");

		// Binding the player service hands out the running service's binder, as the system does.
		Application app = ApplicationProvider.getApplicationContext();
		Intent bind = new Intent(app, MediaPlayerService.class);
		MediaPlayerService service = Robolectric.setupService(MediaPlayerService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.onBind(bind));

		MediaPlayerActivity player = Robolectric.buildActivity(MediaPlayerActivity.class, opened).setup().get();
		BackEndRule.await(() -> player.lastPlayer != null);

		ExoPlayer exo = service.player;
		String entry = ((MediaPlayerActivity.MediaPlaylistEntry) player.playlistEntries.get(player.playlistIndex)).url;
		assertEquals(entry, exo.getCurrentMediaItem().localConfiguration.uri.toString());
		assertEquals(item.url, ((MediaPlayerActivity.MediaPlaylistEntry) player.playlistEntries.get(player.playlistEntries.size() - 1)).url);
		assertTrue(exo.getPlayWhenReady());
		assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size());

		// No cast session here: playback stays on this device.
		assertFalse(Managers.get(CastManager.class).isCasting());
	}
}
