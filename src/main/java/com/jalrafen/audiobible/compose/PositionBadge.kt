/*
 * Draws a 60.dp circular badge filled with the given color and shows the position and side as two
 * centered bold lines. The text is black or white, whichever contrasts with the fill.
 */
package com.jalrafen.audiobible.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun PositionBadge(
    color: Color,
    position: String?,
    side: String?,
    modifier: Modifier = Modifier
) {
    // The clip trims the rectangular background to a circle, and the light gray border keeps the
    // edge visible on pale fills.
    Box(
        modifier = modifier
            .size(60.dp)
            .clip(CircleShape)
            .background(color, RectangleShape)
            .border(1.dp, Color.LightGray, CircleShape),
        contentAlignment = Alignment.Center
    ) {
        // A luminance above 0.5 counts as a light fill and gets black text. For example, white
        // (luminance 1.0) gets black and a dark navy gets white.
        val textColor = if (color.luminance() > 0.5f) Color.Black else Color.White
        // Both values go into one template with a newline between them. A null argument appears as
        // the text "null".
        Text(
            text = "$position\n$side",
            color = textColor,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            lineHeight = 14.sp
        )
    }
}
