package com.jalrafen.audiobible.activity;

import android.os.Bundle;

import com.jalrafen.audiobible.data.parser.FeedType;

import org.dortefen.lcmbible.R;

/**
 * Shows one programme schedule (extras "scheduleFeed", "scheduleFeedName") as a feed list.
 */
public class ScheduleActivity extends ItemsListActivity
{
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        // ItemsListActivity finds no "feed" extra here and opens nothing itself.
        super.onCreate(savedInstanceState);

        final String name = getIntent().getStringExtra("scheduleFeedName");
        setTitle(name != null ? name : getString(R.string.schedule_activity_title));

        if (savedInstanceState == null)
        {
            openFeed(getIntent().getStringExtra("scheduleFeed"), name, FeedType.SCHEDULE, null, false, false);
        }
    }
}
