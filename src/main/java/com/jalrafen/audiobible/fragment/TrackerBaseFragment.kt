/*
 * Base fragment that follows one tracker, named by an id in its arguments, and hands each emitted
 * value to a subclass. onCreate starts a collection of TrackerManager's flow for that id, onPause
 * and onStop cancel it, and onResume starts a new one when the old job is no longer active. Every
 * collection writes the latest value into the shared tracker field and calls showTracker on the
 * first value or updateTracker on later ones.
 */
package com.jalrafen.audiobible.fragment

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.jalrafen.audiobible.data.tracker.Tracker
import com.jalrafen.audiobible.data.tracker.TrackerManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.cancellable
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.takeWhile

abstract class TrackerBaseFragment : Fragment() {

  /**
   * Latest tracker received; it stays set across pauses, so it also decides whether showTracker or
   * updateTracker runs.
   */
  var tracker: Tracker? = null
  /**
   * Job of the running collection, kept so the pause and stop callbacks can cancel it and onResume
   * can test whether it is still active.
   */
  var trackerJob: Job? = null

  // Lifecycle Methods -----------------------------------------------------------------------------

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    arguments?.let {
      val trackerId = it.getLong(TRACKER_ID_KEY, 0)
      // An id of 0, or a missing key, means no tracker, so nothing is collected.
      if (trackerId > 0) {
        trackerJob = collectTracker(trackerId)
      }
    }
  }

  override fun onResume() {
    super.onResume()
    val trackerId = arguments?.getLong(TRACKER_ID_KEY, 0) ?: 0
    // A job is started again only if one existed and has ended; when trackerJob is null this
    // condition is false and nothing starts.
    if (trackerId > 0 && trackerJob?.isActive == false) {
      trackerJob = collectTracker(trackerId)
    }
  }

  override fun onPause() {
    super.onPause()
    // Collection is started again in onResume after this cancel.
    trackerJob?.cancel()
  }

  private fun collectTracker(trackerId: Long): Job {
    return TrackerManager.getTracker(trackerId)
      .cancellable() // Cancel the Flow when its Job is cancelled.
      .takeWhile { it.id == trackerId } // Guard against TrackerId changing
      .onEach {
        // Since tracker is never set back to null here, only the first value in the fragment's
        // life goes to showTracker, and values collected after a resume go to updateTracker.
        val isFirstUpdate = (tracker == null)
        tracker = it
        if (isFirstUpdate) {
          showTracker(it)
        } else {
          updateTracker(it)
        }
      }
      .launchIn(CoroutineScope(Dispatchers.Main + Job()))
  }

  override fun onStop() {
    super.onStop()
    trackerJob?.cancel()
  }

  // House Methods ---------------------------------------------------------------------------------

  abstract fun showTracker(tracker: Tracker)

  abstract fun updateTracker(tracker: Tracker)

  // Static ----------------------------------------------------------------------------------------

  companion object {
    const val TRACKER_ID_KEY = "trackerID"
  }
}
