/*
 * Pauses the bound service's player when a call rings or is answered, but only once the activity
 * has a binder and reports media ready. The idle state is not handled, so nothing here resumes
 * playback.
 */
package com.jalrafen.audiobible.app

import android.telephony.TelephonyManager

import com.jalrafen.audiobible.activity.MediaPlayerActivity

class MediaPlayerTelephonyHelper(private val activity: MediaPlayerActivity): TelephoneHelper(activity) {
	@Override
	override fun onCallState(state: Int) {
		when (state) {
			TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.CALL_STATE_RINGING -> {
				val serviceBinder = activity.serviceBinder
				if (serviceBinder != null && activity.mediaReady) {
					val service = serviceBinder.service
					val player = service.player
					if (player != null && player.isPlaying) {
						player.playWhenReady = false
					}
				}
			}
		}
	}
}
