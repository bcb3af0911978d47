/*
 * Keeps per-user app settings in a private SharedPreferences file and exposes them through static
 * calls on the companion object. initialize() must run first: it opens the file, writes a default
 * for each missing key, and then attaches a listener that passes every changed key to the
 * registered UserSettingsEventSync objects. Primitive values are stored directly. A double is
 * stored as its raw long bit pattern, and an object is stored as a Gson JSON string. Changing the
 * preferred locale also records the previous one and raises onAppLanguageChanged when the two
 * differ.
 */
package com.jalrafen.audiobible.data.settings

import android.content.Context
import android.content.SharedPreferences
import com.jalrafen.audiobible.app.BibleApplication
import com.jalrafen.audiobible.data.bible.BiblePosition
import com.jalrafen.audiobible.util.DeviceUtils
import com.jalrafen.audiobible.util.EventNotifier
import com.jalrafen.audiobible.util.EventSync
import com.jalrafen.audiobible.view.BookView
import com.google.gson.Gson
import java.lang.reflect.Type
import java.util.Locale
import org.dortefen.lcmbible.R

/**
 * The private constructor means no instance is ever made, and all state lives in the companion
 * object.
 */
class UserSettings private constructor() {

    companion object {

        /**
         * Stays unassigned until initialize() runs loadPreferences(), so any getter or setter
         * called before then throws UninitializedPropertyAccessException.
         */
        private lateinit var _preferences: SharedPreferences
        /**
         * Kept in a static field because SharedPreferences does not hold registered listeners
         * strongly, and an unreferenced listener could be collected and stop firing.
         */
        private lateinit var _changeListener: SharedPreferences.OnSharedPreferenceChangeListener
        /**
         * Created eagerly, unlike _preferences, so syncs can be added before initialize() runs.
         */
        private val _notifier = UserSettingsEventNotifier()
        /**
         * Becomes true only after loadPreferences() finishes, so it tells callers whether the
         * getters and setters can be used yet.
         */
        @JvmStatic
        var loaded = false

        /**
         * Each constant holds the literal key under which a value is stored. The string is what
         * persists, not the constant name, and changing a string leaves values already saved under
         * the old key unreachable. For example, KEEP_SCREEN_ON_ENABLED is stored as
         * "disableAutoScreenLock".
         */
        const val PLAYER_MODE =                                 "currentPlaybackState"
        const val CURRENTLY_SELECTED_BIBLE_VERSE =              "currentlySelectedBibleVerse"
        const val SECOND_SCREEN_TEXT_POSITION =                 "secondScreenTextPosition"
        const val AUTO_CHECK_FOR_NEW_BIBLE_CONTENT =            "autoCheckForNewBibleContent"
        const val AUTO_DOWNLOAD_AUDIO_ENABLED =                 "autoDownload"
        const val USE_VIDEO_COMPAT_PLAYBACK =                   "useCompatVideoPlayback"
        const val HIGH_QUALITY_AUDIO_ENABLED =                  "useHighQualityAudio"
        const val PLAY_CHAPTER_INTRO_ENABLED =                  "playChapterExtras"
        const val HIDE_UI_ENABLED =                             "autoHideUI"
        const val MULTI_COLUMN_ENABLED =                        "multicolumn"
        const val KEEP_SCREEN_ON_ENABLED =                      "disableAutoScreenLock"
        const val PLAYLIST_SECTION_END_PROMPT_ENABLED =         "promptBetweenPlaylistSections"
        const val PLAYLIST_END_REPEAT_ENABLED =                 "repeatPlaylists"
        const val SHOW_PLAYER_NOTIFICATIONS =                   "showPlayerNotifications"
        const val SHOW_DOWNLOAD_STATUS_NOTIFICATIONS =          "showDownloadStatusNotifications"
        const val BULK_DOWNLOAD_INITIATED =                     "bulkDownloadInitiated"
        const val CONTENT_SYNC_ENABLED =                        "contentSyncEnabled"
        const val CONTENT_LAST_SYNC_TIME =                      "lastSyncTime"
        const val USER_CONTENT_DATABASE_VERSION =               "userContentDatabaseVersion"
        const val CONTENT_SYNC_PLAYLISTS =                      "contentSyncPlaylists"
        const val CONTENT_SYNC_BOOKMARKS =                      "contentSyncBookmarks"
        const val CONTENT_SYNC_TRACKERS =                       "contentSyncTrackers"
        const val CONTENT_SYNC_READING_POSITION =               "contentSyncReadingPosition"
        const val CONTENT_SYNC_HIGHLIGHTS =                     "contentSyncHighlights"
        const val CONTENT_SYNC_NOTES =                          "contentSyncNotes"
        const val CONTENT_SYNC_TAGS =                           "contentSyncTags"
        const val CURRENT_BIBLE =                               "currentBible"
        const val CURRENT_BIBLE_AUDIO_TRACK_KEY_ROOT =          "cbatkr"
        const val NEW_APP_LANGUAGE =                            "new_app_language"
        const val FAST_PICKER_DISPLAY_MODE =                    "fastPickerDisplayMode"
        const val AUDIO_FORMAT =                                "audioFormat"
        const val SHOW_LINK_UNDERLINES =                        "showLinkUnderlines"
        const val APP_UPDATE_STARTED =                          "AppUpdateStarted"
        const val APPEARANCE =                                  "appearance"
        const val APP_THEME =                                   "appTheme"
        const val TEXT_FONT =                                   "font"
        const val TEXT_FONT_SIZE =                              "fontSize"
        const val TEXT_COLOR =                                  "textColor"
        const val TEXT_BACKGROUND_COLOR =                       "textBackgroundColor"
        const val CURRENT_VERSE_TEXT_COLOR =                    "currentVerseTextColor"
        const val CURRENT_VERSE_INDICATOR_COLOR =               "currentVerseIndicatorColor"
        const val CURRENT_VERSE_INDICATOR_STYLE =               "currentVerseIndicatorStyle"
        const val SHOW_DAILY_VERSE =                            "showDailyVerse"
        const val DAILY_VERSE_CACHE =                           "dailyVerseCache"
        const val DAILY_VERSE_LAST_DISMISSED_DATE =             "dailyVerseLastDismissedDate"
        const val NOTE_EDITOR_LAST_FULLSCREEN =                 "noteEditorLastFullscreen"
        const val NOTE_EDITOR_LAST_HEIGHT_FRACTION =            "noteEditorLastHeightFraction"
        const val CURRENT_RANGE =                               "currentRange"
        const val CURRENT_RANGE_INDEX =                         "currentRangeIndex"
        const val CURRENT_POSITION =                            "currentBiblePosition"
        const val CURRENT_PLAYLIST =                            "currentPlaylist"
        const val PREFERRED_LANGUAGE =                          "preferredLanguage"
        const val PREVIOUS_LANGUAGE =                           "previousLanguage"

        /**
         * Name of the SharedPreferences file that loadPreferences() opens in MODE_PRIVATE.
         */
        const val USER_SETTINGS_PREFERENCES_NAME =              "user_settings"

        /**
         * Both callbacks do nothing by default, so a subclass overrides only the events it cares
         * about.
         */
        abstract class UserSettingsEventSync : EventSync() {
            open fun onAppLanguageChanged(newLanguageTag: String) { }
            open fun onSettingChanged(key: String) { }
        }

        class UserSettingsEventNotifier : EventNotifier<UserSettingsEventSync>()

        /**
         * Splits a comma-separated string and builds a BiblePosition only when there are exactly
         * three parts. For example, "1,2,3" gives BiblePosition(1, 2, 3), while "1,2" or "" gives
         * null. A part that is not an integer makes toInt() throw NumberFormatException.
         */
        private fun convertPositionSetting(positionString: String) : BiblePosition? {
            var position: BiblePosition? = null
            val positionParts = positionString.split(",")
            if (positionParts.count() == 3) {
                position = BiblePosition(positionParts[0].toInt(), positionParts[1].toInt(), positionParts[2].toInt())
            }
            return position
        }

        /**
         * The order of steps matters: the file must be open before setDefaults() can test
         * contains(). The listener is attached only after the defaults are written, so it is not
         * yet registered while those default writes happen.
         */
        private fun loadPreferences() {
            _preferences = BibleApplication.getContext().getSharedPreferences(USER_SETTINGS_PREFERENCES_NAME, Context.MODE_PRIVATE)
            // Set defaults for any settings that don't have values yet...
            setDefaults()
            _changeListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
                    if (key != null) {
                        notifyChange(key)
                    }
                }
            _preferences.registerOnSharedPreferenceChangeListener(_changeListener)
        }

        /**
         * Every registered sync receives the same key string. A sync that only wants certain
         * settings compares the key against the constants above.
         */
        private fun notifyChange(key: String) {
            _notifier.notifyEvent { sync -> sync.onSettingChanged(key) }
        }

        private fun setDefaultReadingTheme() {
            // Stored as Gson JSON, so it must be read back with getObject(APPEARANCE,
            // AppearanceStyle::class.java) and not with getString.
            setObject(APPEARANCE, AppearanceStyle.SYSTEM)
        }

        /**
         * When resetUserSettings is false, each text key is written only if it is absent, so the
         * user's choices survive. When it is true, every text key is overwritten.
         */
        private fun setTextDefaults(resetUserSettings: Boolean) {
            val context = BibleApplication.getContext()
            // Default text fonts, sizes and colors.
            if (resetUserSettings || !_preferences.contains(TEXT_FONT)) {
                setString(TEXT_FONT, "Sans-Serif")
            }
            if (resetUserSettings || !_preferences.contains(TEXT_FONT_SIZE)) {
                // Tablets get a larger default: 22 on a tablet and 16 otherwise.
                val verseFontSize = if (DeviceUtils.isTablet()) 22 else 16
                setInt(TEXT_FONT_SIZE, verseFontSize)
            }
            if (resetUserSettings || !_preferences.contains(TEXT_COLOR)) {
                setInt(TEXT_COLOR, context.getColor(R.color.default_verse_text_color))
            }
            if (resetUserSettings || !_preferences.contains(TEXT_BACKGROUND_COLOR)) {
                // The background comes from one of two color resources, chosen by the
                // "useChineseBackgroundColors" flag in AppSettings.
                setInt(TEXT_BACKGROUND_COLOR, context.getColor(if (AppSettings.getBoolean("useChineseBackgroundColors")) R.color.cn_cream_color else R.color.white_color))
            }

            if (resetUserSettings || !_preferences.contains(CURRENT_VERSE_TEXT_COLOR)) {
                setInt(CURRENT_VERSE_TEXT_COLOR, context.getColor(R.color.black_color))
            }
            if (resetUserSettings || !_preferences.contains(CURRENT_VERSE_INDICATOR_COLOR)) {
                setInt(CURRENT_VERSE_INDICATOR_COLOR, context.getColor(R.color.gray_color))
            }
            if (resetUserSettings || !_preferences.contains(CURRENT_VERSE_INDICATOR_STYLE)) {
                // Stores how BookView marks the current verse (a BookView.STYLE_* value).
                setInt(CURRENT_VERSE_INDICATOR_STYLE, if (context.resources.getBoolean(R.bool.default_current_verse_text_bold)) BookView.STYLE_BOLD else BookView.STYLE_HIGHLIGHT)
            }

            // Only a reset touches APPEARANCE. It pins it to DARK or LIGHT to match the night mode
            // currently in effect, not to SYSTEM.
            if (resetUserSettings) {
                setObject(APPEARANCE, if (AppThemeManager.isNightMode()) AppearanceStyle.DARK else AppearanceStyle.LIGHT)
            }
        }

        /**
         * Each default is written only when its key is missing, so values the user has set are
         * kept across launches. The audio format is the one unconditional write.
         */
        private fun setDefaults() {
            // Preferred language
            if (!_preferences.contains(PREFERRED_LANGUAGE)) {
                // setPreferredLocale first records the current preferred locale as previous. On a
                // fresh install that is Locale.getDefault(). If the device default is "fr-FR",
                // PREVIOUS_LANGUAGE becomes "fr-FR" and PREFERRED_LANGUAGE becomes "en". Because
                // these differ, any syncs already added get onAppLanguageChanged("en"), and the
                // two per-language flags for "en" are set to "".
                UserSettings.setPreferredLocale(Locale.forLanguageTag("en"))
            }

            // Automatically check for new Bible content
            if (!_preferences.contains(AUTO_CHECK_FOR_NEW_BIBLE_CONTENT)) {
                UserSettings.setBoolean(AUTO_CHECK_FOR_NEW_BIBLE_CONTENT, true)
            }
            // Auto download
            if (!_preferences.contains(AUTO_DOWNLOAD_AUDIO_ENABLED)) {
                UserSettings.setBoolean(AUTO_DOWNLOAD_AUDIO_ENABLED, false)
            }
            // Audio format
            setString(AUDIO_FORMAT, "mp3")

            // High quality Audio
            if (!_preferences.contains(HIGH_QUALITY_AUDIO_ENABLED)) {
                setBoolean(HIGH_QUALITY_AUDIO_ENABLED, true)
            }

            // Hide UI
            if (!_preferences.contains(HIDE_UI_ENABLED)) {
                UserSettings.setBoolean(HIDE_UI_ENABLED, true)
            }
            // Play chapter intro and section title audio
            if (!_preferences.contains(PLAY_CHAPTER_INTRO_ENABLED)) {
                UserSettings.setBoolean(PLAY_CHAPTER_INTRO_ENABLED, true)
            }
            // Multi column display
            if (!_preferences.contains(MULTI_COLUMN_ENABLED)) {
                // Multi-column display starts on for tablets and off for phones.
                UserSettings.setBoolean(MULTI_COLUMN_ENABLED, DeviceUtils.isTablet())
            }

            // Disable automatic screen lock
            if (!_preferences.contains(KEEP_SCREEN_ON_ENABLED)) {
                UserSettings.setBoolean(KEEP_SCREEN_ON_ENABLED, false)
            }

            // Prompt between playlist sections.
            if (!_preferences.contains(PLAYLIST_SECTION_END_PROMPT_ENABLED)) {
                UserSettings.setBoolean(PLAYLIST_SECTION_END_PROMPT_ENABLED, false)
            }
            // Repeat playlists.
            if (!_preferences.contains(PLAYLIST_END_REPEAT_ENABLED)) {
                UserSettings.setBoolean(PLAYLIST_END_REPEAT_ENABLED, false)
            }

            // User content sync enabled
            if (!_preferences.contains(CONTENT_SYNC_ENABLED)) {
                UserSettings.setBoolean(CONTENT_SYNC_ENABLED, true)
            }
            // Sync playlists
            if (!_preferences.contains(CONTENT_SYNC_PLAYLISTS)) {
                UserSettings.setBoolean(CONTENT_SYNC_PLAYLISTS, true)
            }
            // Sync bookmarks
            if (!_preferences.contains(CONTENT_SYNC_BOOKMARKS)) {
                UserSettings.setBoolean(CONTENT_SYNC_BOOKMARKS, true)
            }
            // Sync trackers
            if (!_preferences.contains(CONTENT_SYNC_TRACKERS)) {
                UserSettings.setBoolean(CONTENT_SYNC_TRACKERS, true)
            }
            // Sync reading position
            if (!_preferences.contains(CONTENT_SYNC_READING_POSITION)) {
                UserSettings.setBoolean(CONTENT_SYNC_READING_POSITION, false)
            }
            // Sync highlights
            if (!_preferences.contains(CONTENT_SYNC_HIGHLIGHTS)) {
                UserSettings.setBoolean(CONTENT_SYNC_HIGHLIGHTS, true)
            }
            // Sync notes
            if (!_preferences.contains(CONTENT_SYNC_NOTES)) {
                UserSettings.setBoolean(CONTENT_SYNC_NOTES, true)
            }
            // Sync tags
            if (!_preferences.contains(CONTENT_SYNC_TAGS)) {
                UserSettings.setBoolean(CONTENT_SYNC_TAGS, true)
            }

            // Show player notifications
            if (!_preferences.contains(SHOW_PLAYER_NOTIFICATIONS)) {
                UserSettings.setBoolean(SHOW_PLAYER_NOTIFICATIONS, true)
            }
            // Show download status notifications
            if (!_preferences.contains(SHOW_DOWNLOAD_STATUS_NOTIFICATIONS)) {
                UserSettings.setBoolean(SHOW_DOWNLOAD_STATUS_NOTIFICATIONS, true)
            }

            // The currently selected Bible position.
            if (!_preferences.contains(CURRENTLY_SELECTED_BIBLE_VERSE)) {
                // getObject returns null when CURRENT_POSITION was never stored.
                val currentPosition = UserSettings.getObject(CURRENT_POSITION, BiblePosition::class.java)
                // If no current position is stored, the fallback is the book from AppSettings
                // "defaultBook" (0 if unset), with chapter 0 and verse 0.
                val selectedPosition = if (currentPosition != null) currentPosition else BiblePosition(AppSettings.getInt("defaultBook", 0), 0, 0)
                UserSettings.setObject(CURRENTLY_SELECTED_BIBLE_VERSE, selectedPosition)
            }
            // The second screen text position.
            if (!_preferences.contains(SECOND_SCREEN_TEXT_POSITION)) {
                UserSettings.setString(SECOND_SCREEN_TEXT_POSITION, "middle")
            }

            // Setting indicating which video playback mode to use.
            if (!_preferences.contains(USE_VIDEO_COMPAT_PLAYBACK)) {
                UserSettings.setBoolean(USE_VIDEO_COMPAT_PLAYBACK, false)
            }

            // Appearance
            if (!_preferences.contains(APPEARANCE)) {
                setDefaultReadingTheme()
            }

            // Show Link Underlines.
            if (!_preferences.contains(SHOW_LINK_UNDERLINES)) {
                UserSettings.setBoolean(SHOW_LINK_UNDERLINES, true)
            }

            // Show daily verse on launch.
            if (!_preferences.contains(SHOW_DAILY_VERSE)) {
                UserSettings.setBoolean(SHOW_DAILY_VERSE, true)
            }

            // Runs in fill-missing mode, so existing text settings are not touched and APPEARANCE
            // is left as set above.
            setTextDefaults(false)
        }

        /**
         * Syncs are notified both of raw key changes from the preference listener and of locale
         * changes from setPreferredLocale.
         */
        @JvmStatic
        fun addEventSync(sync: UserSettingsEventSync) {
            _notifier.addSync(sync)
        }

        /**
         * The key includes the preferred locale tag, for example "alreadyAskedToInstallBible_en",
         * so each app language keeps its own value. Changing the language switches which key is
         * read.
         */
        @JvmStatic
        var askedToInstallBibleForAppLanguage: String?
            get() = UserSettings.getString("alreadyAskedToInstallBible_" + getPreferredLocale().toLanguageTag())
            set(bibleId) {
                UserSettings.setString("alreadyAskedToInstallBible_" + getPreferredLocale().toLanguageTag(), bibleId)
            }

        /**
         * Works per language in the same way as askedToInstallBibleForAppLanguage, using the
         * "alreadySetRecommendedBible_" prefix.
         */
        @JvmStatic
        var recommendedBibleSetForAppLanguage: String?
            get() = UserSettings.getString("alreadySetRecommendedBible_" + getPreferredLocale().toLanguageTag())
            set(bibleId) {
                UserSettings.setString("alreadySetRecommendedBible_" + getPreferredLocale().toLanguageTag(), bibleId)
            }

        @JvmStatic
        fun contains(key: String): Boolean {
            return _preferences.contains(key)
        }

        /**
         * The order of steps matters. resetTextSettings() sets APPEARANCE to DARK or LIGHT, and
         * the next line immediately overwrites it with SYSTEM. Both audio flags are then forced to
         * true whatever the user chose.
         */
        @JvmStatic
        fun forceKoreaSettings() {
            // Text Settings
            resetTextSettings()
            // Dark/Light Mode
            UserSettings.setObject(APPEARANCE, AppearanceStyle.SYSTEM)
            // Auto Download
            UserSettings.setBoolean(AUTO_DOWNLOAD_AUDIO_ENABLED, true)
            // High Quality Audio
            UserSettings.setBoolean(HIGH_QUALITY_AUDIO_ENABLED, true)
        }

        /**
         * Each setter commits its own edit with apply(), which updates memory at once and writes
         * to disk in the background. Two setter calls are therefore not atomic as a pair.
         */
        @JvmStatic
        fun setBoolean(key: String, value: Boolean) {
            _preferences.edit().putBoolean(key, value).apply()
        }

        /**
         * SharedPreferences has no double type, so the IEEE bit pattern is stored as a long. For
         * example, 1.0 becomes 0x3FF0000000000000. A key written here must be read with getDouble,
         * because getLong returns the raw bits.
         */
        @JvmStatic
        fun setDouble(key: String, value: Double) {
            val longValue = java.lang.Double.doubleToLongBits(value)
            _preferences.edit().putLong(key, longValue).apply()
        }

        @JvmStatic
        fun setInt(key: String, value: Int) {
            _preferences.edit().putInt(key, value).apply()
        }

        @JvmStatic
        fun setLong(key: String, value: Long) {
            _preferences.edit().putLong(key, value).apply()
        }

        /**
         * A new Gson instance serializes obj. A null obj is stored as the text "null", which
         * getObject later reads back as null.
         */
        @JvmStatic
        fun setObject(key: String, obj: Any?) {
            val gson = Gson()
            setString(key, gson.toJson(obj))
        }

        @JvmStatic
        fun setString(key: String, value: String?) {
            // Passing a null value to putString removes the key instead of storing anything, so
            // later getters return their defaults.
            _preferences.edit().putString(key, value).apply()
        }

        @JvmStatic
        fun getBoolean(key: String): Boolean { return getBoolean(key, false) }
        @JvmStatic
        fun getBoolean(key: String, defValue: Boolean): Boolean {
            // Reading a key that was stored with another type throws ClassCastException. The same
            // applies to every typed getter below.
            return _preferences.getBoolean(key, defValue)
        }

        @JvmStatic
        fun getDouble(key: String): Double { return getDouble(key, 0.0) }
        @JvmStatic
        fun getDouble(key: String, defValue: Double): Double {
            // The default is passed as its bit pattern so that a missing key decodes back to
            // defValue exactly.
            val longValue: Long = _preferences.getLong(key, java.lang.Double.doubleToLongBits(defValue))
            return java.lang.Double.longBitsToDouble(longValue)
        }

        @JvmStatic
        fun getInt(key: String): Int { return getInt(key, -1) }
        @JvmStatic
        fun getInt(key: String, defValue: Int): Int {
            return _preferences.getInt(key, defValue)
        }

        @JvmStatic
        fun getLong(key: String): Long { return getLong(key, -1) }
        @JvmStatic
        fun getLong(key: String, defValue: Long): Long {
            return _preferences.getLong(key, defValue)
        }

        @JvmStatic
        fun <T> getObject(key: String, type: Class<T>): T? { return getObject(key, type, null) }
        @JvmStatic
        fun <T> getObject(key: String, type: Class<T>, defValue: T?): T? {
            val string = getString(key)
            // The default is used only when no string is stored. A stored "null" yields null even
            // if defValue is given, and malformed JSON makes Gson throw JsonSyntaxException.
            return if (string != null) Gson().fromJson(string, type) else defValue
        }

        @JvmStatic
        fun <T> getObject(key: String, type: Type): T? { return getObject(key, type, null) }
        @JvmStatic
        fun <T> getObject(key: String, type: Type, defValue: T?): T? {
            val string = getString(key)
            return if (string != null) Gson().fromJson(string, type) else defValue
        }

        /**
         * Same as getString(key, null): an absent key reads as null.
         */
        @JvmStatic
        fun getString(key: String): String? { return getString(key, null) }
        @JvmStatic
        fun getString(key: String, defValue: String?): String? {
            return _preferences.getString(key, defValue)
        }

        @JvmStatic
        fun getPreferredLocale(): Locale {
            // The value is read as a language tag written by setPreferredLocale.
            val localeTag = UserSettings.getString(PREFERRED_LANGUAGE, null)
            // An absent or empty tag falls back to the device's current default locale, so the
            // result can change with the system settings.
            return if (!localeTag.isNullOrEmpty()) {
                Locale.forLanguageTag(localeTag)
            } else {
                Locale.getDefault()
            }
        }

        /**
         * The previous locale must be captured before PREFERRED_LANGUAGE is overwritten. For
         * example, going from "en" to "ko" stores previous "en" and preferred "ko", and because
         * they differ, syncs get "ko". Setting "ko" again makes previous equal preferred, so
         * nothing fires.
         */
        @JvmStatic
        fun setPreferredLocale(locale: Locale) {
            UserSettings.setString(PREVIOUS_LANGUAGE, getPreferredLocale().toLanguageTag())
            UserSettings.setString(PREFERRED_LANGUAGE, locale.toLanguageTag())
            // Locales are compared after the round trip through language tags, not as the
            // passed-in object.
            if (getPreferredLocale() != getPreviousLocale()) {
                _notifier.notifyEvent { sync -> sync.onAppLanguageChanged(getPreferredLocale().toLanguageTag()) }
                // These setters run after PREFERRED_LANGUAGE changes, so they reset the flags
                // under the new language's key, such as "alreadySetRecommendedBible_ko".
                recommendedBibleSetForAppLanguage = ""
                askedToInstallBibleForAppLanguage = ""
            }
        }

        /**
         * Kotlin callers' property form of [getPreferredLocale].
         */
        val preferredLocale: Locale
            /**
             * Gives Java callers the method name preferredLocale() instead of
             * getPreferredLocale(), which would clash with the existing method of that name.
             */
            @JvmName("preferredLocale") get() = getPreferredLocale()

        @JvmStatic
        fun getPreviousLocale(): Locale {
            // Returns the locale stored before the most recent call to setPreferredLocale.
            val localeTag = UserSettings.getString(PREVIOUS_LANGUAGE, null)
            // When no previous tag is stored, this returns the preferred locale itself, so
            // previous and preferred compare equal.
            return if (!localeTag.isNullOrEmpty()) {
                Locale.forLanguageTag(localeTag)
            } else {
                getPreferredLocale()
            }
        }

        /**
         * Must be called once before any other getter or setter, because they all go through
         * _preferences.
         */
        @JvmStatic
        fun initialize() {
            loadPreferences()
            loaded = true
        }

        @JvmStatic
        fun removeEventSync(sync: UserSettingsEventSync) {
            _notifier.removeSync(sync)
        }

        /**
         * Same as [setString].
         */
        @JvmStatic
        fun saveSetting(key: String, value: String?) = setString(key, value)

        /**
         * After removal, getters return their defaults, and registered syncs receive this key
         * through the change listener.
         */
        @JvmStatic
        fun removeSetting(settingKey: String) {
            _preferences.edit().remove(settingKey).apply()
        }

        /**
         * Overwrites every text setting with its default and sets APPEARANCE to DARK or LIGHT
         * based on the current night mode.
         */
        @JvmStatic
        fun resetTextSettings() {
            setTextDefaults(true)
        }
    }
}
