package com.jalrafen.audiobible.activity

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Button label of the TV login screens: white 18sp text.
 */
@Composable
fun TVText(text: String, fontWeight: FontWeight? = null) {
	Text(text = text, color = Color.White, fontSize = 18.sp, fontWeight = fontWeight)
}
