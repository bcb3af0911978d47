/*
 * Shows a list of trackers as swipeable rows, or a centered placeholder when the list is empty.
 * TrackerListScreen hosts everything in a Scaffold and puts TopBar in its floating action button
 * slot. Each TrackerItem passes a tap up as the tracker's ID and an end-to-start swipe up as an
 * action request. That request carries a callback that snaps the row back into place, and the
 * caller decides when to run it.
 */
package com.jalrafen.audiobible.compose

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.jalrafen.audiobible.data.tracker.Tracker
import kotlinx.coroutines.launch
import org.dortefen.lcmbible.R

@Composable
fun TrackerEmptyState(modifier: Modifier) {
    // Filling the whole area and centering its content keeps the placeholder in the middle of
    // whatever space remains after the padding in the passed modifier.
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The icon has a null content description because the title and message below already
            // carry the meaning for accessibility services.
            Icon(
                imageVector = Icons.AutoMirrored.Outlined.MenuBook,
                contentDescription = null,
                modifier = Modifier.size(48.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                text = stringResource(R.string.tracker_no_trackers_title),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.headlineSmall
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = stringResource(R.string.tracker_no_trackers_message),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TrackerItem(
    tracker: Tracker,
    selectable: Boolean,
    onSelect: () -> Unit,
    onAction: (performAction: () -> Unit) -> Unit,
    modifier: Modifier,
) {
    // The scope is tied to this row's place in composition, so a pending snap-back is cancelled if
    // the row leaves the list.
    val coroutineScope = rememberCoroutineScope()
    val swipeState = rememberSwipeToDismissBoxState(
        initialValue = SwipeToDismissBoxValue.Settled
    )

    // The caller gets a callback that moves the swiped item back into place.
    val dismissAction = { _: SwipeToDismissBoxValue ->
        onAction {
            // snapTo is a suspend function and the callback handed to the caller is a plain
            // function, so it starts a coroutine instead of calling snapTo directly.
            coroutineScope.launch {
                swipeState.snapTo(SwipeToDismissBoxValue.Settled)
            }
        }
    }

    // With start-to-end dismissal disabled, only an end-to-start swipe calls onDismiss.
    // dismissAction ignores the direction value it receives.
    SwipeToDismissBox(
        state = swipeState,
        modifier = modifier,
        backgroundContent = {
            SwipeBackground(dismissDirection = swipeState.dismissDirection)
        },
        enableDismissFromStartToEnd = false,
        onDismiss = dismissAction,
        content = {
            TrackerItemContent(
                tracker = tracker,
                selectable = selectable,
                onSelect = onSelect,
            )
        }
    )
}

@Composable
fun TrackerListScreen(
    items: List<Tracker>,
    selectable: Boolean,
    onSelect: (trackerID: Long?) -> Unit,
    onAction: (item: Tracker, action: () -> Unit) -> Unit,
    onClearSelection: () -> Unit,
) {
    // TopBar receives the selection flag and the clear-selection callback.
    val scaffoldFab: @Composable () -> Unit = {
        TopBar(selectable, onClearSelection)
    }

    // The Scaffold's inner padding goes to either the placeholder or the list, so both stay inside
    // the Scaffold's content area.
    val listContent: @Composable (PaddingValues) -> Unit = { innerPadding ->
        if (items.isEmpty()) {
            TrackerEmptyState(modifier = Modifier.padding(innerPadding))
        } else {
            LazyColumn(modifier = Modifier.padding(innerPadding)) {
                // A tracker with ID 7 gets the key 7L, while one with a null ID falls back to its
                // hash code. Stable keys let animateItem animate rows as they move. Tapping a row
                // with a null ID never calls onSelect.
                items(items, key = { tracker -> tracker.trackerID ?: tracker.hashCode() }) { tracker ->
                    TrackerItem(
                        tracker = tracker,
                        selectable = selectable,
                        onSelect = {
                            tracker.trackerID?.let { trackerID ->
                                onSelect(trackerID)
                            }
                        },
                        onAction = { performAction -> onAction(tracker, performAction) },
                        modifier = Modifier.animateItem(),
                    )
                }
            }
        }
    }

    // Zero content window insets stop the Scaffold from padding for system bars, so the enclosing
    // layout has to handle them.
    Scaffold(
        floatingActionButton = scaffoldFab,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        content = listContent
    )
}
