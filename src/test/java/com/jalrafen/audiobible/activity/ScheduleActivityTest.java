/*
 * Robolectric tests that drive the home screen's schedules tab through to one channel's programme
 * list and check what that list holds. Both tests go through openSampleChannel. It starts the home
 * screen under the BackEndRule back end and taps the tab. It then waits for the channel list to
 * hold two rows, clicks the first and checks the intent that click starts. Finally it builds
 * ScheduleActivity from that intent. The zone test changes the JVM-wide default time zone, so it
 * must restore it in finally or every later test would run in that zone.
 */
package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.BackEndRule;
import com.jalrafen.audiobible.data.parser.item.ScheduleItem;
import com.jalrafen.audiobible.fragment.ItemsListAbsFragment;
import com.jalrafen.audiobible.fragment.SchedulesFragment;

import org.dortefen.lcmbible.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ScheduleActivityTest
{
	@Rule
	public BackEndRule backEnd = new BackEndRule();

	@Test
	public void channelOfTheSchedulesTabShowsItsProgrammes()
	{
		RecyclerView programmes = openSampleChannel();
		// The sample channel has exactly two programmes, and row 0 is the morning one.
		assertEquals(2, programmes.getAdapter().getItemCount());
		TextView title = programmes.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.items_list_item_card_title_text_view);
		assertEquals("Morning Reading", title.getText().toString());
	}

	@Test
	public void programmeTimesFollowAHalfHourZoneOffset()
	{
		TimeZone zone = TimeZone.getDefault();
		// Asia/Kolkata keeps a fixed +5:30 offset with no daylight saving, so a converted time
		// that ignored the extra half hour would fail here.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		try
		{
			RecyclerView programmes = openSampleChannel();
			// Each row's view carries the ScheduleItem it was bound to as its tag, which lets the
			// test read the converted start time directly.
			ScheduleItem morning = (ScheduleItem) programmes.findViewHolderForAdapterPosition(0).itemView.getTag();
			assertEquals("Morning Reading", morning.name);
			// The feed's 09:00 UTC is 14:30 in India (+5:30).
			assertEquals((14 * 60 + 30) * 60_000L, morning.startTime);
		}
		finally
		{
			// Restore the saved zone even when an assertion fails.
			TimeZone.setDefault(zone);
		}
	}

	/** Opens the first channel of the schedules tab, as a user does, and returns its list of programmes. */
	private static RecyclerView openSampleChannel()
	{
		MainActivity main = BackEndRule.startHome();

		// The schedules tab lists the channels of the schedule feed.
		View tab = main.findViewById(R.id.main_tab_schedules);
		assertEquals(View.VISIBLE, tab.getVisibility());
		tab.performClick();
		// Run the tab's pending fragment transaction so that SchedulesFragment exists before the
		// fragment manager is searched.
		shadowOf(Looper.getMainLooper()).idle();
		SchedulesFragment schedules = (SchedulesFragment) main.getSupportFragmentManager().getFragments().stream()
				.filter(f -> f instanceof SchedulesFragment).findFirst().get();
		ItemsListAbsFragment channels = (ItemsListAbsFragment) schedules.getChildFragmentManager().findFragmentById(R.id.fragment_container);
		// The channels load asynchronously, so wait until the adapter exists and reports both
		// sample channels.
		BackEndRule.await(() -> channels.getAdapter() != null && channels.getAdapter().getItemCount() == 2);
		RecyclerView list = channels.getRecyclerView();
		// Without a measure and a layout (here 1000 by 2000 px) the RecyclerView creates no view
		// holders, and findViewHolderForAdapterPosition would return null.
		list.measure(0, 0);
		list.layout(0, 0, 1000, 2000);
		list.findViewHolderForAdapterPosition(0).itemView.performClick();

		// Robolectric records the started activity instead of launching it, so the test builds
		// ScheduleActivity itself from the recorded intent.
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(ScheduleActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("Sample channel", opened.getStringExtra("scheduleFeedName"));

		// The channel's own programmes.
		ScheduleActivity schedule = Robolectric.buildActivity(ScheduleActivity.class, opened).setup().get();
		// The programme list is read from the built activity.
		return ItemsListActivityTest.listOf(schedule);
	}
}
