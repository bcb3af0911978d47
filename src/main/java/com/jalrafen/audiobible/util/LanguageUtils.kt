/*
 * Locale helpers for formatting numbers, building a context whose resources and layout direction
 * follow a chosen locale, capitalizing a first letter, and mapping a locale to a language tag.
 * getLocalizedString reads through withLocale, so it also changes the process default locale, and
 * getLanguageCode just returns normalizeLanguageTag.
 */
package com.jalrafen.audiobible.util

import android.content.Context
import android.content.res.Configuration

import androidx.annotation.StringRes

import java.text.NumberFormat
import java.util.Locale

class LanguageUtils private constructor() {
    companion object {
        @JvmStatic
        fun formatNumber(number: Int, languageTag: String): String {
            // Grouping follows the tag, e.g. 1234567 gives "1,234,567" for "en-US" and "1.234.567"
            // for "de-DE".
            return NumberFormat.getInstance(Locale.forLanguageTag(languageTag)).format(number)
        }

        fun withLocale(context: Context, locale: Locale): Context {
            val config = Configuration(context.resources.configuration)
            config.setLocale(locale)
            config.setLayoutDirection(locale)

            // This changes the JVM default locale for the whole process, not just for the returned
            // context.
            Locale.setDefault(locale)
            return context.createConfigurationContext(config)
        }

        fun getLocalizedString(context: Context, @StringRes resId: Int, locale: Locale): String {
            val localeContext = withLocale(context, locale)
            return localeContext.resources.getString(resId)
        }

        fun capitalize(str: String, locale: Locale): String {
            if (str.isNotEmpty() == true) {
                val strBuilder = StringBuilder()
                val initialChar = str[0]
                if (Character.isLowerCase(initialChar)) {
                    val initialCharAsStr = initialChar.toString()
                    var firstChars = initialCharAsStr.uppercase(locale)
                    if (firstChars.length > 1) {
                        // keep the uppercase form of ŉ as it is
                        if (initialChar != 'ŉ') {
                            // A letter whose uppercase spans several chars keeps only its first
                            // char upper, e.g. 'ß' gives "SS" and then "Ss".
                            firstChars = firstChars[0] + firstChars.substring(1).lowercase()
                        }
                    } else {
                        val compareChars = initialCharAsStr.uppercase()
                        // When the locale's uppercase equals the root one, title case is used
                        // instead, so 'ǆ' becomes 'ǅ'; a locale-specific result such as Turkish
                        // 'i' to 'İ' is kept.
                        if (firstChars == compareChars) {
                            firstChars =
                                Character.toTitleCase(initialChar).toString()
                        }
                    }
                    strBuilder.append(firstChars)
                } else {
                    strBuilder.append(initialChar.toString())
                }

                strBuilder.append(str.substring(1))

                return strBuilder.toString()
            }

            // An empty string comes back unchanged.
            return str
        }

        fun getCurrentLocale(context: Context): Locale {
            return context.resources.configuration.locales[0]
        }

        fun normalizeLanguageTag(locale: Locale): String {
            val localeTag = locale.toLanguageTag()

            // The tags of TRADITIONAL_CHINESE and SIMPLIFIED_CHINESE are "zh-TW" and "zh-CN"; only
            // those two become script tags, so "zh-HK" passes through as is.
            if (localeTag == Locale.TRADITIONAL_CHINESE.toLanguageTag()) {
                return "zh-Hant"
            }

            if (localeTag == Locale.SIMPLIFIED_CHINESE.toLanguageTag()) {
                return "zh-Hans"
            }

            return localeTag
        }

        /**
         * The language code sent with analytics events: the normalized language tag.
         */
        @JvmStatic
        fun getLanguageCode(locale: Locale): String = normalizeLanguageTag(locale)
    }
}
