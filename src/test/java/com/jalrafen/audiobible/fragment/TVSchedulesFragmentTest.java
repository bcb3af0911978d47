/*
 * Runs the app in the television configuration, turns on the schedules page through a settings key
 * mapping, and opens its first channel. It checks that the channel list shows "Sample channel",
 * and that TvScheduleActivity, built from the started intent, groups programmes by day start with
 * the first day being today.
 */
package com.jalrafen.audiobible.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.jalrafen.audiobible.BackEndRule;
import com.jalrafen.audiobible.TvStart;
import com.jalrafen.audiobible.activity.TvMainActivity;
import com.jalrafen.audiobible.activity.TvScheduleActivity;
import com.jalrafen.audiobible.data.parser.item.FeedItem;
import com.jalrafen.audiobible.data.parser.item.ScheduleItem;
import com.jalrafen.audiobible.data.settings.AppSettings;

import org.dortefen.lcmbible.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class TVSchedulesFragmentTest
{
	@Rule public BackEndRule backEnd = new BackEndRule();

	@Test
	public void aChannelOfTheSchedulesPageOpensTodaysProgrammeGrid()
	{
		// The schedules page is one of the pages of a build that ships the on-demand catalogue: its setting reads a resource that is true.
		AppSettings.Companion.getKey_map().put("useOnDemandCatalog", R.bool.tv_start_at_bible);
		TvMainActivity home = TvStart.home(TvMainActivity.class).get();
		assertEquals(View.VISIBLE, home.binding.tvMainSchedulesButton.getVisibility());
		home.onTabClick(home.binding.tvMainSchedulesButton);
		// The schedules fragment is read from the pager adapter's fragment list at index 4.
		TVSchedulesFragment schedules = (TVSchedulesFragment) ((TvMainActivity.TvFragmentPagerAdapter) home.binding.tvMainViewPager.getAdapter()).fragments.get(4);
		// The wait requires a view tagged "tv0" before the adapter's first item is checked and
		// that view is clicked.
		BackEndRule.await(() -> schedules.getView() != null && schedules.getView().findViewWithTag("tv0") != null);
		assertEquals("Sample channel", ((FeedItem) schedules.getAdapter().get(0)).name);
		schedules.getView().findViewWithTag("tv0").performClick();

		Intent open = shadowOf(home).getNextStartedActivity();
		TvScheduleActivity grid = Robolectric.buildActivity(TvScheduleActivity.class, open).setup().get();
		BackEndRule.await(() -> grid.scheduleView.itemsByDayStart != null);
		// The stand-in's programmes are laid on today.
		Calendar today = Calendar.getInstance();
		List<String> names = new ArrayList<>();
		// The first entry of dayStartTimes is the key for that day's items in itemsByDayStart, and
		// each item is cast to ScheduleItem for its name.
		for (Object item : (List<?>) grid.scheduleView.itemsByDayStart.get(grid.scheduleView.dayStartTimes.get(0)))
			names.add(((ScheduleItem) item).name);
		Calendar first = Calendar.getInstance();
		first.setTimeInMillis((Long) grid.scheduleView.dayStartTimes.get(0));
		// Only the day of the year is compared, taken from the first day start and from the
		// current time.
		assertEquals(today.get(Calendar.DAY_OF_YEAR), first.get(Calendar.DAY_OF_YEAR));
		// The collected names serve as the failure message, so a miss shows which programmes were
		// present.
		assertTrue(names.toString(), names.contains("Morning Reading"));
		assertTrue(grid.scheduleView.gridLayout.getChildCount() > 0);
	}
}
