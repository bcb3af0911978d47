package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.BackEndRule;
import com.jalrafen.audiobible.fragment.ItemsListAbsFragment;
import com.jalrafen.audiobible.fragment.SchedulesFragment;

import org.dortefen.lcmbible.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScheduleActivityTest
{
	@Rule
	public BackEndRule backEnd = new BackEndRule();

	@Test
	public void channelOfTheSchedulesTabShowsItsProgrammes()
	{
		MainActivity main = BackEndRule.startHome();

		// The schedules tab lists the channels of the schedule feed.
		View tab = main.findViewById(R.id.main_tab_schedules);
		assertEquals(View.VISIBLE, tab.getVisibility());
		tab.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		SchedulesFragment schedules = (SchedulesFragment) main.getSupportFragmentManager().getFragments().stream()
				.filter(f -> f instanceof SchedulesFragment).findFirst().get();
		ItemsListAbsFragment channels = (ItemsListAbsFragment) schedules.getChildFragmentManager().findFragmentById(R.id.fragment_container);
		BackEndRule.await(() -> channels.getAdapter() != null && channels.getAdapter().getItemCount() == 2);
		RecyclerView list = channels.getRecyclerView();
		list.measure(0, 0);
		list.layout(0, 0, 1000, 2000);
		list.findViewHolderForAdapterPosition(0).itemView.performClick();

		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(ScheduleActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("Sample channel", opened.getStringExtra("scheduleFeedName"));

		// The channel's own programmes.
		ScheduleActivity schedule = Robolectric.buildActivity(ScheduleActivity.class, opened).setup().get();
		RecyclerView programmes = ItemsListActivityTest.listOf(schedule);
		assertEquals(2, programmes.getAdapter().getItemCount());
		TextView title = programmes.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.items_list_item_card_title_text_view);
		assertEquals("Morning Reading", title.getText().toString());
	}
}
