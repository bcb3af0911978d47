/*
 * Base for screens that show a single tracker. onCreate reads "trackerID" from the intent and, for
 * a positive ID, collects TrackerManager's flow on the main thread. The first emission goes to
 * onTrackerLoaded and later ones to onTrackerUpdated, and progressBar is hidden each time.
 * onDestroy cancels the collection.
 */
package com.jalrafen.audiobible.activity

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import com.jalrafen.audiobible.data.tracker.Tracker
import com.jalrafen.audiobible.data.tracker.TrackerManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.cancellable
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.takeWhile

abstract class TrackerBaseActivity : BaseActivity() {
    private var trackerJob: Job? = null
    private var tracker: Tracker? = null
    protected var progressBar: ProgressBar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val intent = getIntent()

        // A missing extra or an ID of zero or less skips loading and only hides the progress bar.
        val trackerID = intent.getLongExtra("trackerID", 0)
        when {
            trackerID > 0 -> trackerJob = TrackerManager.getTracker(trackerID)
                .cancellable()
                .takeWhile { it.id == trackerID }
                .onEach {
                    val firstCall = tracker == null

                    tracker = it

                    if (firstCall) onTrackerLoaded(it)
                    else onTrackerUpdated(it)

                    progressBar?.visibility = View.GONE
                }
                .launchIn(CoroutineScope(Dispatchers.Main + Job()))

            else -> progressBar?.visibility = View.GONE
        }
    }

    final override fun onDestroy() {
        super.onDestroy()

        trackerJob?.cancel()
    }

    abstract fun onTrackerLoaded(tracker: Tracker)
    abstract fun onTrackerUpdated(tracker: Tracker)

    companion object
}
