package com.jalrafen.audiobible.activity;

import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.sermon.SermonsManager;
import com.jalrafen.audiobible.data.sermon.SermonsTask;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.NetworkUtils;

import org.dortefen.lcmbible.R;

/**
 * Handles the refresh check. True starts a second task with mode byte 1 to fetch the package.
 * False or an error shows the current content right away.
 */
class SermonsActivity$1 implements ManagerHelper.CallbackUIWithResult<Boolean>
{
	public final SermonsActivity activity;

	public SermonsActivity$1(SermonsActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onSuccess(Boolean result)
	{
		SermonsActivity activity = this.activity;
		if (result)
		{
			SermonsManager sermonsManager = Managers.get(SermonsManager.class);
			SermonsActivity$1$1 callback = new SermonsActivity$1$1(this);
			if (NetworkUtils.isNetworkAvailable())
			{
				sermonsManager.getLogger().info("getting new sermon package");
				ManagerHelper.runInBackground(
						new SermonsTask(sermonsManager, activity.packageId, callback, (byte) 1), false);
			}
			else
			{
				// If the network drops between steps, the error goes to the fetch callback, which
				// shows the stored content.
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

	@Override
	public final void onError(int code, String message)
	{
		activity.dismissWaitDialog();
		activity.showPackageContent();
	}
}
