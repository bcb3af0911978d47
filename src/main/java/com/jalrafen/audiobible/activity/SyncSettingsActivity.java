/*
 * Sync settings screen built on SettingsActivity: it supplies the sync layout and
 * SyncSettingsFragment, then binds the layout's root after the base class has inflated it. It also
 * sets the title and applies system inset padding to the sync group.
 */
package com.jalrafen.audiobible.activity;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.jalrafen.audiobible.databinding.ActivitySyncSettingsBinding;
import com.jalrafen.audiobible.fragment.SyncSettingsFragment;
import com.jalrafen.audiobible.util.InsetsHelper;

import org.dortefen.lcmbible.R;

public class SyncSettingsActivity extends SettingsActivity
{
	public ActivitySyncSettingsBinding binding;

	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (!isFinishing())
		{
			// Binds the view that the base onCreate has already inflated, so the layout must
			// contain sync_settings_root.
			binding = ActivitySyncSettingsBinding.bind(
					findViewById(R.id.sync_settings_root));

			setTitle(R.string.sync_settings_activity_title);

			// Pads the sync group using the system window insets.
			InsetsHelper.applyPaddingInsets(binding.syncGroup, false, true);
		}
	}

	@Override
	public final int getLayoutResId()
	{
		return R.layout.activity_sync_settings;
	}

	@Override
	public final PreferenceFragmentCompat createPreferenceFragment()
	{
		return new SyncSettingsFragment();
	}

}
