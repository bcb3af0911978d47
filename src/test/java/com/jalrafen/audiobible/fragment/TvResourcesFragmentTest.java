package com.jalrafen.audiobible.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.jalrafen.audiobible.BackEndRule;
import com.jalrafen.audiobible.TvStart;
import com.jalrafen.audiobible.activity.TvMainActivity;
import com.jalrafen.audiobible.activity.TvResourceDetailsActivity;

import org.dortefen.lcmbible.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The resource store of a build that has one (tv_has_resource_store), while this build names no store provider. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class TvResourcesFragmentTest
{
	@Rule public BackEndRule backEnd = new BackEndRule();

	@Test
	public void withoutAStoreProviderThePageWaitsAndDetailsSayTheItemCannotBeLoaded()
	{
		TvMainActivity home = TvStart.home(TvMainActivity.class).get();
		TvResourcesFragment store = new TvResourcesFragment();
		store.browseButton = home.binding.tvMainHomeButton;
		home.getSupportFragmentManager().beginTransaction().add(android.R.id.content, store).commitNow();
		BackEndRule.await(() -> store.browseFragment.getView() != null);
		// No resources arrive, so the wait overlay stays up over an empty browse page.
		assertEquals(View.VISIBLE, store.binding.waitOverlay.getVisibility());
		assertEquals(0, store.browseFragment.getAdapter().size());

		Intent details = new Intent(home, TvResourceDetailsActivity.class).putExtra("id", "sample-resource");
		TvResourceDetailsActivity screen = Robolectric.buildActivity(TvResourceDetailsActivity.class, details).setup().get();
		AlertDialog message = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(screen.getString(R.string.tv_feed_error), shadowOf(message).getMessage().toString());
		message.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());
	}
}
