package com.jalrafen.audiobible.data.bible

import com.jalrafen.audiobible.data.settings.UserSettings

class BibleAudioTrack(
    val trackId: String,
    val title: String,
    val trackKey: String,
    val narrator: String,
    val version: String,
    val book: String,
    val chapterLabel: String,
    numbersText: String?,
    tags: Array<String>,
    val qualities: Array<String>,
    val isExtended: Boolean,
    val isFree: Boolean,
    donateUrl: String?,
    playCountThresholdsText: String?,
    val isPremium: Boolean,
    val isFeatured: Boolean
) {
    val playCountThresholds: Set<Int>
    val donateUrl: String

    init {
        // Null text uses the defaults; every comma-separated entry must parse as an Int, or
        // construction throws.
        playCountThresholds = playCountThresholdsText?.split(",")?.map { it.toInt() }?.toSet()
            ?: defaultPlayCountThresholds

        this.donateUrl = donateUrl ?: "https://donations.example/donate"

        // Comma-separated numbers; the parsed values are not stored
        if (numbersText != null) {
            val numbers = numbersText.split(",").mapNotNull { it.toIntOrNull() }.toTypedArray()
        }
    }

    /**
     * Count is stored per trackKey and reads as 0 until first recorded.
     */
    val playCount: Int
        get() = UserSettings.getInt("audio_track_play_count:$trackKey", 0)

    val qualityCode: String
        get() {
            // The preference gives the starting value; the track's offered qualities may override
            // it.
            var quality = if (UserSettings.getBoolean("useHighQualityAudio")) {
                "hq"
            } else {
                "sq"
            }
            if (qualities.isNotEmpty()) {
                val hasEq = qualities.contains("EQ")
                val hasStd = qualities.contains("STD")
                // If the track offers only EQ, use hq. If it offers only STD, use sq. With both,
                // neither or no qualities, the preference stands.
                if (quality.equals("sq", ignoreCase = true) && !hasStd && hasEq) {
                    quality = "hq"
                }
                if (quality.equals("hq", ignoreCase = true) && !hasEq && hasStd) {
                    quality = "sq"
                }
            }
            return quality
        }

    companion object {
        @JvmField
        val defaultPlayCountThresholds = setOf(2, 5, 10, 20, 50, 200)
    }
}
