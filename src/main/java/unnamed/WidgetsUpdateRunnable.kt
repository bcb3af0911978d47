package unnamed

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Context
import com.jalrafen.audiobible.data.bible.DailyVerseProvider
import com.jalrafen.audiobible.widget.DailyVerseWidgetProvider

/**
 * Background update of every daily verse widget (developer "home2"), run after
 * DailyVerseWidgetProvider.onUpdate's goAsync; finishes the pending broadcast when done.
 * Selector 0 is DailyVerseWidgetProvider.onUpdate.
 */
class WidgetsUpdateRunnable(
    val appWidgetIds: IntArray,
    val context: Context,
    val appWidgetManager: AppWidgetManager,
    val pendingResult: BroadcastReceiver.PendingResult,
    val selector: Int
) : Runnable {
    override fun run() {
        try {
            // Today's verse from the current Bible (kept in the cache the widget reads).
            DailyVerseProvider.loadDailyVerse(context)
            for (appWidgetId in appWidgetIds) {
                DailyVerseWidgetProvider.updateWidget(context, appWidgetManager, appWidgetId)
            }
        } finally {
            pendingResult.finish()
        }
    }
}
