/*
 * Shows the first screen a TV user sees when the app requires a login: a logo, a message formatted
 * from HTML markup, three buttons and a footer with the support contact and app version. The Intro
 * composable does no navigation itself; it receives three callbacks, and
 * TVRequiredLoginIntroActivity supplies them. The first two call openSignIn, which starts
 * TVRequiredLoginSignInActivity with a mode extra, and the third starts
 * TVRequiredLoginMoreInfoActivity. After the first composition the login button takes focus, so
 * the remote's D-pad starts there.
 */
package com.jalrafen.audiobible.activity

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import androidx.activity.compose.setContent
import android.text.Html
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalrafen.audiobible.compose.TVButton
import com.jalrafen.audiobible.data.settings.AppSettings
import com.jalrafen.audiobible.util.AnalyticsTracker
import org.dortefen.lcmbible.R

/**
 * Apart from the remembered focus requester this holds no state; each button only forwards to its
 * callback, so the caller decides where each one leads.
 */
@Composable
fun Intro(
	onPrimaryClick: () -> Unit,
	onSecondaryClick: () -> Unit,
	onClick: () -> Unit
) {
	// remember keeps one requester across recompositions, so the instance attached to the login
	// button is the same one LaunchedEffect later asks for focus.
	val focusRequester = remember { FocusRequester() }
	Column(modifier = Modifier
		.background(Brush.verticalGradient(listOf(Color(0xFF282828), Color(0xFF141414))))
		.padding(start = 0.dp, top = 54.dp, end = 0.dp, bottom = 18.dp),
		horizontalAlignment = Alignment.CenterHorizontally
	) {
		Image(painterResource(R.drawable.required_login_logo),  "logo", modifier = Modifier.size(148.dp, 57.dp))
		Spacer(Modifier.height(120.dp))

		// The string resource's markup is parsed into a Spanned whose plain text and span ranges
		// are read below.
		val message = Html.fromHtml(
			stringResource(R.string.tv_required_login_intro_message),
			Html.FROM_HTML_MODE_COMPACT
		)
		// Carry the HTML message's spans over as Compose span styles
		val annotatedString = buildAnnotatedString {
			// The Spanned's plain text keeps the same character positions, so each span's start
			// and end index can be reused unchanged.
			append(message.toString())
			// Asking for Any returns every span, but only the three types handled below are
			// converted; any other span, such as a link, adds no style.
			val spans = message.getSpans(0, message.length, Any::class.java)
			spans.forEach { span ->
				val start = message.getSpanStart(span)
				val end = message.getSpanEnd(span)
				// A StyleSpan whose style is anything other than bold, italic or both, such as
				// NORMAL, adds nothing. For example, "<b>Sign in</b> now" yields a bold StyleSpan
				// over 0 to 7, which becomes a Bold SpanStyle over 0 to 7.
				when (span) {
					is StyleSpan -> when (span.style) {
						Typeface.BOLD -> addStyle(SpanStyle(fontWeight = FontWeight.Bold), start, end)
						Typeface.ITALIC -> addStyle(SpanStyle(fontStyle = FontStyle.Italic), start, end)
						Typeface.BOLD_ITALIC -> addStyle(
							SpanStyle(
								fontWeight = FontWeight.Bold,
								fontStyle = FontStyle.Italic
							), start, end
						)
					}
					is UnderlineSpan -> addStyle(SpanStyle(textDecoration = TextDecoration.Underline), start, end)
					is ForegroundColorSpan -> addStyle(SpanStyle(color = Color(span.foregroundColor)), start, end)
				}
			}
		}
		// White applies to the whole text, but a range converted from a ForegroundColorSpan keeps
		// its own colour, because span styles in the AnnotatedString take precedence over the Text
		// colour.
		Text(annotatedString, color = Color.White, fontSize = 18.sp)

		Spacer(Modifier.height(8.dp))
		// The gradient runs from transparent through grey back to transparent, so the divider
		// fades out at both ends.
		Divider(Modifier
			.width(582.dp)
			.background(Brush.horizontalGradient(listOf(Color(0x00BCBCBC), Color(0xFFBCBCBC), Color(0x00BCBCBC)))))

		Spacer(Modifier.height(20.dp))

		Row {
			// Only this button carries the focus requester, so it is the one focused when the
			// screen opens.
			TVButton(
				modifier = Modifier
					.width(155.dp)
					.focusRequester(focusRequester),
				unfocusedColor = Color(0xFF0F0F0F),
				focusedColor = Color(0xFFE80000),
				onClick = { onPrimaryClick() }
			) {
				TVText(text = stringResource(R.string.tv_required_login_intro_login), fontWeight = FontWeight.Normal)
			}

			Spacer(Modifier.width(8.dp))

			TVButton(modifier = Modifier.width(155.dp),
				unfocusedColor = Color(0xFF0F0F0F),
				focusedColor = Color(0xFFE80000),
				onClick = { onSecondaryClick() }
			) {
				TVText(text = stringResource(R.string.tv_required_login_intro_register), fontWeight = FontWeight.Normal)
			}
		}
		TVButton(modifier = Modifier.width(200.dp),
			unfocusedColor = Color(0xFF0F0F0F),
			focusedColor = Color(0xFFE80000),
			onClick = { onClick() }
		) {
			TVText(text = stringResource(R.string.tv_required_login_intro_more_info), fontWeight = FontWeight.Normal)
		}
		// In a Column a weighted spacer takes all remaining height, which pushes the footer row
		// down to the bottom padding.
		Spacer(Modifier.weight(1f, fill = true))

		Row(Modifier.fillMaxWidth().padding(horizontal = 48.dp),
			horizontalArrangement = Arrangement.Center
		) {
			Text(text = "Support Email: support@helpdesk.example", color = Color(0xFF565656), fontSize = 16.sp)
			// In inspection mode (layout previews) fixed text is shown and AppSettings is not
			// read; at run time the "currentVersion" setting is appended.
			Text(
				text = "Version " + if (LocalInspectionMode.current) "XX.00.00" else AppSettings.getString("currentVersion"),
				color = Color(0xFF565656), fontSize = 16.sp
			)
		}
	}

	// Keyed on Unit, this runs once after the first composition, when the focusRequester modifier
	// is already attached; later recompositions do not move focus back.
	LaunchedEffect(Unit) {
		focusRequester.requestFocus()
	}
}

/**
 * First screen when the app requires a login: sign in, sign up (both on
 * TVRequiredLoginSignInActivity) or read more. Back leaves the app.
 */
class TVRequiredLoginIntroActivity : TvActivity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// This is logged in onCreate, so it fires again each time the activity is recreated, for
		// example after a configuration change.
		AnalyticsTracker.getInstance().logEvent(0, "tv_required_login", "intro_viewed", "")

		setContent {
			Intro(
				onPrimaryClick = { openSignIn("modeSignIn") },
				onSecondaryClick = { openSignIn(TVRequiredLoginSignInActivity.MODE_SIGN_UP) },
				onClick = { startActivity(Intent(this, TVRequiredLoginMoreInfoActivity::class.java)) }
			)
		}
	}

	/**
	 * Each call starts a new sign-in activity, with the given mode string passed under EXTRA_MODE
	 * for that screen to read.
	 */
	fun openSignIn(mode: String) {
		val intent = Intent(this, TVRequiredLoginSignInActivity::class.java)
		intent.putExtra(TVRequiredLoginSignInActivity.EXTRA_MODE, mode)
		startActivity(intent)
	}
}
