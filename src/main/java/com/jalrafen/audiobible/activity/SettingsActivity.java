/*
 * Base for settings screens: each subclass supplies a layout id and a preference fragment.
 * onCreate sets the layout, adds the fragment only on a fresh start, and registers a back
 * callback. A back-stack listener turns that callback on only while the fragment back stack has
 * entries, so back pops nested preference screens and otherwise falls through to normal back
 * handling.
 */
package com.jalrafen.audiobible.activity;

import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceFragmentCompat;

import com.jalrafen.audiobible.databinding.ActivitySettingsBinding;

import org.dortefen.lcmbible.R;

public abstract class SettingsActivity extends BaseActivity
{
	/**
	 * Starts disabled; BackStackListener enables it while entries exist.
	 */
	public final OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(false)
	{
		@Override
		public final void handleOnBackPressed()
		{
			getSupportFragmentManager().popBackStack();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (!isFinishing())
		{
			// The default settings layout goes through view binding, and any other id is set
			// directly.
			if (getLayoutResId() == R.layout.activity_settings)
			{
				setContentView(ActivitySettingsBinding.inflate(getLayoutInflater()).getRoot());
			}
			else
			{
				setContentView(getLayoutResId());
			}
			setHomeUpEnabled(true);

			// After recreation the FragmentManager restores the fragment itself, so adding it
			// again would create a duplicate.
			if (savedInstanceState == null)
			{
				FragmentManager fragmentManager = getSupportFragmentManager();
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				// The subclass layout must contain settings_fragment_container.
				transaction.add(R.id.settings_fragment_container, createPreferenceFragment(),
						null);
				transaction.commit();
			}

			getOnBackPressedDispatcher().addCallback(this, backPressedCallback);

			getSupportFragmentManager().addOnBackStackChangedListener(
					new BackStackListener());
		}
	}

	public abstract int getLayoutResId();

	public abstract PreferenceFragmentCompat createPreferenceFragment();
	public static final int noLayoutId = 0;

	// Back presses pop the fragment back stack while it has entries
	protected class BackStackListener
		implements FragmentManager.OnBackStackChangedListener
	{
		@Override
		public void onBackStackChanged()
		{
			// True while at least one entry is on the stack, so the last pop gives back handling
			// back to the activity.
			backPressedCallback.setEnabled(getSupportFragmentManager()
					.getBackStackEntryCount() > 0);
		}
	}
}
