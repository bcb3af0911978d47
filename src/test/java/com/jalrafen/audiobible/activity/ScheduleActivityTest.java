package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.jalrafen.audiobible.BackEndRule;
import com.jalrafen.audiobible.data.parser.FeedType;
import com.jalrafen.audiobible.data.parser.Parser;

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
	public void channelOfTheScheduleFeedShowsItsProgrammes()
	{
		InitActivity init = BackEndRule.startProgram();
		while (shadowOf(init).getNextStartedActivity() != null)
			;

		// The schedule categories the schedules tab lists (SchedulesRootFragment's feed).
		Intent intent = new Intent(ApplicationProvider.getApplicationContext(), ItemsListActivity.class);
		intent.putExtra("feed", Parser.getFeedsUrl() + "live/externalapps/schedule.xml");
		intent.putExtra("type", FeedType.SCHEDULE_CATEGORY);
		ItemsListActivity channels = Robolectric.buildActivity(ItemsListActivity.class, intent).setup().get();
		ItemsListActivityTest.listOf(channels).findViewHolderForAdapterPosition(0).itemView.performClick();

		Intent opened = shadowOf(channels).getNextStartedActivity();
		assertEquals(ScheduleActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("Sample channel", opened.getStringExtra("scheduleFeedName"));

		ScheduleActivity schedule = Robolectric.buildActivity(ScheduleActivity.class, opened).setup().get();
		RecyclerView programmes = ItemsListActivityTest.listOf(schedule);
		assertEquals(2, programmes.getAdapter().getItemCount());
		TextView title = programmes.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.items_list_item_card_title_text_view);
		assertEquals("Morning Reading", title.getText().toString());
	}
}
