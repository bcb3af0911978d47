package com.jalrafen.audiobible.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.BackEndRule;
import com.jalrafen.audiobible.TvStart;
import com.jalrafen.audiobible.activity.OnDemandStoreActivityTest;
import com.jalrafen.audiobible.activity.TvMainActivity;
import com.jalrafen.audiobible.data.ondemand.OnDemandCatalog;
import com.jalrafen.audiobible.data.ondemand.OnDemandSeries;
import com.jalrafen.audiobible.data.settings.AppSettings;

import org.dortefen.lcmbible.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class OnDemandTvPagesTest
{
	@Rule public BackEndRule backEnd = new BackEndRule();

	@Test
	public void theCatalogueBuildShowsLiveBrowseMyContentAndSearchPages()
	{
		// A build that ships the on-demand catalogue: its setting reads a resource that is true.
		AppSettings.Companion.getKey_map().put("useOnDemandCatalog", R.bool.tv_start_at_bible);
		TvMainActivity home = TvStart.home(TvMainActivity.class).get();
		TvMainActivity.TvFragmentPagerAdapter pages = (TvMainActivity.TvFragmentPagerAdapter) home.binding.tvMainViewPager.getAdapter();
		assertEquals(7, pages.getItemCount()); // with the schedules page
		assertEquals(View.GONE, home.binding.tvMainHomeButton.getVisibility());

		// Live opens first, with the catalogue's live series.
		OnDemandLiveFragment live = (OnDemandLiveFragment) pages.fragments.get(0);
		BackEndRule.await(() -> live.getAdapter() != null);
		assertEquals("Morning Prayer Live", ((OnDemandSeries) live.getAdapter().get(0)).getTitle());

		// Browse shows the catalogue's rows with their series tiles; a tile opens its series.
		home.binding.tvMainOdStoreButton.performClick();
		OnDemandStoreFragment browse = (OnDemandStoreFragment) pages.fragments.get(1);
		BackEndRule.await(() -> browse.getView() != null
				&& OnDemandStoreActivityTest.tiles(browse.getView().findViewById(R.id.recycler_view), "Studies") != null);
		RecyclerView studies = OnDemandStoreActivityTest.tiles(browse.getView().findViewById(R.id.recycler_view), "Studies");
		BackEndRule.await(() -> studies.getChildCount() == 2);
		studies.getChildAt(1).performClick();
		assertEquals(2, shadowOf(home).getNextStartedActivity().getIntExtra("ondemandSeriesId", 0));

		// Nothing is bought, so My content has nothing to show.
		home.binding.tvMainOdMyContentButton.performClick();
		OnDemandMyContentFragment mine = (OnDemandMyContentFragment) pages.fragments.get(2);
		BackEndRule.await(() -> mine.getBinding() != null && mine.getBinding().progressBar.getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, mine.getBinding().noPurchasesTextView.getVisibility());
		assertEquals("You have not bought anything yet.", mine.getBinding().noPurchasesTextView.getText().toString());

		home.binding.tvMainOdSearchButton.performClick();
		OnDemandSearchFragment search = (OnDemandSearchFragment) pages.fragments.get(3);
		BackEndRule.await(() -> search.getBinding() != null && search.getBinding().progressBar.getVisibility() == View.GONE);
		search.getBinding().editText.setText("exodus");
		BackEndRule.await(() -> search.getBinding().recyclerView.getChildCount() > 0);
		assertEquals(1, search.getBinding().recyclerView.getChildCount());
		search.getBinding().recyclerView.getChildAt(0).performClick();
		assertEquals(2, shadowOf(home).getNextStartedActivity().getIntExtra("ondemandSeriesId", 0));

		// Home opened again: the catalogue is loaded already, and the Live page shows it at once.
		TvMainActivity again = Robolectric.buildActivity(TvMainActivity.class).setup().get();
		OnDemandLiveFragment liveAgain = (OnDemandLiveFragment) ((TvMainActivity.TvFragmentPagerAdapter) again.binding.tvMainViewPager.getAdapter()).fragments.get(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, liveAgain.getAdapter().size());
	}

	@Test
	public void anOwnerSeesAndOpensTheOwnedSeriesInMyContent()
	{
		backEnd.server.recordPayment("u-demo", "ondemand.series.exodus");
		AppSettings.Companion.getKey_map().put("useOnDemandCatalog", R.bool.tv_start_at_bible);
		TvMainActivity home = TvStart.home(TvMainActivity.class).get();
		TvMainActivity.TvFragmentPagerAdapter pages = (TvMainActivity.TvFragmentPagerAdapter) home.binding.tvMainViewPager.getAdapter();
		// The JVM keeps the catalogue that an earlier test loaded for its own managers; a new process loads it on first use.
		BackEndRule.await(() -> !OnDemandCatalog.INSTANCE.getLoading());
		OnDemandCatalog.INSTANCE.refresh();
		home.binding.tvMainOdMyContentButton.performClick();
		OnDemandMyContentFragment mine = (OnDemandMyContentFragment) pages.fragments.get(2);
		BackEndRule.await(() -> mine.getBinding() != null && mine.getBinding().noPurchasesTextView.getVisibility() == View.VISIBLE);

		// The user signs in on the Account page: the series the account holds is listed, and its tile opens it.
		TvStart.signIn(home);
		home.binding.tvMainOdMyContentButton.performClick();
		BackEndRule.await(() -> mine.getBinding().recyclerView.getChildCount() > 0);
		assertEquals(1, mine.getBinding().recyclerView.getChildCount()); // not the paid Psalms course, which it does not hold
		mine.getBinding().recyclerView.getChildAt(0).performClick();
		assertEquals(2, shadowOf(home).getNextStartedActivity().getIntExtra("ondemandSeriesId", 0));

		// The account gets the Psalms course elsewhere; the catalogue's next load asks for the account's items again.
		backEnd.server.recordPayment("u-demo", "ondemand.series.psalms");
		OnDemandCatalog.INSTANCE.refresh();
		BackEndRule.await(() -> mine.getBinding().recyclerView.getChildCount() == 2);
	}
}
