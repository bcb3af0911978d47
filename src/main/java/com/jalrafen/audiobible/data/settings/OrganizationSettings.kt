package com.jalrafen.audiobible.data.settings

import android.content.Context
import androidx.core.content.edit
import com.jalrafen.audiobible.app.BibleApplication
import com.jalrafen.audiobible.data.menu.DynamicMenu
import com.jalrafen.audiobible.data.menu.DynamicMenuSection
import com.jalrafen.audiobible.login.LoginManager
import com.jalrafen.audiobible.manager.Managers
import com.jalrafen.audiobible.util.FileUtils
import java.io.IOException
import org.json.JSONException
import org.dortefen.lcmbible.R
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class OrganizationSettings {
    companion object {
        private val log: Logger = LoggerFactory.getLogger(OrganizationSettings::class.java)

        @JvmField
        val logger: Logger = log

        /**
         * The active menu's social links (facebook, twitter, ...) as a one-section menu; null when
         * the menu has none.
         */
        @JvmField
        var socialLinksDynamicMenu: DynamicMenu? = null

        @JvmStatic
        fun getDynamicMenu(): DynamicMenu? = menu

        @JvmStatic
        fun getMenu(): DynamicMenu? = menu

        @JvmStatic
        fun getOrganizationID(): String? = getOrgSetting("OrgSettingsOrgID")

        /**
         * Returns to the default organization and its menu.
         */
        @JvmStatic
        fun resetToDefault() = applyDefaults()

        @JvmStatic
        fun canUserChangeOrg(): Boolean = BibleApplication.getAppContext().resources.getBoolean(R.bool.user_can_change_org)

        @JvmStatic
        fun isHttpUrl(url: String?): Boolean = url != null && (url.startsWith("http://") || url.startsWith("https://"))

        @JvmStatic
        fun getOrgSetting(key: String): String? {
            val prefs = BibleApplication.getAppContext().getSharedPreferences("ORG_SETTINGS", Context.MODE_PRIVATE)
            var string = prefs.getString(key, null)
            // Null values are stored as "", so an empty string means "not set".
            if (string != null && string.isEmpty()) {
                string = null
            }
            return string
        }

        fun loadMenu() {
            var menuJson = getOrgSetting("OrgSettingsDynamicMenuDefaultsKey")
            //If this isn't available, then just read in the default.
            if (menuJson == null) {
                menuJson = readDefaultMenu()
            }
            try {
                menu = DynamicMenu(menuJson, null)

                val loginManager = Managers.get(LoginManager::class.java)
                // A missing LoginManager counts as logged out, which leaves only the defaults
                // menu.
                if (loginManager?.isLoggedIn() == true) {
                    val orgId = getOrgSetting("OrgSettingsOrgID")
                    val menuDefaultJson = getOrgSetting("OrgSettingsOrgMenu")
                    // A null or empty org menu leaves the defaults menu in place.
                    if (menuDefaultJson?.isNotEmpty() == true) {
                        //If this is in fact the default org, then we tuck the remote menu into the default menu that was just loaded.
                        menu = if (orgId.equals("default", false))
                            DynamicMenu(menuDefaultJson, menu)
                        else  //A non-default org will never need to use a menu from the "default" org!
                            DynamicMenu(menuDefaultJson, null)
                    }
                }
            } catch (e: JSONException) {
                log.error("Error parsing dynamic menu JSON", e)
                // Keep whatever menu was loaded before the parse failure.
            }
            socialLinksDynamicMenu = menu?.socials?.let { socials ->
                DynamicMenu("{}", null).apply { sections = arrayListOf(DynamicMenuSection().apply { actions = socials }) }
            }
        }

        private fun readDefaultMenu(): String? = try {
            val inputStream = BibleApplication.getAppContext().resources.openRawResource(R.raw.dynamic_menu)
            FileUtils.readText(inputStream)
        } catch (e: IOException) {
            log.error("Error reading dynamic menu from resources", e)
            // A read failure yields null, which putOrgSetting stores as "" and getOrgSetting reads
            // back as null.
            null
        }

        private fun applyDefaults() {
            putOrgSetting("OrgSettingsOrgID", "default")
            putOrgSetting("OrgSettingsOrgName", getOrgSetting("OrgSettingsDefaultOrgNameKey"))
            putOrgSetting("OrgSettingsOrgDescription", "")
            putOrgSetting("OrgSettingsOrgSmallImage", getOrgSetting("OrgSettingsDefaultOrgSmallImageKey"))
            // The default org reuses the seeded defaults menu JSON as its own menu.
            putOrgSetting("OrgSettingsOrgMenu", getOrgSetting("OrgSettingsDynamicMenuDefaultsKey"))
            putOrgSetting("OrgSettingsOrgDynamicMenuImage", getOrgSetting("OrgSettingsDynamicMenuDefaultImageKey"))
            putOrgSetting("OrgSettingsOrgTimestamp", getOrgSetting("OrgSettingsDynamicMenuDefaultsTimestampKey"))
            putOrgSetting("OrgSettingsOrgPlaylist", getOrgSetting("OrgSettingsDefaultAppWebPlaylistsKey"))
            putOrgSetting("OrgSettingsDefaultBook", null)

            //And now that we've set 'em to default, reload the menu itself.
            loadMenu()
        }

        /**
         * Null until init loads a menu, and it stays null if the first parse fails.
         */
        @JvmField
        var menu: DynamicMenu? = null

        fun putOrgSetting(key: String, value: String?) {
            val context: Context = BibleApplication.getAppContext()
            val sharedPreferences = context.getSharedPreferences("ORG_SETTINGS", Context.MODE_PRIVATE)

            // A null or empty value persists as ""; getOrgSetting() maps "" back to null.
            var localValue: String? = value
            // Because of this, null and "" are stored the same way and cannot be told apart when
            // read back.
            if (localValue.isNullOrEmpty()) localValue = ""

            sharedPreferences.edit { putString(key, localValue) }
        }

        /**
         * Runs on first access to the companion. On the first run, it seeds the defaults, selects
         * the default org when no org ID is stored, and then loads the active org's menu.
         */
        init {
            val menuDefaultTimestamp = getOrgSetting("OrgSettingsDynamicMenuDefaultsTimestampKey")

            // A missing defaults timestamp marks a first run. Storing "00000000" keeps this
            // seeding from running again.
            if (menuDefaultTimestamp == null) {
                val menuDefaultJson = readDefaultMenu()
                putOrgSetting("OrgSettingsDefaultOrgNameKey", BibleApplication.getAppContext().getString(R.string.app_name_full))
                putOrgSetting("OrgSettingsDynamicMenuDefaultsKey", menuDefaultJson)
                putOrgSetting("OrgSettingsDynamicMenuDefaultImageKey", "Resources")
                putOrgSetting("OrgSettingsDefaultOrgSmallImageKey", "Resources")
                putOrgSetting("OrgSettingsDynamicMenuDefaultsTimestampKey", "00000000")
                putOrgSetting("OrgSettingsDefaultBook", null)
                loadMenu()
            }

            val off = getOrgSetting("OrgSettingsOrgID")
            if (off == null) {
                applyDefaults()
            }

            //And switch to the active organization's menu.
            loadMenu()
        }
    }
}
