/*
 * Drives the playlists tab of MainActivity through its nested fragments: the tab's first child is
 * the root, which has remote and on-device tabs, and taps on rows open sections or play through
 * intents fed back into the activity. The first test imports the remote "Beginnings" playlist,
 * follows the "newPlaylist" intent that confirming the dialog starts, then checks the on-device
 * list and the player's verses. The second imports an editable copy with a future-dated section,
 * saves it through PlaylistEditorActivity and checks that the section's row stays disabled. Each
 * wait polls with BackEndRule.await, because fragments and lists fill in later.
 */
package com.jalrafen.audiobible.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.jalrafen.audiobible.BackEndRule;
import com.jalrafen.audiobible.BibleTab;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.activity.PlaylistEditorActivity;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.NavigationExtensionsKt;

import org.dortefen.lcmbible.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;


@RunWith(RobolectricTestRunner.class)
public class PlaylistsFragmentTest
{
	@Rule public BackEndRule backEnd = new BackEndRule();

	@Test
	public void remotePlaylistIsListedImportedAndPlayedFromThePlaylistsTab() throws Exception
	{
		Context app = ApplicationProvider.getApplicationContext();
		BibleTab.install(backEnd);

		ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
		MainActivity main = home.get();
		main.findViewById(R.id.main_tab_playlists).performClick();
		PlaylistsFragment tab = main.getPlaylistsFragment();

		// The remote tab lists the stand-in's playlist; a tap imports it.
		BackEndRule.await(() -> tab.getChildFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments().stream()
				.anyMatch(f -> f instanceof RemotePlaylistsFragment && ((RemotePlaylistsFragment) f).getPlaylists() != null));
		// The remote fragment sits two managers deep: the tab, then its first child, then that
		// child's children. The wait above has already seen it there with loaded playlists, so
		// findFirst finds it.
		RemotePlaylistsFragment remote = (RemotePlaylistsFragment) tab.getChildFragmentManager().getFragments().get(0)
				.getChildFragmentManager().getFragments().stream().filter(f -> f instanceof RemotePlaylistsFragment).findFirst().get();
		assertEquals("Beginnings", remote.getPlaylists().get(0).getTitle());
		assertEquals(2, remote.getPlaylists().get(0).getSections());
		RecyclerView grid = remote.getBinding().playlistRecycler;
		// The grid is polled until it has laid out exactly one card, the single remote playlist,
		// before its first child is tapped.
		BackEndRule.await(() -> grid.getChildCount() == 1);
		// Earlier intents are cleared, so the intent read after the dialog is the one started by
		// confirming the import.
		shadowOf(main).clearNextStartedActivities();
		grid.getChildAt(0).performClick();
		// Success is detected by the latest dialog's title matching the playlist_imported string,
		// not merely by a dialog being shown.
		BackEndRule.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& app.getString(R.string.playlist_imported).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		BackEndRule.await(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent play = shadowOf(main).getNextStartedActivity();
		// Confirming the dialog starts an intent with the action "newPlaylist". It is kept here
		// and replayed into MainActivity further down.
		assertEquals("newPlaylist", play.getAction());

		// The on-device tab lists it.
		PlaylistsRootFragment root = (PlaylistsRootFragment) tab.getChildFragmentManager().getFragments().get(0);
		// Tab index 1 is the on-device list, and the wait below requires its recycler to show
		// exactly one card.
		root.getBinding().tabs.getTabAt(1).select();
		BackEndRule.await(() -> root.getChildFragmentManager().getFragments().stream().anyMatch(f -> f instanceof OnDevicePlaylistsFragment
				&& f.getView() != null && ((RecyclerView) f.getView().findViewById(R.id.card_list_recycler_view)).getChildCount() == 1));
		Fragment onDevice = root.getChildFragmentManager().getFragments().stream().filter(f -> f instanceof OnDevicePlaylistsFragment).findFirst().get();
		RecyclerView mine = onDevice.getView().findViewById(R.id.card_list_recycler_view);
		assertEquals("Beginnings", ((TextView) mine.getChildAt(0).findViewById(R.id.list_item_text_view)).getText().toString());

		// The imported playlist plays its first section in the tab's player.
		home.newIntent(play);
		// The player fragment is polled until its binding exists and its book view holds verses,
		// because right after the intent either can still be null or empty.
		BackEndRule.await(() -> tab.getChildFragmentManager().getFragments().stream().anyMatch(f -> f instanceof PlayerFragment
				&& ((PlayerFragment) f).binding != null && !((PlayerFragment) f).binding.bookView.getVerses().isEmpty()));
		PlayerFragment player = (PlayerFragment) tab.getChildFragmentManager().getFragments().stream().filter(f -> f instanceof PlayerFragment).findFirst().get();
		assertTrue(player.binding.bookView.getVerses().get(0).getPlainText().startsWith("In the beginning"));
		// The expected count is written as the sum 31 + 25, so 56 verses must be loaded in the
		// book view.
		assertEquals(31 + 25, player.binding.bookView.getVerses().size());
	}

	@Test
	public void aSectionNotYetOpenStaysDisabledAfterThePlaylistIsEditedAndSaved() throws Exception
	{
		Context app = ApplicationProvider.getApplicationContext();
		// The import below reads beginnings.pl2 from the rule's data directory and patches its XML
		// text. readOnly 1 becomes 0, and a visibleFromDateTime element is inserted right after
		// the Wisdom section's name.
		BibleTab.install(backEnd);
		// An editable copy of the sample playlist whose second section opens only in 2999.
		Managers.get(UserContentManager.class).importPlaylist(null, Files.readString(backEnd.dataDir.resolve("playlists/beginnings.pl2"))
				.replace("<readOnly>1</readOnly>", "<readOnly>0</readOnly>")
				.replace("<name><![CDATA[Wisdom]]></name>",
						"<name><![CDATA[Wisdom]]></name><visibleFromDateTime type=\"absolute\">2999-01-01T00:00:00Z</visibleFromDateTime>"), null);

		// "My playlists" lists it; a tap shows its sections, the second one disabled.
		ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
		MainActivity main = home.get();
		main.findViewById(R.id.main_tab_playlists).performClick();
		PlaylistsFragment tab = main.getPlaylistsFragment();
		PlaylistsRootFragment root = (PlaylistsRootFragment) tab.getChildFragmentManager().getFragments().get(0);
		root.getBinding().tabs.getTabAt(1).select();
		BackEndRule.await(() -> root.getChildFragmentManager().getFragments().stream().anyMatch(f -> f instanceof OnDevicePlaylistsFragment
				&& f.getView() != null && ((RecyclerView) f.getView().findViewById(R.id.card_list_recycler_view)).getChildCount() == 1));
		Fragment onDevice = root.getChildFragmentManager().getFragments().stream().filter(f -> f instanceof OnDevicePlaylistsFragment).findFirst().get();
		((RecyclerView) onDevice.getView().findViewById(R.id.card_list_recycler_view)).getChildAt(0).performClick();
		// The wait uses BookmarksFragmentTest.row, which must return a non-null row titled
		// "Wisdom", so it also covers the sections list filling in.
		BackEndRule.await(() -> tab.getChildFragmentManager().getFragments().stream().anyMatch(f -> f instanceof PlaylistsSectionsFragment
				&& f.getView() != null && BookmarksFragmentTest.row(((PlaylistsSectionsFragment) f).getRecyclerView(), "Wisdom") != null));
		PlaylistsSectionsFragment sections = (PlaylistsSectionsFragment) tab.getChildFragmentManager().getFragments().stream()
				.filter(f -> f instanceof PlaylistsSectionsFragment).findFirst().get();
		assertFalse(wisdomTitle(sections).isEnabled());

		// The toolbar's edit item opens the editor; the playlist is renamed and saved, which rebuilds its sections from the editor's copies.
		shadowOf(main).clearNextStartedActivities();
		// The edit action is fired on the toolbar of the navigation fragment found from the
		// sections fragment, not on the activity's options menu.
		NavigationExtensionsKt.findNavigationFragment(sections).getToolbar().getMenu().performIdentifierAction(R.id.action_edit_playlist, 0);
		// Started intents were cleared just before, so the next one is the editor launch.
		Intent edit = shadowOf(main).getNextStartedActivity();
		assertEquals(PlaylistEditorActivity.class.getName(), edit.getComponent().getClassName());
		PlaylistEditorActivity editor = Robolectric.buildActivity(PlaylistEditorActivity.class, edit).setup().get();
		editor.binding.playlistEditorTitleEditText.setText("Beginnings, renamed");
		// Saving through the menu item finishes the editor, as checked next. After that the Wisdom
		// row is read again from the same sections fragment.
		shadowOf(editor).clickMenuItem(R.id.action_save);
		assertTrue(editor.isFinishing());
		BibleTab.pass(0);

		// Still not open: its title and check box stay disabled.
		View title = wisdomTitle(sections);
		assertFalse(title.isEnabled());
		// The check box is looked up in the title's parent view, so both views must share that
		// parent in the row layout.
		assertFalse(((View) title.getParent()).findViewById(R.id.playlist_section_card_completed_check_box_view).isEnabled());
	}

	/**
	 * Asserts that the Wisdom row exists before reading its title, so a missing row fails as an
	 * assertion rather than as a NullPointerException.
	 */
	private static View wisdomTitle(PlaylistsSectionsFragment sections)
	{
		View row = BookmarksFragmentTest.row(sections.getRecyclerView(), "Wisdom");
		assertNotNull(row);
		return row.findViewById(R.id.playlist_section_card_title_text_view);
	}
}
