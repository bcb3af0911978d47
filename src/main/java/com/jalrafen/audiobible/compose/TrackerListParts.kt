/*
 * Composable pieces for the tracker list: a swipe-to-delete background, a tracker row and the
 * selection-mode close action. Selection mode arrives as the selectable flag, which both enables
 * row taps and shows the close button, and none of these pieces keeps state. Each row reads its
 * name, translation and book statuses straight from the Tracker passed in.
 */
package com.jalrafen.audiobible.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.jalrafen.audiobible.data.tracker.Tracker
import org.dortefen.lcmbible.R

/**
 * Red background with a delete icon shown behind a row swiped from end to start.
 */
@Composable
fun SwipeBackground(dismissDirection: SwipeToDismissBoxValue) {
    // Only an end-to-start swipe paints the error colour and the icon. Start-to-end and settled
    // states show the plain surface.
    val swiping = dismissDirection == SwipeToDismissBoxValue.EndToStart
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(if (swiping) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.surface)
            .padding(horizontal = 24.dp),
        contentAlignment = Alignment.CenterEnd
    ) {
        // The icon sits at the end edge, the side that an end-to-start swipe uncovers.
        if (swiping) {
            Icon(
                Icons.Filled.Delete,
                contentDescription = stringResource(R.string.delete),
                tint = MaterialTheme.colorScheme.onError
            )
        }
    }
}

/**
 * One tracker row: its name, translation and how many books are done. In selectable (edit) mode a
 * tap selects the tracker.
 */
@Composable
fun TrackerItemContent(tracker: Tracker, selectable: Boolean, onSelect: () -> Unit) {
    // With selectable false, the row ignores taps entirely.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = selectable, onClick = onSelect),
        color = MaterialTheme.colorScheme.surface
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(tracker.name ?: "", style = MaterialTheme.typography.titleMedium)
                Text(
                    tracker.translation ?: "",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            val statuses = tracker.bookStatuses
            // Without statuses, no count is shown at all.
            if (statuses != null) {
                // Completed statuses are counted over bookCount, or over the number of statuses
                // when bookCount is null. For example, 3 completed of 5 statuses gives "3/5", or
                // "3/66" when bookCount is 66.
                Text(
                    "${statuses.count { it.completed }}/${tracker.bookCount ?: statuses.size}",
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}

/**
 * Floating action of the tracker list: in selectable mode it clears the selection.
 */
@Composable
fun TopBar(selectable: Boolean, onClearSelection: () -> Unit) {
    // Outside selectable mode nothing is composed, so no button takes space.
    if (selectable) {
        FloatingActionButton(onClick = onClearSelection) {
            Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.done))
        }
    }
}
