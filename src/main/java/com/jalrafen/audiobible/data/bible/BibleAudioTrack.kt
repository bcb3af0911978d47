/*
 * Describes one narrated audio track. Construction parses optional comma-separated text into
 * play-count thresholds and supplies a default donation address. Several fields repeat constructor
 * values under the names the bible reader expects. Play count and quality code are read from
 * UserSettings on every access, so they follow preference changes without rebuilding the track.
 */
package com.jalrafen.audiobible.data.bible

import com.jalrafen.audiobible.data.settings.UserSettings

class BibleAudioTrack(
    @JvmField val trackId: String,
    @JvmField val title: String,
    @JvmField val trackKey: String,
    @JvmField val narrator: String?,
    @JvmField val version: String,
    @JvmField val book: String,
    @JvmField val chapterLabel: String?,
    numbersText: String?,
    tags: Array<String>,
    val qualities: Array<String>,
    @JvmField val isExtended: Boolean,
    @JvmField val isFree: Boolean,
    donateUrl: String?,
    playCountThresholdsText: String?,
    @JvmField val isPremium: Boolean,
    @JvmField val isFeatured: Boolean
) {
    val playCountThresholds: Set<Int>
    val donateUrl: String

    // Names the bible reader uses: id is the track key, sku the narrator product, type the version
    // ("legacy", "proclaim", ...) and audioId the chapter label (the audio product id).
    @JvmField val id: String = trackKey
    @JvmField val sku: String? = narrator
    @JvmField val type: String = version
    @JvmField val audioId: String? = chapterLabel

    init {
        // Each comma-separated piece must be a plain integer, because toInt throws on anything
        // else, spaces included; "3,7" gives {3, 7}, and null text uses the default set.
        playCountThresholds = playCountThresholdsText?.split(",")?.map { it.toInt() }?.toSet()
            ?: defaultPlayCountThresholds

        this.donateUrl = donateUrl ?: "https://donations.example/donate"

        // Comma-separated numbers; the parsed values are not stored
        if (numbersText != null) {
            val numbers = numbersText.split(",").mapNotNull { it.toIntOrNull() }.toTypedArray()
        }
    }

    /**
     * Stored per track under a key built from trackKey; reads 0 when no count is stored.
     */
    val playCount: Int
        get() = UserSettings.getInt("audio_track_play_count:$trackKey", 0)

    val qualityCode: String
        get() {
            var quality = if (UserSettings.getBoolean("useHighQualityAudio")) {
                "hq"
            } else {
                "sq"
            }
            // The preference wins unless the track offers only one of EQ and STD. With the
            // preference off and qualities ["EQ"], "sq" becomes "hq"; with it on and ["STD"], "hq"
            // becomes "sq". Empty qualities, or both codes present, keep the preference.
            if (qualities.isNotEmpty()) {
                val hasEq = qualities.contains("EQ")
                val hasStd = qualities.contains("STD")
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
