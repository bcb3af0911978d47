package com.jalrafen.audiobible.fragment;

import android.graphics.Color;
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

/**
 * The three listeners are added in p1 and removed in u1. Each one only refreshes the views through
 * updateSyncState.
 */
public class SyncSettingsFragment extends PreferenceFragmentCompat {
	public final SyncManager.SyncManagerEventSync syncEventListener = new SyncManager.SyncManagerEventSync() {
		@Override
		public final void onSyncCompleted(boolean success, boolean hasChanges) {
			// binding is null before a2 and after t1. Events in those windows only reach
			// updateSyncState, which then returns at once.
			if (binding != null)
				binding.statusText.setText(SyncManager.lastSyncTime);

			updateSyncState();
		}

		@Override
		public final void onSyncStarted() {
			updateSyncState();
		}
	};
	
	public final UserSettings.Companion.UserSettingsEventSync settingsEventListener = new UserSettings.Companion.UserSettingsEventSync() {
		@Override
		public final void onSettingChanged(String key) {
			updateSyncState();
		}
	};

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

	public ActivitySyncSettingsBinding binding;

	// member helpers
	
	public final void updateSyncState() {
		if (binding == null)
			return;
		
		Managers.get(SyncManager.class);

		// The non-short-circuit | reads both flags; with booleans the result matches ||.
		boolean syncing = SyncManager.syncing | TrackerSyncer.syncing;
		
		// Content sync counts as off until the setting has been stored.
		boolean enabled = UserSettings.getBoolean("contentSyncEnabled", false) && !syncing;
		
		Preference preference = d0("contentSyncPlaylists");
		
		if (preference != null)
			preference.B(enabled);

		preference = d0("contentSyncHighlights");

		if (preference != null)
			preference.B(enabled);
		
		preference = d0("contentSyncReadingPosition");
		
		if (preference != null)
			preference.B(enabled);
		
		preference = d0("contentSyncNotes");
		
		if (preference != null)
			preference.B(enabled);
		
		preference = d0("contentSyncBookmarks");
		
		if (preference != null)
			preference.B(enabled);
		
		preference = d0("contentSyncTags");
		
		if (preference != null)
			preference.B(enabled);
		
		preference = d0("contentSyncTrackers");
		
		if (preference != null)
			preference.B(enabled);
		
		binding.syncNowButton.setEnabled(enabled);
		
		if (syncing)
			binding.syncNowButton.setText(K1().getString(R.string.sync_now_button_text_when_currently_syncing));
		else
			binding.syncNowButton.setText(K1().getString(R.string.sync_now_button_text));
	}

	// overrides

	@Override
	public final void p1(AppCompatActivity context) {
		super.p1(context);
		
		UserSettings.addEventSync(settingsEventListener);
		SyncManager.eventSyncs.addSync(syncEventListener);
		TrackerSyncer.eventSyncs.addSync(trackerEventListener);
	}

	@Override
	public final void a2() {
		// Setup is skipped entirely when isFinishing() is true, so binding stays null.
		if (K1().isFinishing())
			return;
		
		PreferenceManager preferenceManager = w0;
		
		preferenceManager.f = "user_settings";
		preferenceManager.c = null;
		
		Z1(R.xml.sync_settings);
		
		// The views belong to SyncSettingsActivity; the cast fails for any other host. The
		// fragment drops its reference in t1.
		binding = ((SyncSettingsActivity)K1()).binding;
		
		boolean checked = UserSettings.getBoolean("contentSyncEnabled", false);
		
		binding.syncSwitch.setChecked(checked);

		binding.syncSwitch.setOnClickListener(new SyncSettingsClickListener(this, (byte) 0));
		binding.syncNowButton.setOnClickListener(new SyncSettingsClickListener(this, (byte) 1));
		
		if (binding != null)
			binding.statusText.setText(SyncManager.lastSyncTime);

		updateSyncState();
	}

	@Override
	public final void t1() {
		super.t1();

		// Drops the borrowed binding so later events leave the views alone.
		binding = null;
	}

	@Override
	public final void u1() {		
		// Removes the same listener instances that p1 added.
		UserSettings.removeEventSync(settingsEventListener);
		SyncManager.eventSyncs.removeSync(syncEventListener);
		TrackerSyncer.eventSyncs.removeSync(trackerEventListener);
		
		Y = true;
	}

	@Override
	public final void E1(View view, Bundle savedInstanceState) {
		super.E1(view, savedInstanceState);

		x0.setBackgroundColor(Color.TRANSPARENT);
	}
}
