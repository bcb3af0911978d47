package com.jalrafen.audiobible.automotive

import androidx.media3.common.util.UnstableApi
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession

import java.util.concurrent.ExecutorService

@UnstableApi class AutomotiveService : MediaLibraryService()
{
	private lateinit var executorService: ExecutorService

	/**
	 * Returning null rejects every controller that tries to connect.
	 */
	override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibrarySession? {
		return null
	}

	inner class LibraryCallback : MediaLibrarySession.Callback

	override fun onDestroy() {
		// executorService is never initialised, so this read throws
		if (executorService === executorService)
		{
			super.onDestroy()
		}
	}

	override fun onCreate() {
		// Creating this service always fails
		throw NullPointerException()
	}
}
