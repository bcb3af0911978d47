package com.jalrafen.audiobible.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp

/**
 * Measures [content] inside a SubcomposeLayout without a height limit and feeds
 * the resulting height back to [onHeightMeasured].
 */
@Composable
fun MeasureUnconstrainedHeight(
    onHeightMeasured: (Dp) -> Unit,
    content: @Composable () -> Unit,
) {
    // Width limits are kept and height is unbounded. The tallest root is reported, or 0 when
    // content emits nothing.
    SubcomposeLayout { constraints ->
        val height = subcompose(Unit, content)
            .maxOfOrNull { it.measure(constraints.copy(maxHeight = Constraints.Infinity)).height } ?: 0
        onHeightMeasured(height.toDp())
        // Takes no space itself. onHeightMeasured runs on every measure pass, so it can be called
        // repeatedly.
        layout(0, 0) {}
    }
}
