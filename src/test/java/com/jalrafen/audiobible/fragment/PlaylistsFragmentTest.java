package com.jalrafen.audiobible.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.jalrafen.audiobible.BackEndRule;
import com.jalrafen.audiobible.BibleTab;
import com.jalrafen.audiobible.activity.MainActivity;

import org.dortefen.lcmbible.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;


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
		RemotePlaylistsFragment remote = (RemotePlaylistsFragment) tab.getChildFragmentManager().getFragments().get(0)
				.getChildFragmentManager().getFragments().stream().filter(f -> f instanceof RemotePlaylistsFragment).findFirst().get();
		assertEquals("Beginnings", remote.getPlaylists().get(0).getTitle());
		assertEquals(2, remote.getPlaylists().get(0).getSections());
		RecyclerView grid = remote.getBinding().playlistRecycler;
		BackEndRule.await(() -> grid.getChildCount() == 1);
		shadowOf(main).clearNextStartedActivities();
		grid.getChildAt(0).performClick();
		BackEndRule.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& app.getString(R.string.playlist_imported).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		BackEndRule.await(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent play = shadowOf(main).getNextStartedActivity();
		assertEquals("newPlaylist", play.getAction());

		// The on-device tab lists it.
		PlaylistsRootFragment root = (PlaylistsRootFragment) tab.getChildFragmentManager().getFragments().get(0);
		root.getBinding().tabs.getTabAt(1).select();
		BackEndRule.await(() -> root.getChildFragmentManager().getFragments().stream().anyMatch(f -> f instanceof OnDevicePlaylistsFragment
				&& f.getView() != null && ((RecyclerView) f.getView().findViewById(R.id.card_list_recycler_view)).getChildCount() == 1));
		Fragment onDevice = root.getChildFragmentManager().getFragments().stream().filter(f -> f instanceof OnDevicePlaylistsFragment).findFirst().get();
		RecyclerView mine = onDevice.getView().findViewById(R.id.card_list_recycler_view);
		assertEquals("Beginnings", ((TextView) mine.getChildAt(0).findViewById(R.id.list_item_text_view)).getText().toString());

		// The imported playlist plays its first section in the tab's player.
		home.newIntent(play);
		BackEndRule.await(() -> tab.getChildFragmentManager().getFragments().stream().anyMatch(f -> f instanceof PlayerFragment
				&& ((PlayerFragment) f).binding != null && !((PlayerFragment) f).binding.bookView.getVerses().isEmpty()));
		PlayerFragment player = (PlayerFragment) tab.getChildFragmentManager().getFragments().stream().filter(f -> f instanceof PlayerFragment).findFirst().get();
		assertTrue(player.binding.bookView.getVerses().get(0).getPlainText().startsWith("In the beginning"));
		assertEquals(31 + 25, player.binding.bookView.getVerses().size());
	}
}
