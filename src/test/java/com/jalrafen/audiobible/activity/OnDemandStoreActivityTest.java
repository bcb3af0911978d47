/*
 * A Robolectric test that follows the on-demand media store from the home menu row, through a
 * category's series tiles and a series' episodes, to playback in the media player. It maps the
 * catalogue setting to a resource, starts the home screen, and waits for each asynchronously
 * filled list before tapping into it. A tall screen qualifier is set so that the rows and tiles
 * are laid out as child views, because the tiles helper can only see laid-out children.
 */
package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.BackEndRule;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.fragment.DynamicMenuFragmentTest;

import org.dortefen.lcmbible.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class OnDemandStoreActivityTest
{
	@Rule public BackEndRule backEnd = new BackEndRule();

	@Test
	@Config(qualifiers = "w360dp-h1600dp")
	public void storeShowsTheCatalogsSeriesTilesAndATilesEpisodePlays()
	{
		// A build that ships the on-demand catalogue: its setting reads a resource that is true.
		AppSettings.Companion.getKey_map().put("useOnDemandCatalog", R.bool.tv_start_at_bible);
		MainActivity main = BackEndRule.startHome();
		// The home menu is filled asynchronously, so the test waits for the row before tapping it.
		BackEndRule.await(() -> DynamicMenuFragmentTest.find(main.getWindow().getDecorView(), "Media store") != null);
		Intent opened = DynamicMenuFragmentTest.tap(main, "Media store");
		assertEquals(OnDemandStoreActivity.class.getName(), opened.getComponent().getClassName());
		OnDemandStoreActivity store = Robolectric.buildActivity(OnDemandStoreActivity.class, opened).setup().get();

		// The laid-out rows: the Studies row shows its two series tiles; a tile opens its series.
		RecyclerView rows = store.findViewById(R.id.recycler_view);
		// tiles is called again on each check because the row views can be rebound while the
		// catalogue loads.
		BackEndRule.await(() -> tiles(rows, "Studies") != null && tiles(rows, "Studies").getChildCount() == 2);
		assertEquals(1, tiles(rows, "Live").getChildCount());
		tiles(rows, "Studies").getChildAt(0).performClick();
		Intent intent = shadowOf(store).getNextStartedActivity();
		// getIntExtra falls back to 0, so a missing series id fails this check instead of passing.
		assertEquals(1, intent.getIntExtra("ondemandSeriesId", 0));
		OnDemandSeriesActivity series = Robolectric.buildActivity(OnDemandSeriesActivity.class, intent).setup().get();
		RecyclerView episodes = series.getSupportFragmentManager().getFragments().get(0).requireView().findViewById(R.id.recycler_view);
		// The episode list is another RecyclerView with the same id, found inside the series
		// screen's first fragment.
		BackEndRule.await(() -> episodes.getChildCount() == 2);

		// An episode's tap plays it in the media player.
		episodes.getChildAt(0).performClick();
		Intent play = shadowOf(series).getNextStartedActivity();
		// Each started intent that is not the media player is skipped; the trailing note names the
		// first-run guide as one of them.
		while (!play.getComponent().getClassName().equals(MediaPlayerActivity.class.getName())) // after the first-run guide
			play = shadowOf(series).getNextStartedActivity();
		MediaPlayerActivity player = MediaPlayerActivityTest.play(play);
		ExoPlayer exo = player.serviceBinder.getService().player;
		// The player's current item must be the very URL the episode passed in the audioURL extra.
		assertEquals(play.getStringExtra("audioURL"), exo.getCurrentMediaItem().localConfiguration.uri.toString());
		assertTrue(exo.getPlayWhenReady());
	}

	/** The laid-out list of series tiles of the shown category row with the given title, or null. */
	public static RecyclerView tiles(RecyclerView rows, String title)
	{
		// Only children that are currently attached are scanned, so a row scrolled out of view is
		// not found. The first row whose text_view matches is returned, and contentEquals lets a
		// styled CharSequence match the plain title.
		for (int i = 0; i < rows.getChildCount(); i++)
		{
			TextView name = rows.getChildAt(i).findViewById(R.id.text_view);
			if (name != null && title.contentEquals(name.getText()))
				return rows.getChildAt(i).findViewById(R.id.recycler_view);
		}
		return null;
	}
}
