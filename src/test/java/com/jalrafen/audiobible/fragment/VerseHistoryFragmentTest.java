/*
 * Builds a two-entry reading history, then checks how the user-content tab's history list shows
 * and reopens it. The first entry is a chapter opened in the Bible tab; the second is a playlist
 * section played through a newPlaylist intent. The shared helper keeps the activity and the
 * imported playlist's uuid in fields. The tests use them to check the intents that a tap starts.
 * The later entry, the playlist's, is listed first, so it is row 0 and the chapter is row 1.
 */
package com.jalrafen.audiobible.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.core.content.IntentCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.BackEndRule;
import com.jalrafen.audiobible.BibleTab;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.history.HistoryManager;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.manager.Managers;

import org.dortefen.lcmbible.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class VerseHistoryFragmentTest
{
	@Rule public BackEndRule backEnd = new BackEndRule();

	/**
	 * Set by the helper, then used by the tests to read the activities a row's tap starts.
	 */
	private MainActivity main;
	/**
	 * The imported playlist's uuid, which the reopen intent must carry back.
	 */
	private String uuid;

	/** A chapter is opened in the Bible tab, then a playlist's second section is played; returns the history's list once shown. */
	private RecyclerView historyOfAChapterAndAPlaylistSection() throws Exception
	{
		// The chapter index here is zero-based: the list shows this position as Genesis 2:1, and
		// reopening it yields chapter 1.
		ActivityController<MainActivity> home = BibleTab.open(backEnd, new BiblePosition(0, 1, 0));
		main = home.get();
		UserContentManager uc = Managers.get(UserContentManager.class);
		// The playlist file is read as UTF-8 from the rule's data directory and imported; the
		// first playlist afterwards is taken as this one.
		uc.importPlaylist(null, new String(Files.readAllBytes(backEnd.dataDir.resolve("playlists/beginnings.pl2")), StandardCharsets.UTF_8), null);
		uuid = uc.getPlaylists().get(0).uuid;
		// playlistSection 1 asks for the second section; the history entry must later reopen with
		// the same uuid and section.
		home.newIntent(new Intent(main, MainActivity.class).setAction("newPlaylist").putExtra("playlistUUID", uuid).putExtra("playlistSection", 1));
		// Waiting for two history entries makes sure that both the chapter and the playlist
		// section are recorded before the list is opened.
		BackEndRule.await(() -> Managers.get(HistoryManager.class).history.size() == 2);

		// The user-content tab lists its sections; the history row opens the history.
		main.findViewById(R.id.main_tab_user_content).performClick();
		UserContentFragment tab = (UserContentFragment) main.getSupportFragmentManager().getFragments().stream()
				.filter(f -> f instanceof UserContentFragment).findFirst().get();
		RecyclerView sections = tab.requireView().findViewById(R.id.recycler_view);
		// The history row sits at index 5 of the sections list, so at least six children must be
		// laid out before it is clicked.
		BackEndRule.await(() -> sections.getChildCount() > 5);
		sections.getChildAt(5).performClick();
		// The history opens as the tab's second child fragment, hence index 1 below.
		BackEndRule.await(() -> tab.getChildFragmentManager().getFragments().size() > 1);
		Fragment history = tab.getChildFragmentManager().getFragments().get(1);
		RecyclerView list = history.requireView().findViewById(R.id.card_list_recycler_view);
		BackEndRule.await(() -> list.getChildCount() > 0);
		return list;
	}

	@Test
	public void historyListsTheOpenedChapterAndPlaylistEntryAndReopensThem() throws Exception
	{
		RecyclerView list = historyOfAChapterAndAPlaylistSection();

		assertEquals(2, list.getChildCount());
		assertEquals("Psalms 1:1", ((TextView) list.getChildAt(0).findViewById(R.id.history_card_title_text_view)).getText().toString());
		assertEquals("Genesis 2:1", ((TextView) list.getChildAt(1).findViewById(R.id.history_card_title_text_view)).getText().toString());

		// Each entry reopens what was opened: the playlist at its section, the chapter at its position.
		shadowOf(main).clearNextStartedActivities();
		// Row 0 is the playlist entry, so its tap must start a newPlaylist intent.
		list.getChildAt(0).performClick();
		Intent reopen = shadowOf(main).getNextStartedActivity();
		assertEquals("newPlaylist", reopen.getAction());
		assertEquals(uuid, reopen.getStringExtra("playlistUUID"));
		// -1 is only the default, so a missing section extra fails the check instead of matching.
		assertEquals(1, reopen.getIntExtra("playlistSection", -1));
		// Row 1 is the chapter entry; it reopens with newPosition and the start position as a
		// parcelable.
		list.getChildAt(1).performClick();
		reopen = shadowOf(main).getNextStartedActivity();
		assertEquals("newPosition", reopen.getAction());
		BiblePosition position = IntentCompat.getParcelableExtra(reopen, "positionStart", BiblePosition.class);
		assertEquals(1, position.chapter);
	}

	@Test
	public void aPlaylistEntryNamesItsPlaylistAndAChapterEntryNone() throws Exception
	{
		RecyclerView list = historyOfAChapterAndAPlaylistSection();

		// The playlist's entry shows the playlist's name, not its id; the chapter's entry shows no playlist.
		assertEquals("Beginnings", ((TextView) list.getChildAt(0).findViewById(R.id.history_card_playlist_name_text_view)).getText().toString());
		assertEquals("", ((TextView) list.getChildAt(1).findViewById(R.id.history_card_playlist_name_text_view)).getText().toString());
	}
}
