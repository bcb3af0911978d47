/*
 * Renders a home-screen widget with a daily verse and keeps it current. updateWidget takes the
 * verse from the cached DailyVerseCache setting or a fallback, localizes the title to the app's
 * preferred locale, sizes text and padding from the widget's reported dimensions, and sets a tap
 * target that opens InitActivity at the verse's position. onUpdate and onAppWidgetOptionsChanged
 * hand the work to background runnables along with a goAsync result, and onReceive turns update,
 * date, time and time zone broadcasts into an onUpdate for every widget of this provider.
 */
package com.jalrafen.audiobible.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews

import com.jalrafen.audiobible.BuildConfig
import com.jalrafen.audiobible.activity.InitActivity
import com.jalrafen.audiobible.data.bible.DailyVerseCache
import com.jalrafen.audiobible.data.bible.DailyVerseProvider
import com.jalrafen.audiobible.data.settings.UserSettings
import com.jalrafen.audiobible.util.ThreadUtils

import kotlin.math.min

import org.dortefen.lcmbible.R
import org.slf4j.LoggerFactory

import unnamed.WidgetUpdateRunnable
import unnamed.WidgetsUpdateRunnable

class DailyVerseWidgetProvider : AppWidgetProvider() {

    companion object {
        private val logger = LoggerFactory.getLogger(DailyVerseWidgetProvider::class.java)

        /**
         * The result is truncated toward zero, e.g. 16 dp at density 2.625 is 42.0 px and 8 dp is
         * 21 px.
         */
        private fun dpToPx(context: Context, dp: Int): Int = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources.displayMetrics
        ).toInt()

        fun updateWidget(
            context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int
        ) {
            val cachedJson =
                UserSettings.getObject("dailyVerseCache", DailyVerseCache::class.java)
            // A missing cache entry falls back to DailyVerseProvider, so the widget gets text even
            // before any verse is cached.
            val verse = cachedJson?.toDailyVerse() ?: DailyVerseProvider.getFallbackVerse(context)

            val views = RemoteViews(context.packageName, R.layout.widget_daily_verse)

            // Localized strings from app locale (not device locale)
            val locale = UserSettings.preferredLocale
            // The device configuration is copied with only its locale changed, so the title
            // follows UserSettings.preferredLocale while the verse text is shown as cached.
            val config = Configuration(context.resources.configuration)
            config.setLocale(locale)
            val localizedContext = context.createConfigurationContext(config)
            val localizedTitle = localizedContext.getString(R.string.daily_verse_title)
            views.setTextViewText(R.id.widget_title, localizedTitle)

            views.setTextViewText(R.id.widget_verse_text, "\u201C${verse.text}\u201D")
            views.setTextViewText(R.id.widget_citation, verse.citation)
            views.setImageViewResource(R.id.widget_logo, BuildConfig.LOGO_RESOURCE)

            val opts = appWidgetManager.getAppWidgetOptions(appWidgetId)
            val minW = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0)
            val maxW = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 0)
            val minH = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0)
            val maxH = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0)

            // When all four size options are 0, as when the host reports none, MEDIUM is kept.
            var cols = SizeBucket.MEDIUM
            if (minW > 0 || maxW > 0 || minH > 0 || maxH > 0) {
                // Each pair picks the smaller nonzero value: minW 150 and maxW 300 give usedMaxW
                // 150; minH 100 and maxH 250 give usedMinH 250, then usedMaxH 100.
                val usedMinW = if (minW > 0) minW else maxW
                val usedMaxW = if (maxW > 0) min(usedMinW, maxW) else usedMinW
                val usedMinH = if (maxH > 0) maxH else minH
                val usedMaxH = if (minH > 0) min(usedMinH, minH) else usedMinH

                // Continuing the example, height 100 picks SMALL; 110 to 219 picks MEDIUM, 220 or
                // more picks LARGE, and a height of 0 with widths set stays MEDIUM.
                cols = when {
                    usedMaxH in 1..<110 -> SizeBucket.SMALL
                    usedMaxH >= 220 -> SizeBucket.LARGE
                    else -> SizeBucket.MEDIUM
                }

                // A width below 180 keeps the height bucket's sizes but hides the title; the
                // example's width 150 does this.
                if (usedMaxW in 1..<180) {
                    cols = SizeBucket(cols.maxLines, cols.verseSizeSp, cols.citationSizeSp, cols.bodyPaddingDp, false)
                }
            }

            val bodyPadPx = dpToPx(context, cols.bodyPaddingDp)
            views.setInt(R.id.widget_verse_text, "setMaxLines", cols.maxLines)
            views.setTextViewTextSize(R.id.widget_verse_text, TypedValue.COMPLEX_UNIT_SP, cols.verseSizeSp)
            views.setTextViewTextSize(R.id.widget_citation, TypedValue.COMPLEX_UNIT_SP, cols.citationSizeSp)
            views.setViewPadding(R.id.widget_body, bodyPadPx, bodyPadPx, bodyPadPx, bodyPadPx)

            views.setViewVisibility(
                R.id.widget_title, if (cols.showTitle) View.VISIBLE else View.GONE
            )

            val mainIntent = Intent(context, InitActivity::class.java).apply {
                action = "newPosition"
                putExtra("positionStart", verse.position.toDotString())
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }

            // appWidgetId is the request code, so each widget gets its own PendingIntent; with a
            // shared code, FLAG_UPDATE_CURRENT would replace one widget's positionStart extra with
            // another's.
            views.setOnClickPendingIntent(
                R.id.widget_root, PendingIntent.getActivity(
                    context,
                    appWidgetId,
                    mainIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )

            try {
                // A failed update is logged and the exception does not leave updateWidget.
                appWidgetManager.updateAppWidget(appWidgetId, views)
            } catch (e: Exception) {
                logger.error("Failed to push RemoteViews update for widget $appWidgetId", e)
            }
        }
    }

    /**
     * Text and layout settings for one size class; as a data class it is copied by value when the
     * width rule hides the title.
     */
    private data class SizeBucket(
        val maxLines: Int,
        val verseSizeSp: Float,
        val citationSizeSp: Float,
        val bodyPaddingDp: Int,
        val showTitle: Boolean,
    ) {
        companion object {
            val SMALL = SizeBucket(
                maxLines = 2, verseSizeSp = 13f, citationSizeSp = 11f, bodyPaddingDp = 8, showTitle = false
            )
            val MEDIUM = SizeBucket(
                maxLines = 4, verseSizeSp = 17f, citationSizeSp = 14f, bodyPaddingDp = 16, showTitle = true
            )
            val LARGE = SizeBucket(
                maxLines = 8, verseSizeSp = 19f, citationSizeSp = 15f, bodyPaddingDp = 20, showTitle = true
            )
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        logger.info("onUpdate called for ${appWidgetIds.size} widget(s)")

        // goAsync keeps the broadcast alive after onUpdate returns, and its result goes to the
        // background runnable along with the ids.
        val pendingResult = goAsync()
        ThreadUtils.executeInBackground(
            WidgetsUpdateRunnable(appWidgetIds, context, appWidgetManager, pendingResult, 0)
        )
    }

    override fun onAppWidgetOptionsChanged(
        context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        val pendingResult = goAsync()
        ThreadUtils.executeInBackground(
            WidgetUpdateRunnable(0, appWidgetId, context, appWidgetManager, pendingResult)
        )
    }

    override fun onReceive(context: Context, intent: Intent) {
        // super.onReceive dispatches the standard widget broadcasts, such as those that lead to
        // onUpdate or onAppWidgetOptionsChanged, before the extra actions below are checked.
        super.onReceive(context, intent)

        when (intent.action) {
            "com.jalrafen.audiobible.widget.ACTION_UPDATE_WIDGET",
            Intent.ACTION_DATE_CHANGED,
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED -> {
                val appWidgetManager = AppWidgetManager.getInstance(context)
                // Every widget id of this provider is refreshed through the same background path
                // as a system update.
                appWidgetManager?.let {
                    onUpdate(
                        context, appWidgetManager, appWidgetManager.getAppWidgetIds(
                            ComponentName(context, DailyVerseWidgetProvider::class.java)
                        )
                    )
                }
            }
        }
    }
}
