package com.jalrafen.audiobible.fragment

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.jalrafen.audiobible.data.tracker.Tracker
import com.jalrafen.audiobible.data.tracker.TrackerManager

/**
 * TrackersFragment's list: the trackers from TrackerManager, selectable while editMode is on.
 * A swiped row is marked or deleted through TrackerManager and the list is read again.
 */
@Composable
fun TrackerListScreen(editMode: MutableState<Boolean>) {
    var reload by remember { mutableIntStateOf(0) }
    val trackers by remember(reload) { TrackerManager.getTrackers() }.collectAsState(initial = emptyList<Tracker>())
    com.jalrafen.audiobible.compose.TrackerListScreen(
        items = trackers,
        selectable = editMode.value,
        onSelect = { },
        onAction = { tracker, performAction ->
            TrackerManager.markOrDelete(tracker)
            performAction()
            reload++
        },
        onClearSelection = { editMode.value = false }
    )
}
