package com.jalrafen.audiobible.fragment;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.jalrafen.audiobible.data.settings.UserSettings;

import org.dortefen.lcmbible.R;

/**
 * General preferences of GeneralSettingsActivity (developer "home2"): the user settings the app
 * reads (audio, playback, display, notifications), stored in UserSettings' preferences file so that
 * UserSettings sees each change at once.
 */
public class UserSettingsFragment extends PreferenceFragmentCompat {
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		getPreferenceManager().setSharedPreferencesName(UserSettings.USER_SETTINGS_PREFERENCES_NAME);
		setPreferencesFromResource(R.xml.user_settings, rootKey);
	}
}
