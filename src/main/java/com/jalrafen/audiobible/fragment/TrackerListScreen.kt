package com.jalrafen.audiobible.fragment

import android.os.Bundle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalView
import androidx.fragment.app.findFragment
import com.jalrafen.audiobible.data.tracker.Tracker
import com.jalrafen.audiobible.data.tracker.TrackerDatabaseHelper
import com.jalrafen.audiobible.data.tracker.TrackerManager
import kotlinx.coroutines.flow.map

/**
 * TrackersFragment's list: the stored trackers that are not gone, followed as they change,
 * selectable while editMode is on. Selecting one opens it in the edit sheet; a swiped row is marked
 * or deleted through TrackerManager.
 */
@Composable
fun TrackerListScreen(editMode: MutableState<Boolean>) {
    val fragment = LocalView.current.findFragment<TrackersFragment>()
    val trackers by remember { TrackerDatabaseHelper.getTrackers().map { all -> all.filter { it.isGone != true } } }
        .collectAsState(initial = emptyList<Tracker>())
    com.jalrafen.audiobible.compose.TrackerListScreen(
        items = trackers,
        selectable = editMode.value,
        onSelect = { trackerID ->
            TrackerAddOrEditBottomSheet().apply {
                arguments = Bundle().apply { putLong(TrackerAddOrEditBottomSheet.KEY_TRACKER_ID, trackerID ?: 0L) }
            }.show(fragment.childFragmentManager, "TrackerAddOrEditBottomSheet")
        },
        onAction = { tracker, performAction ->
            TrackerManager.markOrDelete(tracker)
            performAction()
        },
        onClearSelection = { editMode.value = false }
    )
}
