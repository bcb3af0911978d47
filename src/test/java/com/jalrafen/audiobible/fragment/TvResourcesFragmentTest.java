package com.jalrafen.audiobible.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.ImageCardView;

import com.jalrafen.audiobible.BackEndRule;
import com.jalrafen.audiobible.data.resources.ResourceManager;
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

/** The resource store of a build that has one (tv_has_resource_store): rows from the catalogue, an item's details. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class TvResourcesFragmentTest
{
	@Rule public BackEndRule backEnd = new BackEndRule();

	@Test
	public void theStorePageShowsTheCatalogueRowsAndAnItemsDetails()
	{
		TvMainActivity home = TvStart.home(TvMainActivity.class).get();
		BackEndRule.await(() -> ResourceManager.getInstance().getResources().length == 3);
		TvResourcesFragment store = new TvResourcesFragment();
		store.browseButton = home.binding.tvMainHomeButton;
		home.getSupportFragmentManager().beginTransaction().add(android.R.id.content, store).commitNow();
		BackEndRule.await(() -> firstCard(store.getView()) != null);

		// The first row (my purchases: the free item) opens that item's details.
		firstCard(store.getView()).performClick();
		Intent details = shadowOf(home).getNextStartedActivity();
		TvResourceDetailsActivity screen = Robolectric.buildActivity(TvResourceDetailsActivity.class, details).setup().get();
		assertEquals("Genesis Read Aloud", ((TextView) screen.findViewById(R.id.tv_resource_details_title_text_view)).getText().toString());

		// An id the catalogue does not hold: the screen says so and closes.
		screen = Robolectric.buildActivity(TvResourceDetailsActivity.class, details.putExtra("id", "no_such_item")).setup().get();
		AlertDialog message = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(screen.getString(R.string.tv_feed_error), shadowOf(message).getMessage().toString());
		message.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());
	}

	private static View firstCard(View view)
	{
		if (view instanceof ImageCardView)
			return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			View card = firstCard(((ViewGroup) view).getChildAt(i));
			if (card != null)
				return card;
		}
		return null;
	}
}
