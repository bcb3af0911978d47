/*
 * Robolectric test of TrackersActivity's Compose-built list and its add/edit bottom sheet. It adds
 * a tracker, marks every verse of a chapter read so that progress shows, renames the tracker and
 * swipes it away. stored and has read the tracker database on a worker thread. sheet waits until
 * the bottom sheet's Compose tree shows more than two texts. swipeLeft builds a drag from
 * frame-spaced touch events. Database writes and recomposition are both asynchronous, so each step
 * awaits the stored tracker, the visible texts, or both.
 */
package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.jalrafen.audiobible.BackEndRule;
import com.jalrafen.audiobible.ComposeNodes;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.tracker.Tracker;
import com.jalrafen.audiobible.data.tracker.TrackerDatabaseHelper;
import com.jalrafen.audiobible.data.tracker.TrackerManager;
import com.jalrafen.audiobible.fragment.BookmarksFragmentTest;
import com.jalrafen.audiobible.fragment.TrackersFragment;

import org.dortefen.lcmbible.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;

@RunWith(RobolectricTestRunner.class)
public class TrackersActivityTest
{
	@Rule public BackEndRule backEnd = new BackEndRule();

	/** The stored tracker of that name that is not gone (read off the main thread, as the app reads). */
	static Tracker stored(String name) throws Exception
	{
		// supplyAsync runs the query on the common pool, and get() blocks until it is done,
		// wrapping any failure in an ExecutionException.
		return CompletableFuture.supplyAsync(() -> TrackerDatabaseHelper.INSTANCE.getTrackers(false).stream()
				.filter(t -> name.equals(t.getName())).findFirst().orElse(null)).get();
	}

	static boolean has(String name)
	{
		try
		{
			return stored(name) != null;
		}
		catch (Exception e)
		{
			// Checked exceptions become AssertionError, so has can be used inside await lambdas.
			throw new AssertionError(e);
		}
	}

	static View sheet(TrackersFragment fragment)
	{
		// Run the pending transaction so the sheet can be found by its tag.
		shadowOf(Looper.getMainLooper()).idle();
		Fragment sheet = fragment.getChildFragmentManager().findFragmentByTag("TrackerAddOrEditBottomSheet");
		// Wait for the sheet's content to compose, judged by its count of visible texts, before
		// the caller types into it.
		BackEndRule.await(() -> ComposeNodes.texts(sheet.requireView()).size() > 2);
		return sheet.requireView();
	}

	@Test
	public void aTrackerIsAddedShowsAReadBookIsRenamedAndDeleted() throws Exception
	{
		BookmarksFragmentTest.startAt(backEnd, 0);
		TrackersActivity activity = Robolectric.buildActivity(TrackersActivity.class).setup().get();
		TrackersFragment fragment = (TrackersFragment) activity.getSupportFragmentManager().getFragments().get(0);
		View list = activity.getWindow().getDecorView();

		shadowOf(activity).clickMenuItem(R.id.action_tracker_add);
		View sheet = sheet(fragment);
		ComposeNodes.type(sheet, activity.getString(R.string.tracker_name), "Year plan");
		ComposeNodes.click(sheet, activity.getString(R.string.create));
		BackEndRule.await(() -> has("Year plan"));

		// Every verse of Exodus 1 (the book's one chapter) is read: one book of three is done.
		Bible bible = currentBible();
		// Every verse of chapter 0 of book 1 is marked in turn, up to that chapter's verseCount.
		for (int verse = 0; verse < bible.getChapter(new BiblePosition(1, 0, 0)).verseCount; verse++)
			TrackerManager.INSTANCE.markChapterRead(bible, new BiblePosition(1, 0, verse));
		// "1/3" is the progress text for one book read out of three.
		BackEndRule.await(() -> ComposeNodes.texts(list).contains("Year plan") && ComposeNodes.texts(list).contains("1/3"));

		// Rename it in the edit sheet, opened by selecting it in edit mode.
		shadowOf(activity).clickMenuItem(R.id.action_tracker_edit);
		// Apply edit mode before the row is clicked, so that the click opens the edit sheet.
		shadowOf(Looper.getMainLooper()).idle();
		ComposeNodes.click(list, "Year plan");
		sheet = sheet(fragment);
		ComposeNodes.type(sheet, activity.getString(R.string.tracker_name), "Gospels");
		ComposeNodes.click(sheet, activity.getString(R.string.save));
		BackEndRule.await(() -> has("Gospels") && ComposeNodes.texts(list).contains("Gospels"));

		// Swipe it away.
		swipeLeft(list, "Gospels");
		BackEndRule.await(() -> !has("Gospels") && !ComposeNodes.texts(list).contains("Gospels"));
		// This checks the store directly once more, after the wait.
		assertTrue(stored("Gospels") == null);
	}

	static Bible currentBible()
	{
		return Library.getInstance().getCurrentBible();
	}

	/** Drags the row showing text from its right edge to the left of the screen. */
	static void swipeLeft(View root, String text)
	{
		android.graphics.Rect r = ComposeNodes.bounds(root, text);
		View target = ComposeNodes.host(root);
		long t = SystemClock.uptimeMillis();
		// The drag starts 5 px inside the host's right edge, at the row's vertical centre.
		float y = r.centerY(), x = target.getWidth() - 5;
		target.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Ten moves step x down by x / 10 each time and reach 0 on the tenth. With a 1000 px host,
		// x = 995 and each step is 99.5 px.
		for (int i = 1; i <= 10; i++)
		{
			// Advancing the looper 16 ms before each move matches the event times t + 16 * i and
			// lets the list animate between frames.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			target.dispatchTouchEvent(MotionEvent.obtain(t, t + 16 * i, MotionEvent.ACTION_MOVE, x - i * x / 10, y, 0));
		}
		// The release comes 16 ms after the last move (t + 160) at x = 0.
		target.dispatchTouchEvent(MotionEvent.obtain(t, t + 176, MotionEvent.ACTION_UP, 0, y, 0));
		// Two seconds of looper time let the dismissal finish and the deletion it triggers run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}
}
