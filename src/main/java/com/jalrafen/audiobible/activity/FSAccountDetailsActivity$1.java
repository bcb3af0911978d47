package com.jalrafen.audiobible.activity;

import android.app.AlertDialog;

import com.jalrafen.audiobible.manager.ManagerHelper;

import org.dortefen.lcmbible.R;

/**
 * Completion of syncLoginState. Both paths hide the loading dialog; only success closes the
 * screen.
 */
class FSAccountDetailsActivity$1
    implements ManagerHelper.Callback
{

    public final FSAccountDetailsActivity activity;

    public FSAccountDetailsActivity$1(FSAccountDetailsActivity fsaccountdetailsactivity)
    {
        activity = fsaccountdetailsactivity;
    }

    @Override
    public final void onComplete()
    {
        activity.hideLoadingDialog();
        activity.finish();
    }

    @Override
    public final void onError(int i, String s)
    {
        // The screen stays open, and the message from the error is shown as is.
        activity.hideLoadingDialog();
        (new AlertDialog.Builder(activity)).setTitle(activity.getString(R.string.account_error)).setMessage(s).setPositiveButton(activity.getString(R.string.ok), null).show();
    }
}
