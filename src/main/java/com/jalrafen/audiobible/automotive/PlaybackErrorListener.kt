/*
 * Logs HTTP status failures from the car player with the code, URI and response body decoded as
 * UTF-8. Any other playback error is not logged.
 */
package com.jalrafen.audiobible.automotive

import android.util.Log

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.HttpDataSource

import kotlin.text.Charsets

class PlaybackErrorListener : Player.Listener {
	@Override
	override fun onPlayerError(error: PlaybackException) {
		val cause = error.cause
		if (cause is HttpDataSource.InvalidResponseCodeException) {
			// Cast to InvalidResponseCodeException and retrieve the response body.
			val cause1 = cause as HttpDataSource.InvalidResponseCodeException
			val body: String = String(cause1.responseBody, Charsets.UTF_8)
			Log.w("AutomotiveService", "Stream error ${cause1.responseCode} ${cause1.dataSpec.uri}: $body")
		}
	}
}
