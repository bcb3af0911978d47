package com.jalrafen.audiobible.data.settings

import android.content.Context
import com.jalrafen.audiobible.app.BibleApplication
import java.util.Date

/**
 * App settings. Runtime values come from [getValue]; the typed accessors ([getBoolean], [getInt], [getString],
 * [getStringArray], [freeBooks]) fall back to the Android resource that [key_map] maps the key to.
 */
class AppSettings {
    companion object {
        /**
         * Name of key -> resource id
         */
        lateinit var key_map: HashMap<String?, Int?>

        @JvmStatic
        val freeBooks: IntArray
            /**
             * Gets the free books, from [getValue] or else from the `freeBooks` resource.
             */
            get() {
                val array = getValue("freeBooks") as? IntArray
                if (array != null) {
                    return array
                } else {
                    try {
                        // A missing key_map entry (caught from the !! failure) or an uninitialized
                        // key_map both end in the catch and give an empty array.
                        return BibleApplication.getAppContext().getResources().getIntArray(key_map.getOrElse("freeBooks") { null }!!)
                    } catch (e: Exception) {
                        return IntArray(0)
                    }
                }
            }

        fun getBoolean(setting: String): Boolean {
            val value = getValue(setting) as? Boolean
            if (value != null) { //Setting found? Return it.
                return value
            } else { //No setting found. Manually go through my known list of settings and pull the default.
                try {
                    return BibleApplication.getAppContext().getResources().getBoolean(key_map.getOrElse(setting) { null }!!)
                } catch (e: Exception) {
                    return false
                }
            }
        }

        fun getStringArray(setting: String): Array<String> {
            val value = getValue(setting) as? Array<String>
            if (value != null) { //Setting found? Return it.
                return value
            } else { //No setting found. Manually go through my known list of settings and pull the default.
                try {
                    return BibleApplication.getAppContext().getResources().getStringArray(key_map.getOrElse(setting) { null }!!)
                } catch (e: Exception) {
                    return arrayOf()
                }
            }
        }

        /**
         * [defaultValue] applies only when there is neither a runtime value nor a mapped integer
         * resource.
         */
        fun getInt(setting: String, defaultValue: Int): Int {
            val value = getValue(setting) as? Int
            if (value != null) { //Setting found? Return it.
                return value
            } else { //No setting found. Manually go through my known list of settings and pull the default.
                try {
                    return BibleApplication.getAppContext().getResources().getInteger(key_map.getOrElse(setting) { null }!!)
                } catch (e: Exception) {
                    return defaultValue
                }
            }
        }

        fun getString(setting: String): String {
            val value = getValue(setting) as? String
            if (value == null) {
                try {
                    return BibleApplication.getAppContext().getResources().getString(key_map.getOrElse(setting) { null }!!)
                } catch (e: Exception) {
                    return ""
                }
            }
            return value
        }

        /**
         * Any key not listed here returns null, which sends the typed accessors to their resource
         * fallback.
         */
        fun getValue(setting: String?): Any? =
            when (setting) {

                "appUpdated" -> AppSettings.currentBuild > AppSettings.previousBuild
                "currentBuild" -> AppSettings.currentBuild
                "previousBuild" -> AppSettings.previousBuild
                "currentVersion" -> AppSettings.currentVersion
                "hasAskedForReview" ->
                    BibleApplication.context.getSharedPreferences("user_settings", Context.MODE_PRIVATE).getBoolean("hasAskedForReview", false)

                "canAskForReview" -> {
                    val settings = BibleApplication.context.getSharedPreferences("user_settings", Context.MODE_PRIVATE)
                    val hasAskedForReview = settings.getBoolean("hasAskedForReview", false)

                    if (hasAskedForReview) {
                        false
                    } else {
                        val appRunCount = settings.getInt("appRunCount", 0)
                        // Without a stored first run, this defaults to now, so days is 1 and the
                        // review prompt stays off.
                        val appFirstRun = settings.getLong("appFirstRun", Date().getTime())

                        // For example, 2.5 days after the first run, the integer division gives 2,
                        // and adding 1 gives day 3.
                        val delta = Date().getTime() - appFirstRun
                        // Whole days since the first run, counting the first day as 1.
                        val days = delta / 86400000L + 1

                        // Both conditions are required: at least 3 runs and at least the third day
                        // since the first run.
                        if (appRunCount >= 3 && days >= 3) {
                            true
                        } else {
                            false
                        }
                    }
                }
                "loginrequiretouseapp" -> false
                else -> null
            }

        var currentBuild: Int = 0
        var previousBuild: Int = 0
        /**
         * Reading "currentVersion" through getValue before this is assigned throws.
         */
        lateinit var currentVersion: String
    }
}
