package com.jalrafen.audiobible.activity;

import com.jalrafen.audiobible.data.sermon.SermonsManager;
import com.jalrafen.audiobible.manager.ManagerHelper;

/**
 * Handles the package fetch. Success and error both close the dialog and show the stored content,
 * so a failed fetch still leaves a usable screen.
 */
class SermonsActivity$1$1
	implements ManagerHelper.CallbackUIWithResult<SermonsManager.SermonsPackageInfo>
{
	public final SermonsActivity$1 callback;

	public SermonsActivity$1$1(SermonsActivity$1 callback)
	{
		this.callback = callback;
	}

	@Override
	public final void onSuccess(SermonsManager.SermonsPackageInfo obj)
	{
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
