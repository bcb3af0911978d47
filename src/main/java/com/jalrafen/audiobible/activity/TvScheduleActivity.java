/*
 * Shows the programme grid of one schedule category. onCreate reads the "scheduleCategory"
 * parcelable and fetches and parses its URL as a SCHEDULE feed. It hands the parsed items to
 * showSchedule, which groups them by day and passes the day list and the grouped map to
 * TvProgramScheduleView.
 */
package com.jalrafen.audiobible.activity;

import android.os.Bundle;

import androidx.core.content.IntentCompat;

import com.jalrafen.audiobible.data.parser.FeedType;
import com.jalrafen.audiobible.data.parser.Parser;
import com.jalrafen.audiobible.data.parser.ParserFactory;
import com.jalrafen.audiobible.data.parser.item.FeedItem;
import com.jalrafen.audiobible.data.parser.item.ScheduleItem;
import com.jalrafen.audiobible.widget.TvProgramScheduleView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.dortefen.lcmbible.R;

/**
 * Programme grid (EPG) of one schedule category chosen in TVSchedulesFragment: the category's feed
 * is parsed and its programmes are laid out one row per day.
 */
public class TvScheduleActivity extends TvActivity {

    public TvProgramScheduleView scheduleView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tv_schedule);
        scheduleView = findViewById(R.id.tv_schedule_view);

        FeedItem category = IntentCompat.getParcelableExtra(getIntent(), "scheduleCategory", FeedItem.class);
        // Without a category or its URL the screen stays empty and untitled.
        if (category == null || category.url == null)
            return;
        setTitle(category.name);

        ParserFactory.createParser(FeedType.SCHEDULE).fetchAsync(category.url, new Parser.ParserListener() {
            @Override
            public void onParseFinished(Parser parser) {
            }

            @Override
            public void onParseResult(Parser parser, ArrayList items, boolean cached) {
                // Results that arrive after the activity has begun finishing are dropped, so the
                // view is not filled.
                if (!isFinishing())
                    showSchedule(items);
            }
        });
    }

    /**
     * Groups the programmes by their day (broadcastDate, the midnight it starts), in day order.
     */
    public final void showSchedule(List items) {
        ArrayList<Long> dayStartTimes = new ArrayList<>();
        HashMap<Long, List<ScheduleItem>> itemsByDayStart = new HashMap<>();
        for (Object object : items) {
            // Parsed items of any other type are skipped.
            if (!(object instanceof ScheduleItem))
                continue;
            ScheduleItem item = (ScheduleItem) object;
            // startTime is the time of day; broadcastDate is the midnight of the programme's day.
            Long dayStart = item.broadcastDate;
            List<ScheduleItem> dayItems = itemsByDayStart.get(dayStart);
            if (dayItems == null) {
                dayItems = new ArrayList<>();
                itemsByDayStart.put(dayStart, dayItems);
                // A day key is added to the list only the first time it is met, so the list holds
                // each day once.
                dayStartTimes.add(dayStart);
            }
            dayItems.add(item);
        }
        if (dayStartTimes.isEmpty())
            return;
        // Days are collected in feed order and sorted here: items on days D2, D1, D2 give [D2,
        // D1], which sorts to [D1, D2], with D2 mapped to two items.
        Collections.sort(dayStartTimes);
        // The grid shows no more days than were parsed, so 3 parsed days and a resource limit of 7
        // give 3.
        scheduleView.setDaysToShow(Math.min(dayStartTimes.size(), getResources().getInteger(R.integer.tv_schedule_days_to_show)));
        scheduleView.setHoursToShow(getResources().getInteger(R.integer.tv_schedule_hours_to_show));
        scheduleView.setData(dayStartTimes, itemsByDayStart);
    }
}
