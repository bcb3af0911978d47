/*
 * Exposes only a shared SLF4J logger through its companion and holds no other state.
 */
package com.jalrafen.audiobible.data.bible

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class BibleAudioPlayTracker {
    companion object {
        @JvmField
        val logger: Logger = LoggerFactory.getLogger(BibleAudioPlayTracker::class.java)
    }
}
