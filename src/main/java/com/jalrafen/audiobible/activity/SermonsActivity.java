/*
 * Shows the sermon list or the categories of one sermon package, after first checking for new
 * sermons. On a fresh create it shows a wait dialog and, when the network is up and no refresh is
 * running, starts a SermonsTask with RefreshCheckCallback. A true result starts a second
 * SermonsTask with PackageFetchCallback. Every path ends by closing the dialog and showing the
 * stored content. A recreated activity with no restored fragment skips the refresh and shows the
 * content at once.
 */
package com.jalrafen.audiobible.activity;

import android.app.AlertDialog;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.sermon.SermonsManager;
import com.jalrafen.audiobible.data.sermon.SermonsTask;
import com.jalrafen.audiobible.databinding.LoadingDialogBinding;
import com.jalrafen.audiobible.fragment.SermonsCategoriesListFragment;
import com.jalrafen.audiobible.fragment.SermonsListFragment;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.NetworkUtils;

import org.dortefen.lcmbible.R;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SermonsActivity extends BaseFragmentActivity
{
	/**
	 * Logs only failures to show or close the wait dialog.
	 */
	public final Logger logger = LoggerFactory.getLogger(getClass());
	public String packageId;
	public AlertDialog waitDialog;
	public LoadingDialogBinding loadingBinding;

	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Package id from the intent, passed to both tasks and to whichever fragment is shown.
		packageId = getIntent().getStringExtra("PACKAGE_ID");
		String title = getIntent().getStringExtra("TITLE");
		// A missing or empty title falls back to the default sermons title.
		if (title == null || title.isEmpty())
		{
			title = getString(R.string.sermons_title);
		}

		setContentView(R.layout.activity_generic_fragment);
		setTitle(title);

		setHomeUpEnabled(true);

		screenName = "Sermons";

		// Runs only on first creation. A recreated activity does not start another refresh, but shows
		// the stored content if no fragment was restored.
		if (!isFinishing() && savedInstanceState != null
				&& getSupportFragmentManager().getFragments().isEmpty())
		{
			showPackageContent();
		}
		else if (!isFinishing() && savedInstanceState == null)
		{
			showWaitDialog(getString(R.string.sermon_refreshing_list_msg));

			SermonsManager sermonsManager = Managers.get(SermonsManager.class);
			RefreshCheckCallback callback = new RefreshCheckCallback(this);
			if (NetworkUtils.isNetworkAvailable())
			{
				// Only start a refresh if none is already running
				if (!sermonsManager.refreshInProgress)
				{
					sermonsManager.refreshInProgress = true;
					sermonsManager.getLogger().info("checking for new sermons");
					ManagerHelper.runInBackground(
							new SermonsTask(sermonsManager, packageId, callback, (byte) 0), false);
				}
				else
				{
					// Another refresh is already running, so this screen shows the stored content
					// now instead of waiting for it.
					dismissWaitDialog();
					showPackageContent();
				}
			}
			else
			{
				// Without a network the error goes through the callback's onError, which closes
				// the dialog and shows the stored content.
				sermonsManager.postError(callback, 1000,
						BibleApplication.getContext().getString(R.string.network_not_available));
			}
		}
	}

	public final void showPackageContent()
	{
		// Callbacks can arrive after the activity has finished, and a fragment transaction then is
		// skipped.
		if (isFinishing() || isDestroyed()) return;
		SermonsManager sermonsManager = Managers.get(SermonsManager.class);
		Bundle fragmentArgs = new Bundle();
		fragmentArgs.putString("PACKAGE_ID", packageId);

		// Categories are shown only when the array is non-null and has at least one entry;
		// otherwise the sermons are listed directly.
		if (sermonsManager.getCategories(packageId) != null
				&& sermonsManager.getCategories(packageId).length != 0)
		{
			// If Package-level categories exist, show list of categories for this package.
			Fragment fragment = new SermonsCategoriesListFragment();
			fragment.setArguments(fragmentArgs);
			showFragment(fragment, "", false);
		}
		else
		{
			// No Package-level categories. Show list of sermons for this package.
			Fragment fragment = new SermonsListFragment();
			fragment.setArguments(fragmentArgs);
			showFragment(fragment, "", false);
		}
	}

	public final void showWaitDialog(String message)
	{
		if (isFinishing() || isDestroyed()) return;
		// Closes any dialog already showing before it is reused with a new message.
		dismissWaitDialog();

		try
		{
			// The dialog and its binding are built once and reused, and the title and message are
			// reset on each show.
			if (waitDialog == null)
			{
				loadingBinding = LoadingDialogBinding.inflate(getLayoutInflater());
				loadingBinding.progressBar.setIndeterminate(true);
				waitDialog = new AlertDialog.Builder(this)
						.setCancelable(false)
						.setView(loadingBinding.getRoot())
						.create();
			}

			loadingBinding.titleView.setText(getString(R.string.please_wait));
			loadingBinding.messageView.setText(message);
			waitDialog.show();
		}
		catch (Exception e)
		{
			String msg = "Error trying to show sermon wait dialog: " + e.getMessage();
			logger.error(msg);
			// Drops the dialog after a failure so the next call builds a new one.
			waitDialog = null;
		}
	}

	public final void dismissWaitDialog()
	{
		try
		{
			if (waitDialog != null && waitDialog.isShowing())
			{
				waitDialog.dismiss();
			}
		}
		catch (Exception e)
		{
			String msg = "Error trying to close sermon wait dialog: " + e.getMessage();
			logger.error(msg);
			waitDialog = null;
		}
	}

	@Override
	public void onDestroy()
	{
		// Closes the dialog before destruction so its window is not left attached to a dead
		// activity.
		dismissWaitDialog();
		super.onDestroy();
	}

	/**
	 * Holds a strong reference to the activity for the length of the background check.
	 */
	static class RefreshCheckCallback implements ManagerHelper.CallbackUIWithResult<Boolean>
	{
		public final SermonsActivity activity;

		public RefreshCheckCallback(SermonsActivity activity)
		{
			this.activity = activity;
		}

		@Override
		public final void onSuccess(Boolean result)
		{
			SermonsActivity activity = this.activity;
			// A true result means a newer package should be fetched; false shows what is already
			// stored.
			if (result)
			{
				SermonsManager sermonsManager = Managers.get(SermonsManager.class);
				// Reaches the activity through this callback's field.
				PackageFetchCallback callback = new PackageFetchCallback(this);
				if (NetworkUtils.isNetworkAvailable())
				{
					sermonsManager.getLogger().info("getting new sermon package");
					ManagerHelper.runInBackground(
							new SermonsTask(sermonsManager, activity.packageId, callback, (byte) 1), false);
				}
				else
				{
					// The network error goes to the fetch callback, whose onError still shows the
					// stored content.
					sermonsManager.postError(callback, 1000,
							BibleApplication.getContext().getString(R.string.network_not_available));
				}
			}
			else
			{
				activity.dismissWaitDialog();
				activity.showPackageContent();
			}
		}

		/**
		 * A failed check is not shown to the user; the screen falls back to stored content.
		 */
		@Override
		public final void onError(int code, String message)
		{
			activity.dismissWaitDialog();
			activity.showPackageContent();
		}
	}

	static class PackageFetchCallback
		implements ManagerHelper.CallbackUIWithResult<SermonsManager.SermonsPackageInfo>
	{
		public final RefreshCheckCallback callback;

		public PackageFetchCallback(RefreshCheckCallback callback)
		{
			this.callback = callback;
		}

		@Override
		public final void onSuccess(SermonsManager.SermonsPackageInfo obj)
		{
			// The fetched package info is not used here; showPackageContent rereads categories
			// from SermonsManager.
			SermonsActivity activity = callback.activity;
			activity.dismissWaitDialog();
			activity.showPackageContent();
		}

		@Override
		public final void onError(int code, String message)
		{
			SermonsActivity activity = callback.activity;
			activity.dismissWaitDialog();
			activity.showPackageContent();
		}
	}
}
