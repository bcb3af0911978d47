package com.jalrafen.audiobible.activity;

import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;

import org.dortefen.lcmbible.R;

/**
 * Completion of the deletion request. The Boolean result is never read.
 */
class FSAccountDetailsActivity$4
    implements ManagerHelper.CallbackUIWithResult<Boolean>
{

    public final FSAccountDetailsActivity activity;

    public FSAccountDetailsActivity$4(FSAccountDetailsActivity fsaccountdetailsactivity)
    {
        activity = fsaccountdetailsactivity;
    }

    @Override
    public final void onError(int i, String s)
    {
        activity.showErrorDialog(activity.getString(R.string.error_string), s, false);
    }

    @Override
    public final void onSuccess(Boolean result)
    {
        activity.hideLoadingDialog();
        // Replaces the dialog, then resyncs login state; FSAccountDetailsActivity$1 closes the
        // screen when the sync completes.
        activity.showLoadingDialog(activity.getString(R.string.please_wait));
        Managers.get(LoginManager.class).syncLoginState(new FSAccountDetailsActivity$1(activity));
    }
}
