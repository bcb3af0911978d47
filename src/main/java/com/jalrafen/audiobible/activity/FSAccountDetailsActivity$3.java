package com.jalrafen.audiobible.activity;

import android.app.AlertDialog;
import android.text.TextUtils;
import android.util.Pair;

import com.jalrafen.audiobible.manager.ManagerHelper;

import java.util.List;

import org.dortefen.lcmbible.R;

/**
 * Result of the password check before deletion. pair.first lists the apps sharing the account;
 * pair.second goes on as the pw for confirmDeleteAccount.
 */
class FSAccountDetailsActivity$3
    implements ManagerHelper.CallbackUIWithResult<Pair<List<String>, String>>
{

    public final String accountId;
    public final FSAccountDetailsActivity activity;

    public FSAccountDetailsActivity$3(FSAccountDetailsActivity fsaccountdetailsactivity, String s)
    {
        accountId = s;
        activity = fsaccountdetailsactivity;
    }

    @Override
    public final void onError(int i, String s)
    {
        activity.showErrorDialog(activity.getString(R.string.error_string), s, false);
    }

    @Override
    public final void onSuccess(Pair<List<String>, String> pair)
    {
        activity.hideLoadingDialog();
        // With two or more apps, e.g. ["A", "B"], the list "A, B" is shown first. The full pair
        // goes to DeleteConfirmListener with mode 1. Zero or one app skips straight to the final
        // warning.
        if (pair.first.size() > 1)
        {
            // The account is used by several apps, so list them before going on
            String apps = TextUtils.join(", ", pair.first);
            (new AlertDialog.Builder(activity)).setTitle(R.string.delete_account).setMessage((new StringBuilder()).append(activity.getString(R.string.delete_account_app_list)).append("\n").append(apps).toString()).setPositiveButton(activity.getString(R.string.ok), new DeleteConfirmListener(this, accountId, pair, (byte) 1)).setNegativeButton(activity.getString(R.string.cancel), null).create().show();
            return;
        } else
        {
            activity.confirmDeleteAccount(accountId, pair.second);
            return;
        }
    }
}
