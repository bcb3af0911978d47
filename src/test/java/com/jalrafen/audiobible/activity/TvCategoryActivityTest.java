/*
 * Walks the television home page down to playback, using Robolectric and the rule's back end. The
 * owner's home tab opens the media fragment, and clicking its first category tile starts a
 * category screen. A feed in that screen starts a second category screen, and a video in the feed
 * starts the playback activity. Each step builds the next activity from the intent the previous
 * one recorded, so the steps must run in this order. open() builds a category screen and waits for
 * its loading flag to clear, and find() picks a feed item by name.
 */
package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import androidx.leanback.widget.ObjectAdapter;
import androidx.media3.common.C;
import androidx.media3.common.Player;

import com.jalrafen.audiobible.BackEndRule;
import com.jalrafen.audiobible.TvStart;
import com.jalrafen.audiobible.data.parser.item.CategoryItem;
import com.jalrafen.audiobible.fragment.TvMediaFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class TvCategoryActivityTest
{
	@Rule public BackEndRule backEnd = new BackEndRule();

	@Test
	public void aCategoryOfTheHomePageListsItsVideosAndOneOpensInThePlayer()
	{
		// The home page (its tab shows only to the owner of a published store item) lists the media categories.
		TvMainActivity home = TvStart.ownerHome(backEnd);
		home.binding.tvMainHomeButton.performClick();
		// Page 0 of the pager's own adapter is the media fragment, and its fragments list is read
		// directly.
		TvMediaFragment media = (TvMediaFragment) ((TvMainActivity.TvFragmentPagerAdapter) home.binding.tvMainViewPager.getAdapter()).fragments.get(0);
		// The tile tagged tv0 exists only once the categories have loaded, so the test waits for
		// both the view and the tile before using them.
		BackEndRule.await(() -> media.getView() != null && media.getView().findViewWithTag("tv0") != null);
		assertEquals("Video", ((CategoryItem) media.getAdapter().get(0)).name);
		// The click starts the category screen, and the Robolectric shadow records that start for
		// getNextStartedActivity to return below.
		media.getView().findViewWithTag("tv0").performClick();

		// The video category lists its feeds, and a feed lists its videos.
		TvCategoryActivity category = open(shadowOf(home).getNextStartedActivity());
		// Only the item argument is non-null, so this click is handled from the chosen item alone.
		category.onItemClicked(null, find(category.gridFragment.getAdapter(), "Sample videos"), null, null);
		TvCategoryActivity feed = open(shadowOf(category).getNextStartedActivity());
		ObjectAdapter items = feed.gridFragment.getAdapter();
		assertEquals(2, items.size());
		feed.onItemClicked(null, find(items, "Sample video, two renditions"), null, null);

		Intent play = shadowOf(feed).getNextStartedActivity();
		// setup() takes the activity through create, start and resume before the test waits on its
		// playerReady flag.
		TvVideoPlaybackActivity player = Robolectric.buildActivity(TvVideoPlaybackActivity.class, play).setup().get();
		BackEndRule.await(() -> player.playerReady);
		// The higher of the two renditions plays.
		assertEquals("http://127.0.0.1:8377/feeds/media/sample-720.mp4",
				player.player.getCurrentMediaItem().localConfiguration.uri.toString());
		assertEquals(Player.STATE_READY, player.player.getPlaybackState());
		assertTrue(player.player.getPlayWhenReady());
		// The feed's WebVTT captions are a text track, and the controls offer the CC button for it.
		assertTrue(player.player.getCurrentTracks().containsType(C.TRACK_TYPE_TEXT));
		// indexOf gives -1 for an action missing from the control row, so a result of 0 or more
		// means the CC button is shown.
		assertTrue(player.rowAdapter.indexOf(player.closedCaptioningAction) >= 0);

		// The remote's play/pause key pauses it.
		player.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
		// Pausing leaves the player prepared and only clears playWhenReady.
		assertFalse(player.player.getPlayWhenReady());
	}

	private static TvCategoryActivity open(Intent intent)
	{
		TvCategoryActivity screen = Robolectric.buildActivity(TvCategoryActivity.class, intent).setup().get();
		BackEndRule.await(() -> !screen.loading);
		return screen;
	}

	/**
	 * Casts each entry to FeedItem and compares names in order, returning the first match. A
	 * missing name fails with an AssertionError that names it.
	 */
	private static Object find(ObjectAdapter adapter, String name)
	{
		for (int i = 0; i < adapter.size(); i++)
			if (name.equals(((com.jalrafen.audiobible.data.parser.item.FeedItem) adapter.get(i)).name))
				return adapter.get(i);
		throw new AssertionError("no " + name);
	}
}
