package unnamed

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Context
import com.jalrafen.audiobible.data.bible.DailyVerseProvider
import com.jalrafen.audiobible.widget.DailyVerseWidgetProvider

/**
 * Background update of one daily verse widget (developer "home2"), run after
 * DailyVerseWidgetProvider.onAppWidgetOptionsChanged's goAsync; finishes the pending broadcast
 * when done. Selector 0 is DailyVerseWidgetProvider.
 */
class WidgetUpdateRunnable(
    val selector: Int,
    val appWidgetId: Int,
    val context: Context,
    val appWidgetManager: AppWidgetManager,
    val pendingResult: BroadcastReceiver.PendingResult
) : Runnable {
    override fun run() {
        try {
            DailyVerseProvider.loadDailyVerse(context)
            DailyVerseWidgetProvider.updateWidget(context, appWidgetManager, appWidgetId)
        } finally {
            pendingResult.finish()
        }
    }
}
