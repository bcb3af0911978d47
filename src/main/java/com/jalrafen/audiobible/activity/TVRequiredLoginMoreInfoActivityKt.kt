/*
 * Lays out the more-info screen: the same logo, fading divider and footer as the intro screen,
 * with a fixed-width block of text from a string resource in place of buttons. It takes no
 * callbacks and does no focus handling, so nothing on it reacts to input.
 */
package com.jalrafen.audiobible.activity

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalrafen.audiobible.data.settings.AppSettings
import org.dortefen.lcmbible.R

@Composable
fun MoreInfo() {
	Column(modifier = Modifier
		.background(Brush.verticalGradient(listOf(Color(0xFF282828), Color(0xFF141414))))
		.padding(start = 0.dp, top = 54.dp, end = 0.dp, bottom = 18.dp),
		horizontalAlignment = Alignment.CenterHorizontally
	) {
		Image(painterResource(R.drawable.required_login_logo),"logo", modifier = Modifier.size(148.dp, 57.dp))
		// The gap below the logo is only 28dp here, against 120dp on the intro screen, because the
		// divider follows directly.
		Spacer(Modifier.height(28.dp))
		Divider(Modifier
			.width(582.dp)
			.background(Brush.horizontalGradient(listOf(Color(0x00BCBCBC), Color(0xFFBCBCBC), Color(0x00BCBCBC)))))
		Spacer(Modifier.height(20.dp))
		// The 710dp width caps the line length. The resource is shown as plain text, so unlike the
		// intro message no HTML markup is parsed.
		Text(text = stringResource(R.string.tv_required_login_more_info),
			modifier = Modifier.width(710.dp), color = Color.White, fontSize = 18.sp
		)
		// The weighted spacer takes the leftover column height, which holds the footer at the
		// bottom edge above the 18dp padding.
		Spacer(Modifier.weight(1f, fill = true))
		Row(Modifier.fillMaxWidth().padding(horizontal = 48.dp),
			horizontalArrangement = Arrangement.Center
		) {
			Text(text = "Support Email: support@helpdesk.example", color = Color(0xFF565656), fontSize = 16.sp)
			// In layout previews fixed text is shown instead of reading AppSettings'
			// "currentVersion" value.
			Text(text = "Version " + if (LocalInspectionMode.current) "XX.00.00" else AppSettings.getString("currentVersion"), color = Color(0xFF565656), fontSize = 16.sp)
		}
	}
}
