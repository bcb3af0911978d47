package com.jalrafen.audiobible.compose

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput

/**
 * A drag handle for bottom sheets.
 *
 * @param modifier The modifier.
 * @param onDrag invoked for each drag delta
 * @param onDragEnd invoked when the drag ends or is cancelled
 */
@Composable
fun BottomSheetDragHandle(modifier: Modifier = Modifier, onDrag: (delta: Float) -> Unit = {}, onDragEnd: () -> Unit = {}) {
    val handler = remember(onDragEnd, onDrag) { DragHandlePointerInput(onDragEnd, onDrag) }
    // Keyed on both callbacks and the handler, so gesture detection restarts when any of them
    // changes; fillMaxWidth makes the whole row draggable, not just the small handle.
    Box(modifier = modifier.fillMaxWidth().pointerInput(onDrag, onDragEnd, handler), contentAlignment = Alignment.Center) {
        BottomSheetDefaults.DragHandle(color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
