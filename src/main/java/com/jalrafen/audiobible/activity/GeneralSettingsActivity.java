/*
 * Settings screen that gives SettingsActivity its layout, a title and a UserSettingsFragment as
 * the preference fragment.
 */
package com.jalrafen.audiobible.activity;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.jalrafen.audiobible.fragment.UserSettingsFragment;

import org.dortefen.lcmbible.R;

/**
 * Activity class for setting and saving app user preferences.
 */
public class GeneralSettingsActivity extends SettingsActivity
{
	@Override
	public final int getLayoutResId()
	{
		return R.layout.activity_settings;
	}

	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setTitle(R.string.settings);
	}

	@Override
	public final PreferenceFragmentCompat createPreferenceFragment()
	{
		// A new fragment instance is returned on every call.
		return new UserSettingsFragment();
	}
}
