/*
 * Tests the car media library service through a media3 MediaBrowser connected inside the test
 * process. connect() starts the program and creates the service with Robolectric. It then
 * registers the service's binder with the shadow application so that binding the token's component
 * reaches it, and builds the browser. disconnect() releases the browser before destroying the
 * service. done() turns each browser future into its value.
 */
package com.jalrafen.audiobible.automotive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import androidx.media3.common.MediaItem;
import androidx.media3.session.LibraryResult;
import androidx.media3.session.MediaBrowser;
import androidx.media3.session.MediaLibraryService;
import androidx.media3.session.SessionToken;
import androidx.test.core.app.ApplicationProvider;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.jalrafen.audiobible.BackEndRule;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AutomotiveServiceTest
{
	@Rule
	public BackEndRule backEnd = new BackEndRule();

	/**
	 * Waits until the future is done, so get() returns at once or throws the failure wrapped in an
	 * ExecutionException.
	 */
	private static <T> T done(ListenableFuture<T> future) throws Exception
	{
		BackEndRule.await(future::isDone);
		return future.get();
	}

	/**
	 * String.valueOf turns an absent title into the text null instead of throwing.
	 */
	private static List<String> titles(LibraryResult<ImmutableList<MediaItem>> result)
	{
		List<String> titles = new ArrayList<>();
		for (MediaItem item : result.value)
			titles.add(String.valueOf(item.mediaMetadata.title));
		return titles;
	}

	private ServiceController<AutomotiveService> controller;
	private AutomotiveService service;
	private MediaBrowser browser;

	@Before
	public void connect() throws Exception
	{
		// The car starts the service right after the program's start, before the organisation's menu may have come.
		BackEndRule.startProgram();

		// The car host binds the service as a media3 browser does.
		Application app = ApplicationProvider.getApplicationContext();
		ComponentName component = new ComponentName(app, AutomotiveService.class);
		controller = Robolectric.buildService(AutomotiveService.class).create();
		service = controller.get();
		// Without this registration the shadow application would not bind the component, and the
		// browser built next would never connect.
		shadowOf(app).setComponentNameAndServiceForBindService(component, service.onBind(new Intent(MediaLibraryService.SERVICE_INTERFACE)));
		browser = done(new MediaBrowser.Builder(app, new SessionToken(app, component)).buildAsync());
	}

	@After
	public void disconnect()
	{
		// Both checks cover a connect() that failed partway, leaving the browser or controller
		// unset.
		if (browser != null)
			browser.release();
		if (controller != null)
			controller.destroy();
	}

	@Test
	public void carBrowsesTheMenuFeedsAndPlaysAnItem() throws Exception
	{
		LibraryResult<MediaItem> root = done(browser.getLibraryRoot(null));
		assertEquals(AutomotiveService.ROOT_ID, root.value.mediaId);

		// The menu's car actions (the shipped menu's until the organisation's comes): the audio feeds, not the news feed.
		LibraryResult<ImmutableList<MediaItem>> feeds = done(browser.getChildren(root.value.mediaId, 0, 100, null));
		// The order matters: the category feed is index 0 and the audio feed index 1, and the
		// calls below pick them by those indexes.
		assertEquals(List.of("Feeds", "Sample audio"), titles(feeds));

		// The category feed lists its audio categories; the audio feed its items.
		LibraryResult<ImmutableList<MediaItem>> categories = done(browser.getChildren(feeds.value.get(0).mediaId, 0, 100, null));
		assertTrue(titles(categories).contains("Audio"));
		LibraryResult<ImmutableList<MediaItem>> items = done(browser.getChildren(feeds.value.get(1).mediaId, 0, 100, null));
		assertEquals(3, items.value.size());

		// Only the item goes to the session, so the service has to resolve the stream from the
		// item's media id.
		browser.setMediaItem(items.value.get(0));
		browser.prepare();
		browser.play();
		// The session's player gets its item asynchronously, so the test waits for it before
		// reading it.
		BackEndRule.await(() -> service.getSessions().get(0).getPlayer().getCurrentMediaItem() != null);
		MediaItem playing = service.getSessions().get(0).getPlayer().getCurrentMediaItem();
		// The chosen item's stream on the stand-in (the browser sent only its id).
		assertEquals(items.value.get(0).mediaId, AutomotiveService.PLAY_PREFIX + playing.localConfiguration.uri);
		assertTrue(playing.localConfiguration.uri.toString().startsWith("http://127.0.0.1:8377/media/audio/kjv_sample/"));
		assertTrue(service.getSessions().get(0).getPlayer().getPlayWhenReady());
	}

	@Test
	public void feedErrorGivesAnErrorResult() throws Exception
	{
		// The id names a feed file the back end lacks. Asking for the item gives a bad-value
		// result, while listing its children gives an I/O error.
		LibraryResult<MediaItem> missing = done(browser.getItem("feed|MEDIA_AUDIO|http://127.0.0.1:8377/feeds/missing.xml"));
		assertEquals(LibraryResult.RESULT_ERROR_BAD_VALUE, missing.resultCode);
		LibraryResult<ImmutableList<MediaItem>> failed = done(browser.getChildren("feed|MEDIA_AUDIO|http://127.0.0.1:8377/feeds/missing.xml", 0, 100, null));
		assertEquals(LibraryResult.RESULT_ERROR_IO, failed.resultCode);
	}
}
