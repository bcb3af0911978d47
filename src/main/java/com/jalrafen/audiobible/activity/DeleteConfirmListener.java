package com.jalrafen.audiobible.activity;

import android.content.DialogInterface;
import android.util.Pair;

import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.login.NetworkHelper;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;

import org.dortefen.lcmbible.R;

/**
 * OK buttons of the account deletion warnings. Selector 1
 * (FSAccountDetailsActivity.PasswordCheckCallback, after the list of apps sharing the account):
 * goes on to the final warning. Selector 0 (FSAccountDetailsActivity, the final warning): deletes
 * the account ("DeleteAccount"), the outcome going to
 * FSAccountDetailsActivity.DeleteAccountCallback.
 */
class DeleteConfirmListener implements DialogInterface.OnClickListener
{
    public final FSAccountDetailsActivity activity;
    public final String accountId;
    public final String password;
    public final byte selector;

    public DeleteConfirmListener(FSAccountDetailsActivity activity, String accountId, String password, byte selector)
    {
        this.activity = activity;
        this.accountId = accountId;
        this.password = password;
        this.selector = selector;
    }

    public DeleteConfirmListener(FSAccountDetailsActivity.PasswordCheckCallback callback, String accountId, Pair<?, String> pair, byte selector)
    {
        this(callback.activity, accountId, pair.second, selector);
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        switch (selector)
        {
            case 0:
            {
                final LoginManager loginManager = Managers.get(LoginManager.class);
                final FSAccountDetailsActivity.DeleteAccountCallback callback = new FSAccountDetailsActivity.DeleteAccountCallback(activity);
                activity.showLoadingDialog(activity.getString(R.string.please_wait));
                ManagerHelper.runWorker(() -> {
                    NetworkHelper.ServiceResponse response = loginManager.sendRequest("DeleteAccount", "Email", accountId, "Password", password);
                    if (response.hasError())
                        loginManager.handleCallbackError(callback, response.errorCode, response.errorMessage);
                    else
                        loginManager.handleCallbackWithResult(callback, Boolean.TRUE);
                }, false);
                break;
            }
            case 1:
                activity.confirmDeleteAccount(accountId, password);
                break;
            default:
                break;
        }
    }
}
