package com.jalrafen.audiobible.fragment

import android.os.Bundle
import com.jalrafen.audiobible.data.parser.FeedType
import com.jalrafen.audiobible.data.parser.Parser
import org.dortefen.lcmbible.R

/** Root of the Schedules tab; points the category list at the schedule feed when the tab is enabled. */
class SchedulesRootFragment : ItemsListCategoriesFragment() {
    /**
     * The arguments are supplied before super.onCreate so the superclass sees the schedule feed.
     * With the tab disabled, no arguments are set.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        if (resources.getBoolean(R.bool.show_schedules_tab)) {
            val args = Bundle()
            val feed = Parser.getFeedsUrl() + "live/externalapps/schedule.xml"
            args.putString("feed", feed)
            args.putSerializable("feedType", FeedType.SCHEDULE_CATEGORY)
            args.putBoolean("readability", false)
            arguments = args
        }
        super.onCreate(savedInstanceState)
    }
}
