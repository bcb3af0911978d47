/*
 * Renders a wrapping row of circular swatches for highlight color indices 0 through 7 and reports
 * which one the user taps. HighlightColorSwatchRow walks the fixed index list, marks the swatch
 * whose index equals selectedIndex, and passes the tapped index to onSelect. It keeps no selection
 * state of its own, so the caller must feed the new index back in for the ring to move. Each
 * swatch fills its circle from Highlight.getColorResource(index) and animates a ring while
 * selected.
 */
package com.jalrafen.audiobible.compose

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import com.jalrafen.audiobible.data.usercontent.Highlight

import org.dortefen.lcmbible.R

// Highlight color indices shown as swatches; index 0 means "no highlight".
private val SwatchIndices = listOf(0, 1, 2, 3, 4, 5, 6, 7)

@Composable
private fun HighlightColorSwatch(index: Int, isSelected: Boolean, onClick: () -> Unit) {
    // Width animates between 0.dp and 3.dp and color between transparent and primary, so the ring
    // fades in or out instead of snapping when the selection changes.
    val borderWidth by animateDpAsState(if (isSelected) 3.dp else 0.dp, label = "swatchBorderWidth")
    val borderColor by animateColorAsState(
        if (isSelected) MaterialTheme.colorScheme.primary else Color.Transparent,
        label = "swatchBorderColor"
    )
    // Modifier order sets the look: the first clip and border draw the ring, the 4.dp padding then
    // insets the fill so a gap shows inside the ring, and the second clip trims the rectangular
    // background to a circle. Because selectable comes last, the whole 44.dp area takes taps with
    // radio-button semantics.
    Box(
        modifier = Modifier
            .size(44.dp)
            .padding(2.dp)
            .clip(CircleShape)
            .border(borderWidth, borderColor, CircleShape)
            .padding(4.dp)
            .clip(CircleShape)
            .background(colorResource(Highlight.getColorResource(index)), RectangleShape)
            .border(1.dp, MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f), CircleShape)
            .selectable(selected = isSelected, role = Role.RadioButton, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // Only index 0 gets a close icon over its fill, so the "no highlight" choice is
        // recognizable and read out with the "none" string.
        if (index == 0) {
            Icon(
                Icons.Filled.Close,
                contentDescription = stringResource(R.string.none),
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

/**
 * If selectedIndex is outside 0..7, no swatch matches it and none shows a ring.
 */
@Composable
fun HighlightColorSwatchRow(
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    FlowRow(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Each click lambda captures its own index, so tapping the fourth swatch calls
        // onSelect(3).
        SwatchIndices.forEach { index ->
            HighlightColorSwatch(
                index = index,
                isSelected = index == selectedIndex,
                onClick = { onSelect(index) }
            )
        }
    }
}
