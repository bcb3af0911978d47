package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.jalrafen.audiobible.BackEndRule;

import org.dortefen.lcmbible.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OnDemandStoreActivityTest
{
	@Rule public BackEndRule backEnd = new BackEndRule();

	@Test
	public void storeListsTheCatalogAndASeriesItsEpisodes()
	{
		BackEndRule.startProgram();

		// The home menu's store action (with the on-demand catalogue in use) sends a plain intent.
		OnDemandStoreActivity store = Robolectric.buildActivity(OnDemandStoreActivity.class,
				new Intent(ApplicationProvider.getApplicationContext(), OnDemandStoreActivity.class)).setup().get();
		RecyclerView rows = store.findViewById(R.id.recycler_view);
		BackEndRule.await(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0);
		assertEquals(6, rows.getAdapter().getItemCount());

		// A series tile opens the series screen with its id.
		Intent intent = new Intent(store, OnDemandSeriesActivity.class).putExtra("ondemandSeriesId", 1);
		OnDemandSeriesActivity series = Robolectric.buildActivity(OnDemandSeriesActivity.class, intent).setup().get();
		RecyclerView episodes = series.getSupportFragmentManager().getFragments().get(0).requireView().findViewById(R.id.recycler_view);
		BackEndRule.await(() -> episodes.getAdapter() != null && episodes.getAdapter().getItemCount() > 0);
		assertEquals(2, episodes.getAdapter().getItemCount());

		// An episode's tap plays it in the media player.
		RecyclerView.Adapter adapter = episodes.getAdapter();
		RecyclerView.ViewHolder row = adapter.createViewHolder(episodes, 0);
		adapter.bindViewHolder(row, 0);
		row.itemView.performClick();
		Intent play = shadowOf(series).getNextStartedActivity();
		while (!play.getComponent().getClassName().equals(MediaPlayerActivity.class.getName())) // after the first-run guide
			play = shadowOf(series).getNextStartedActivity();
		MediaPlayerActivity player = MediaPlayerActivityTest.play(play);
		ExoPlayer exo = player.serviceBinder.getService().player;
		assertEquals(play.getStringExtra("audioURL"), exo.getCurrentMediaItem().localConfiguration.uri.toString());
		assertTrue(exo.getPlayWhenReady());
	}
}
