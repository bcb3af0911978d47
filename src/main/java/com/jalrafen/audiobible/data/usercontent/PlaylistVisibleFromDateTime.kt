/*
 * Decides whether an item may be shown yet by comparing the current moment with the instant that
 * the base class setDateTime parsed.
 */
package com.jalrafen.audiobible.data.usercontent

import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.TimeZone

class PlaylistVisibleFromDateTime : PlaylistDateTime() {

    fun isVisibleNow(): Boolean =
        if (parsedInstant != null) {
            val localTimeZone = ZoneId.of(TimeZone.getDefault().id)
            val currentDateTime = ZonedDateTime.now(localTimeZone)
            val currentInstant = currentDateTime.toInstant()
            currentInstant.isAfter(parsedInstant) || currentInstant.equals(parsedInstant)
        } else {
            // A time that was never set or could not be parsed never hides the item.
            true
        }

    // Names callers use for isVisibleNow.
    fun isReached(): Boolean = isVisibleNow()

    fun hasStarted(): Boolean = isVisibleNow()
}
