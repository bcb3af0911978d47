/*
 * Robolectric test that follows a sermon from the home menu's "Sermons" item, through the sample
 * package's category list, to the playlist that the sermon opens in MainActivity. The menu, the
 * categories and the sermons all load asynchronously from the test back end, so each step waits
 * with BackEndRule.await before reading the next fragment. A sermon click is expected to store a
 * playlist in UserContentManager and to pass that playlist's uuid to MainActivity.
 */
package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.BackEndRule;
import com.jalrafen.audiobible.data.usercontent.Playlist;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.fragment.DynamicMenuFragmentTest;
import com.jalrafen.audiobible.fragment.SermonsCategoriesListFragment;
import com.jalrafen.audiobible.fragment.SermonsListFragment;
import com.jalrafen.audiobible.manager.Managers;

import org.dortefen.lcmbible.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class SermonsActivityTest
{
	@Rule
	public BackEndRule backEnd = new BackEndRule();

	@Test
	public void sermonOfACategoryOpensAsAPlaylist()
	{
		MainActivity main = BackEndRule.startHome();

		// The home menu's "Sermons" item (the organisation's menu, once fetched) opens its sermon package.
		BackEndRule.await(() -> DynamicMenuFragmentTest.find(main.getWindow().getDecorView(), "Sermons") != null);
		Intent intent = DynamicMenuFragmentTest.tap(main, "Sermons");
		// The menu item names the package to open through the PACKAGE_ID extra.
		assertEquals("sample", intent.getStringExtra("PACKAGE_ID"));
		SermonsActivity activity = Robolectric.buildActivity(SermonsActivity.class, intent).setup().get();
		BackEndRule.await(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null);

		// "All", then the package's categories.
		SermonsCategoriesListFragment categories = (SermonsCategoriesListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		ListView rows = categories.getListView();
		// Three rows are "All" plus the package's two categories. Clicking position 1 therefore
		// opens the first real category.
		assertEquals(3, rows.getCount());
		rows.performItemClick(null, 1, rows.getItemIdAtPosition(1));
		// The category click replaces the container's fragment asynchronously.
		BackEndRule.await(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof SermonsListFragment);

		SermonsListFragment sermons = (SermonsListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		BackEndRule.await(() -> sermons.getAdapter() != null);
		// That category holds a single sermon.
		assertEquals(1, sermons.getAdapter().getItemCount());
		RecyclerView list = sermons.getRecyclerView();
		// Laying out the list at 1000 by 2000 px creates the view holders that the click needs.
		list.measure(0, 0);
		list.layout(0, 0, 1000, 2000);
		// Drop intents queued earlier, so the wait below can only be satisfied by the sermon
		// click's intent.
		shadowOf(activity).clearNextStartedActivities(); // the home screen's own requests
		list.findViewHolderForAdapterPosition(0).itemView.performClick();
		BackEndRule.await(() -> shadowOf(activity).peekNextStartedActivity() != null);

		Intent opened = shadowOf(activity).getNextStartedActivity();
		// The intent's text is the failure message, which shows what was started instead.
		assertEquals(String.valueOf(opened), MainActivity.class.getName(), opened.getComponent().getClassName());
		// The playlist must be stored under this fixed uuid, and the intent must name the same
		// one.
		Playlist playlist = Managers.get(UserContentManager.class).getPlaylistByUuid("5E0C8A21-7B3D-4F6A-9C12-0A1B2C3D4E51");
		assertNotNull(playlist);
		assertEquals(playlist.uuid, opened.getStringExtra("playlistUUID"));
	}

}
