package com.jalrafen.audiobible.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

/**
 * Base of the app's activities: shows every screen in the language the user chose in the app
 * (UserSettings' preferred locale), whatever the device language.
 */
public class LanguageAwareActivity extends AppCompatActivity
{
    /**
     * The user's preferred locale: the same stored tag that UserSettings.getPreferredLocale reads
     * ("preferredLanguage" in "user_settings"), or the device locale when none is stored. Read from
     * the preferences directly because the base context is wrapped before the activity exists.
     */
    public static Locale getPreferredLocale(final Context context)
    {
        final SharedPreferences settings = context.getSharedPreferences("user_settings", Context.MODE_PRIVATE);
        final String localeTag = settings.getString("preferredLanguage", null);
        return localeTag != null && !localeTag.isEmpty() ? Locale.forLanguageTag(localeTag) : Locale.getDefault();
    }

    /**
     * Returns a context whose configuration uses the given locale.
     */
    public static Context wrap(final Context context, final Locale locale)
    {
        final Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        configuration.setLayoutDirection(locale);
        return context.createConfigurationContext(configuration);
    }

    @Override
    protected void attachBaseContext(final Context newBase)
    {
        super.attachBaseContext(wrap(newBase, getPreferredLocale(newBase)));
    }
}
