/*
 * Draws a Material button that shows focus by changing its background color and, optionally,
 * growing in size. The Button reports its focus through a shared interaction source, and this
 * composable reads that focus state to choose the color and scale.
 */
package com.jalrafen.audiobible.compose

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color

@Composable
fun TVButton(
    modifier: Modifier,
    unfocusedColor: Color = Color.LightGray,
    focusedColor: Color,
    scaleOnFocus: Boolean = true, 
    hasElevation: Boolean = true,
    onClick: () -> Unit ={},
    onFocused: () -> Unit={},
    content: @Composable () -> Unit,
) {

    // The same source is passed to Button below, so the Button's focus events are what drive
    // isFocused.
    val interactionSource = remember { MutableInteractionSource() }

    val  isFocused by interactionSource.collectIsFocusedAsState()

    val bgColor = if(isFocused) focusedColor else unfocusedColor

    // Enlarge the button slightly while it has focus.
    val scale = if (scaleOnFocus && isFocused)  1.1f
    else 1f


    // This runs during composition, so onFocused is called on each recomposition while focus is
    // held, not just once when focus arrives.
    if(isFocused) {
        onFocused()
    }


    Button(
        onClick = onClick,
        interactionSource = interactionSource,
        elevation = if (hasElevation) ButtonDefaults.elevation() else null,
        colors = ButtonDefaults.buttonColors(backgroundColor = bgColor),
        modifier = modifier
            .scale(scale),
        content = { content() }
    )
}
