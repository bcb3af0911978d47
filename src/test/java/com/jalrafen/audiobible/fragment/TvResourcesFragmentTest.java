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
import com.jalrafen.audiobible.activity.ResourceStoreActivityTest;
import com.jalrafen.audiobible.activity.TvMainActivity;
import com.jalrafen.audiobible.activity.TvResourceCategoryActivity;
import com.jalrafen.audiobible.activity.TvResourceDetailsActivity;

import org.dortefen.lcmbible.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The resource store of the TV home (tv_has_resource_store): this build shows it inline on the home page, as cards that
 * open a category's items; a build that shows it as its own page (not inline) has the rows of TvResourcesFragment.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class TvResourcesFragmentTest
{
	@Rule public BackEndRule backEnd = new BackEndRule();

	@Test
	public void theHomePagesStoreCardsOpenMyPurchasesAndAnItemsDetails()
	{
		TvMainActivity home = TvStart.ownerHome(backEnd);
		home.binding.tvMainHomeButton.performClick();
		TvMediaFragment media = (TvMediaFragment) ((TvMainActivity.TvFragmentPagerAdapter) home.binding.tvMainViewPager.getAdapter()).fragments.get(0);
		String myPurchases = home.getString(R.string.my_purchases_title);
		BackEndRule.await(() -> cards(media.getView()).stream().anyMatch(card -> myPurchases.contentEquals(card.getTitleText())));
		cards(media.getView()).stream().filter(card -> myPurchases.contentEquals(card.getTitleText())).findFirst().get().performClick();

		// My purchases lists the free item and the bought one; the bought one opens its details.
		TvResourceCategoryActivity purchases = Robolectric.buildActivity(TvResourceCategoryActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		assertEquals(2, purchases.gridFragment.getAdapter().size());
		BackEndRule.await(() -> cards(purchases.getWindow().getDecorView()).size() == 2);
		assertEquals("Letters Study Guide", cards(purchases.getWindow().getDecorView()).get(1).getTitleText().toString());
		cards(purchases.getWindow().getDecorView()).get(1).performClick();
		TvResourceDetailsActivity screen = Robolectric.buildActivity(TvResourceDetailsActivity.class,
				shadowOf(purchases).getNextStartedActivity()).setup().get();
		assertEquals("Letters Study Guide", ((TextView) screen.findViewById(R.id.tv_resource_details_title_text_view)).getText().toString());

		// The store's Video card (after the feeds' Video category) lists the rentable film; its details read the
		// catalogue's Actors and Description.
		cards(media.getView()).stream().filter(card -> "Video".contentEquals(card.getTitleText())).reduce((feed, store) -> store).get().performClick();
		TvResourceCategoryActivity video = Robolectric.buildActivity(TvResourceCategoryActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		BackEndRule.await(() -> cards(video.getWindow().getDecorView()).size() == 1);
		cards(video.getWindow().getDecorView()).get(0).performClick();
		screen = Robolectric.buildActivity(TvResourceDetailsActivity.class, shadowOf(video).getNextStartedActivity()).setup().get();
		assertEquals("The Gospel Film", ((TextView) screen.findViewById(R.id.tv_resource_details_title_text_view)).getText().toString());
		assertEquals("Sample Cast", ((TextView) screen.findViewById(R.id.tv_resource_details_author_text_view)).getText().toString());
		assertEquals("A short film on the Gospel of John.",
				((TextView) screen.findViewById(R.id.tv_resource_details_description_text_view)).getText().toString());
	}

	@Test
	public void theStorePageShowsTheCatalogueRowsAndAnItemsDetails()
	{
		TvMainActivity home = TvStart.home(TvMainActivity.class).get();
		BackEndRule.await(() -> ResourceManager.getInstance().getResources().length == 3);
		// The page a build with the store not inline shows as its home page (this build shows the store inline).
		TvResourcesFragment store = new TvResourcesFragment();
		store.browseButton = home.binding.tvMainHomeButton;
		home.getSupportFragmentManager().beginTransaction().add(android.R.id.content, store).commitNow();
		BackEndRule.await(() -> !cards(store.getView()).isEmpty());

		// The first row (my purchases: the free item): its card is headed with the item's title and loads its small
		// cover art, and it opens that item's details.
		ImageCardView card = cards(store.getView()).get(0);
		assertEquals("Genesis Read Aloud", card.getTitleText().toString());
		ResourceStoreActivityTest.assertLoads("genesis_cover_small.png", card.getMainImageView());
		card.performClick();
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

	private static List<ImageCardView> cards(View view)
	{
		List<ImageCardView> found = new ArrayList<>();
		if (view instanceof ImageCardView)
			found.add((ImageCardView) view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			found.addAll(cards(((ViewGroup) view).getChildAt(i)));
		return found;
	}
}
