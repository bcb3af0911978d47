package com.jalrafen.audiobible.data.usercontent

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeParseException
import java.util.Date
import java.util.TimeZone

/**
 * Holds the text and parsed instant of a playlist date. parsedInstant is null when the text is
 * null or cannot be parsed.
 */
open class PlaylistDateTime {

    @JvmField var text: String? = null
    @JvmField var localTime = false
    var parsedInstant: Instant? = null

    /**
     * The parsed instant as a Date; null when parsedInstant is null.
     */
    @JvmField var date: Date? = null

    fun setDateTime(text: String?, isLocalTime: Boolean) {
        parsedInstant = if (text != null) {
            this.localTime = isLocalTime

            var correctedString = text

            // In case this starts with an incorrect ISO format (ie, it starts with a local time but
            // has a time zone at the end, truncate the time zone)
            if (isLocalTime && correctedString.length > 19) {
                // 19 characters is the length of "yyyy-MM-ddTHH:mm:ss", so any offset or zone
                // suffix is dropped before local parsing.
                correctedString = correctedString.substring(startIndex = 0, endIndex = 19)
                // If this is UTC time without a "Z" (which we can presume is UTC time) add
                // an explicit +00:00
            } else if (!isLocalTime && correctedString.length == 19) {
                // A bare 19-character value is treated as UTC. The appended "+00:00" lets
                // ZonedDateTime.parse accept it.
                correctedString = String.format("%s+00:00", correctedString)
            }

            this.text = correctedString

            try {
                if (isLocalTime) {
                    // Local text is resolved in the device's default zone as it is at the moment
                    // of this call.
                    val localTimeZone = ZoneId.of(TimeZone.getDefault().id)
                    val localDateTime = LocalDateTime.parse(correctedString)
                    ZonedDateTime.of(localDateTime, localTimeZone).toInstant()
                } else {
                    ZonedDateTime.parse(correctedString).toInstant()
                }
            } catch (e: DateTimeParseException) {
                // Unparseable text gives a null instant, but the corrected string is still kept in
                // text.
                null
            }
        } else null
        date = parsedInstant?.let { Date.from(it) }
    }
}
