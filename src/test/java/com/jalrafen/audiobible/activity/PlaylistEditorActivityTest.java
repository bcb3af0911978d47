/*
 * Robolectric tests for creating a playlist in the playlist editor. The @Before method goes from
 * the Playlists tab to "My playlists", taps its add button to open the editor for a new playlist,
 * and adds two sections, each given a passage returned by the fast picker. One test then saves the
 * playlist under a title and checks the stored file and the list. The other saves with no title
 * and expects a refusal. The home controller and the "My playlists" fragment are kept in fields so
 * the first test can resume the home screen and read its list.
 */
package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import com.jalrafen.audiobible.BackEndRule;
import com.jalrafen.audiobible.BibleTab;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.usercontent.Playlist;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.fragment.BookmarksFragmentTest;
import com.jalrafen.audiobible.fragment.OnDevicePlaylistsFragment;
import com.jalrafen.audiobible.fragment.PlaylistsRootFragment;
import com.jalrafen.audiobible.fragment.RemotePlaylistsFragment;
import com.jalrafen.audiobible.manager.Managers;

import org.dortefen.lcmbible.R;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PlaylistEditorActivityTest
{
	@Rule public BackEndRule backEnd = new BackEndRule();
	/**
	 * Kept as a controller rather than an activity so the saving test can pause and resume the
	 * home screen.
	 */
	private ActivityController<MainActivity> home;
	private OnDevicePlaylistsFragment myPlaylists;
	private PlaylistEditorActivity editor;

	@Before
	public void openEditor() throws Exception
	{
		Context app = ApplicationProvider.getApplicationContext();
		BibleTab.install(backEnd);

		// The add button of the Playlists tab's "My playlists" page opens the editor for a new playlist.
		home = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
		MainActivity main = home.get();
		main.findViewById(R.id.main_tab_playlists).performClick();
		PlaylistsRootFragment root = (PlaylistsRootFragment) main.getPlaylistsFragment().getChildFragmentManager().getFragments().get(0);
		// The second tab is selected only after the first tab's remote playlists have loaded,
		// meaning getPlaylists is no longer null.
		BackEndRule.await(() -> root.getChildFragmentManager().getFragments().stream()
				.anyMatch(f -> f instanceof RemotePlaylistsFragment && ((RemotePlaylistsFragment) f).getPlaylists() != null));
		// Tab index 1 is the "My playlists" page, whose OnDevicePlaylistsFragment gets a view only
		// after the tab is selected.
		root.getBinding().tabs.getTabAt(1).select();
		BackEndRule.await(() -> root.getChildFragmentManager().getFragments().stream().anyMatch(f -> f instanceof OnDevicePlaylistsFragment && f.getView() != null));
		myPlaylists = (OnDevicePlaylistsFragment) root.getChildFragmentManager().getFragments().stream().filter(f -> f instanceof OnDevicePlaylistsFragment).findFirst().get();
		View add = myPlaylists.requireView().findViewById(R.id.card_list_fab);
		assertEquals(View.VISIBLE, add.getVisibility());
		add.performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(PlaylistEditorActivity.class.getName(), open.getComponent().getClassName());
		// The intent has no playlistUUID extra, which makes this a new playlist rather than an
		// edit of an existing one.
		assertNull(open.getStringExtra("playlistUUID"));
		editor = Robolectric.buildActivity(PlaylistEditorActivity.class, open).setup().get();

		// Two sections, each given a passage picked in the fast picker.
		for (BiblePosition picked : new BiblePosition[] { new BiblePosition(0, 0, -1), new BiblePosition(0, 1, 4) })
		{
			editor.binding.playlistEditorAddSectionButton.performClick();
			// The adapter's last row is the section header just added. getView with a null
			// convertView builds that row fresh so its add button can be clicked.
			PlaylistEditorActivity.Adapter adapter = (PlaylistEditorActivity.Adapter) editor.binding.playlistEditorListView.getAdapter();
			adapter.getView(adapter.getCount() - 1, null, editor.binding.playlistEditorListView)
					.findViewById(R.id.playlist_editor_section_header_add_button).performClick();
			Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
			assertEquals(FastPickerActivity.class.getName(), pick.getComponent().getClassName());
			// The picker's result is delivered straight to the editor, with the position passed as
			// the positionStart extra.
			shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("positionStart", picked));
		}
	}

	@Test
	public void playlistWithTwoSectionsIsSavedThroughTheUserContentManager()
	{
		editor.binding.playlistEditorTitleEditText.setText("Evenings");
		// Saving is triggered through the options menu item, just as a user would tap it.
		shadowOf(editor).clickMenuItem(R.id.action_save);

		assertTrue(editor.isFinishing());
		// get() throws if no saved playlist has the title "Evenings".
		Playlist saved = Managers.get(UserContentManager.class).getPlaylists().stream()
				.filter(p -> "Evenings".equals(p.name)).findFirst().get();
		assertEquals(2, saved.sections.size());
		assertEquals("Genesis 1", saved.sections.get(0).entries.get(0).text);
		assertEquals("Genesis 2:5", saved.sections.get(1).entries.get(0).text);
		// The playlist must also exist on disk, under its fileName in the user content directory.
		assertTrue(new File(Managers.get(UserContentManager.class).getDirectory(), saved.fileName).isFile());

		// Back on "My playlists", the list shows it.
		home.pause().resume();
		assertNotNull(BookmarksFragmentTest.row(myPlaylists.getRecyclerView(), "Evenings"));
	}

	@Test
	public void emptyTitleIsRefusedAndNothingIsSaved()
	{
		// The title field is left empty from the @Before method. The save must show the no-name
		// error and store no playlist at all.
		shadowOf(editor).clickMenuItem(R.id.action_save);

		assertEquals(editor.getString(R.string.playlist_editor_error_no_name),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(Managers.get(UserContentManager.class).getPlaylists().isEmpty());
	}
}
