package com.jalrafen.audiobible.activity;

import com.jalrafen.audiobible.manager.ManagerHelper;

import org.dortefen.lcmbible.R;

/**
 * Handles the account creation result. Both outcomes use showErrorDialog, and success differs only
 * in its title and in passing true last.
 */
public class FSAccountCreatorActivity$2 implements ManagerHelper.CallbackUIWithResult<String> {
    public final FSAccountCreatorActivity activity;

    public FSAccountCreatorActivity$2(FSAccountCreatorActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onError(int errorCode, String errorMessage) {
        this.activity.showErrorDialog(this.activity.getString(R.string.account_error), errorMessage, false);
    }

    @Override
    public final void onSuccess(String message) {
        this.activity.showErrorDialog(this.activity.getString(R.string.account_created_message), message, true);
    }
}
