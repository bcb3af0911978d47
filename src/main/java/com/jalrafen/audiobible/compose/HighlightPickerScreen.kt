/*
 * Wraps the highlight picker in a full-height, square-cornered surface and hands the top bar and
 * picker body to PickerSurfaceContent as composable lambdas. It holds no state. Every value and
 * callback passes straight through, with onDismiss wired to the top bar's back action and onApply
 * to its apply action.
 */
package com.jalrafen.audiobible.compose

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import java.util.ArrayList

/**
 * Full-height surface hosting the highlight color picker with its top bar.
 */
@Composable
fun HighlightPickerScreen(
    activeSelectedColor: Int,
    displayLabel: String?,
    defaultFunctionLabel: String?,
    defaultNoteNameLabel: String?,
    activeLabelColor: Int,
    ftvSecondary: Int,
    onColorSelect: (Int) -> Unit,
    isApplyEnabled: Boolean,
    displayColors: Set<Int>,
    displayColorOpacities: ArrayList<Float>?,
    onOpacityChange: (Float) -> Unit,
    onNoteChange: (String) -> Unit,
    onApply: () -> Unit,
    onDismiss: () -> Unit,
    onBackFromNarration: (() -> Unit)?,
    onFocusedChange: ((Boolean) -> Unit)?,
    onClosed: () -> Unit = {},
    onPreviewDragProgressChange: ((Float) -> Unit)?
) {
    // The top bar's back action calls onDismiss, while onBackFromNarration goes only to the picker
    // content.
    val topBar: @Composable () -> Unit = {
        PickerTopBar(onBack = onDismiss, onApply = onApply)
    }
    // PickerSurfaceContent gets the body as a lambda, so it decides where the body composes. The
    // body receives every picker value and callback except the surface-level ones: preview drag
    // progress, focus change and onClosed.
    val pickerContent: @Composable () -> Unit = {
        HighlightPickerContent(
            ftvSecondary = ftvSecondary,
            onColorClick = onColorSelect,
            isApplyEnabled = isApplyEnabled,
            displayColors = displayColors,
            displayColorOpacities = displayColorOpacities,
            onOpacityChange = onOpacityChange,
            onNoteChange = onNoteChange,
            onBackFromNarration = onBackFromNarration,
            activeSelectedColor = activeSelectedColor,
            displayLabel = displayLabel,
            defaultFunctionLabel = defaultFunctionLabel,
            defaultNoteNameLabel = defaultNoteNameLabel,
            activeLabelColor = activeLabelColor,
        )
    }
    // A 0.dp corner radius gives square corners, and the surface takes the Material 3 surface and
    // onSurface colors as its content defaults.
    Surface(
        modifier = Modifier.fillMaxHeight(),
        shape = RoundedCornerShape(0.dp),
        color = MaterialTheme.colorScheme.surface,
        contentColor = MaterialTheme.colorScheme.onSurface
    ) {
        // These three callbacks go to the surface wrapper and never reach the picker body.
        PickerSurfaceContent(
            onPreviewDragProgressChange = onPreviewDragProgressChange,
            onFocusedChange = onFocusedChange,
            onClosed = onClosed,
            topBar = topBar,
            viewModelContent = pickerContent
        )
    }
}
