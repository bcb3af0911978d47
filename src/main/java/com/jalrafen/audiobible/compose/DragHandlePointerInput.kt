/*
 * Turns vertical drag gestures into per-movement delta callbacks and a single end callback for a
 * pointerInput modifier.
 */
package com.jalrafen.audiobible.compose

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class DragHandlePointerInput(val onDragEnd: () -> Unit, val onDrag: (delta :Float) -> Unit): PointerInputEventHandler {
    /**
     * Each vertical movement forwards only its delta in pixels and drops the pointer change
     * argument.
     */
    override suspend fun PointerInputScope.invoke() {
        // A cancelled drag is treated like a finished one.
        detectVerticalDragGestures(
            onDragEnd = onDragEnd,
            onDragCancel = onDragEnd,
            onVerticalDrag = { _, dragAmount ->
                onDrag(dragAmount)
            }
        )
    }

}
