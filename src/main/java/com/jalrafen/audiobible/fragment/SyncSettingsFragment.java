/*
 * Preference screen for content sync that runs inside SyncSettingsActivity and uses that
 * activity's binding for the master switch, the sync-now button and the status text. onAttach
 * registers listeners on UserSettings, SyncManager and TrackerSyncer, and onDetach removes them.
 * Each event calls updateSyncState, and both sync completions also show SyncManager.lastSyncTime.
 * updateSyncState enables the per-content preferences and the button only while content sync is on
 * and neither syncer is running. The binding is set in onCreatePreferences and cleared in
 * onDestroyView, and updates before or after that do nothing.
 */
package com.jalrafen.audiobible.fragment;

import android.graphics.Color;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.jalrafen.audiobible.activity.SyncSettingsActivity;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.data.sync.SyncManager;
import com.jalrafen.audiobible.data.tracker.TrackerSyncer;
import com.jalrafen.audiobible.databinding.ActivitySyncSettingsBinding;
import com.jalrafen.audiobible.manager.Managers;

import org.dortefen.lcmbible.R;

import unnamed.SyncSettingsClickListener;

public class SyncSettingsFragment extends PreferenceFragmentCompat {
	/**
	 * The start and completion of a content sync both refresh the controls; completion also
	 * rewrites the status text.
	 */
	public final SyncManager.SyncManagerEventSync syncEventListener = new SyncManager.SyncManagerEventSync() {
		@Override
		public final void onSyncCompleted(boolean success, boolean hasChanges) {
			if (binding != null)
				binding.statusText.setText(SyncManager.lastSyncTime);

			updateSyncState();
		}

		@Override
		public final void onSyncStarted() {
			updateSyncState();
		}
	};
	
	/**
	 * Any change of a setting triggers a refresh, not only a change of contentSyncEnabled.
	 */
	public final UserSettings.Companion.UserSettingsEventSync settingsEventListener = new UserSettings.Companion.UserSettingsEventSync() {
		@Override
		public final void onSettingChanged(String key) {
			updateSyncState();
		}
	};

	/**
	 * Tracker sync events are handled the same way as content sync events, since either one blocks
	 * the controls while it runs.
	 */
	public final TrackerSyncer.TrackerSyncerEventSync trackerEventListener = new TrackerSyncer.TrackerSyncerEventSync() {
		@Override
		public final void onSyncCompleted() {
			if (binding != null)
				binding.statusText.setText(SyncManager.lastSyncTime);

			updateSyncState();
		}

		@Override
		public final void onSyncStarted() {
			updateSyncState();
		}
	};

	/**
	 * Borrowed from the host activity, not inflated here; null before onCreatePreferences and
	 * after onDestroyView.
	 */
	public ActivitySyncSettingsBinding binding;

	// member helpers
	
	public final void updateSyncState() {
		// Events can arrive while no view exists, and then nothing is updated.
		if (binding == null)
			return;
		
		Managers.get(SyncManager.class);

		// The non-short-circuit OR reads both flags; a sync counts as running when either syncer
		// runs.
		boolean syncing = SyncManager.syncing | TrackerSyncer.syncing;
		
		// For example, sync switched on while TrackerSyncer is running gives false, so every
		// control stays disabled until that sync completes.
		boolean enabled = UserSettings.getBoolean("contentSyncEnabled", false) && !syncing;
		
		// A key missing from the preference XML returns null and is skipped.
		Preference preference = findPreference("contentSyncPlaylists");
		
		if (preference != null)
			preference.setEnabled(enabled);

		preference = findPreference("contentSyncHighlights");

		if (preference != null)
			preference.setEnabled(enabled);
		
		preference = findPreference("contentSyncReadingPosition");
		
		if (preference != null)
			preference.setEnabled(enabled);
		
		preference = findPreference("contentSyncNotes");
		
		if (preference != null)
			preference.setEnabled(enabled);
		
		preference = findPreference("contentSyncBookmarks");
		
		if (preference != null)
			preference.setEnabled(enabled);
		
		preference = findPreference("contentSyncTags");
		
		if (preference != null)
			preference.setEnabled(enabled);
		
		preference = findPreference("contentSyncTrackers");
		
		if (preference != null)
			preference.setEnabled(enabled);
		
		binding.syncNowButton.setEnabled(enabled);
		
		// The button label changes while a sync runs; the button is also disabled then, because
		// enabled is false.
		if (syncing)
			binding.syncNowButton.setText(requireActivity().getString(R.string.sync_now_button_text_when_currently_syncing));
		else
			binding.syncNowButton.setText(requireActivity().getString(R.string.sync_now_button_text));
	}

	// overrides

	@Override
	public final void onAttach(Context context) {
		super.onAttach(context);
		
		// Paired with onDetach, which removes the same three listeners.
		UserSettings.addEventSync(settingsEventListener);
		SyncManager.eventSyncs.addSync(syncEventListener);
		TrackerSyncer.eventSyncs.addSync(trackerEventListener);
	}

	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		// When the activity is finishing nothing is added and the binding stays null, so later
		// events return early.
		if (requireActivity().isFinishing())
			return;
		
		PreferenceManager preferenceManager = getPreferenceManager();
		
		// Must come before addPreferencesFromResource, so that the inflated preferences read and
		// write the "user_settings" file.
		preferenceManager.setSharedPreferencesName("user_settings");
		
		addPreferencesFromResource(R.xml.sync_settings);
		
		// The host must be a SyncSettingsActivity whose binding is already set, or the switch call
		// below fails.
		binding = ((SyncSettingsActivity)requireActivity()).binding;
		
		boolean checked = UserSettings.getBoolean("contentSyncEnabled", false);
		
		binding.syncSwitch.setChecked(checked);

		// Selector 0 handles the master switch and selector 1 the sync-now button; both hold this
		// fragment.
		binding.syncSwitch.setOnClickListener(new SyncSettingsClickListener(this, (byte) 0));
		binding.syncNowButton.setOnClickListener(new SyncSettingsClickListener(this, (byte) 1));
		
		if (binding != null)
			binding.statusText.setText(SyncManager.lastSyncTime);

		updateSyncState();
	}

	@Override
	public final void onDestroyView() {
		super.onDestroyView();

		// Cleared so that sync events arriving after the view is gone are ignored by
		// updateSyncState.
		binding = null;
	}

	@Override
	public final void onDetach() {		
		UserSettings.removeEventSync(settingsEventListener);
		SyncManager.eventSyncs.removeSync(syncEventListener);
		TrackerSyncer.eventSyncs.removeSync(trackerEventListener);
		
		super.onDetach();
	}

	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The preference list is transparent, so the activity's layout behind it shows through.
		getListView().setBackgroundColor(Color.TRANSPARENT);
	}
}
