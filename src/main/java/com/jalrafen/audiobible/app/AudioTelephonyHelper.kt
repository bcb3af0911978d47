/*
 * Pauses the AudioService when a call rings or is answered and, if it had been playing, resumes it
 * from the current position once the phone returns to idle, with pendingResume carrying that fact
 * between the two call states.
 */
package com.jalrafen.audiobible.app

import android.telephony.TelephonyManager

class AudioTelephonyHelper(private val service: AudioService): TelephoneHelper(service.baseContext) {
	// Names the service uses for starting and stopping call-state listening.
	fun register() = startListening()

	fun unregister() = stopListening()

	@Override
	override fun onCallState(state: Int) {
		when (state) {
			TelephonyManager.CALL_STATE_IDLE -> {
				if (service.pendingResume && !service.isPlayerPlaying) {
					val title = service.title
					// Category, label and extras are each read under the service's lock, while
					// title is read without it.
					val category = synchronized(service) { service.category }
					val label = synchronized(service) { service.label }
					val extras = synchronized(service) { service.extras }
					service.startPlayback(service.mediaPlayer.currentPosition, title, category, label, extras)
				}
				service.pendingResume = false
			}
			TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.CALL_STATE_RINGING -> {
				if (service.isPlayerPlaying) {
					service.pausePlayback(true)
					service.pendingResume = true
				} else {
					service.pendingResume = false
				}
			}
		}
	}
}
