package com.jalrafen.audiobible.activity;

import com.jalrafen.audiobible.manager.ManagerHelper;

import org.dortefen.lcmbible.R;

/**
 * Shows the outcome of re-sending the account verification, using the activity held by the sign-in
 * callback.
 */
class LoginActivity$1$1 implements ManagerHelper.CallbackUIWithResult<String> {

	public final LoginActivity$1 parentCallback;

	public LoginActivity$1$1(LoginActivity$1 parentCallback) {
		this.parentCallback = parentCallback;
	}

	@Override
	public final void onError(int errorCode, String errorMessage) {
		LoginActivity activity = this.parentCallback.activity;
		activity.showErrorDialog(activity.getString(R.string.account_error), errorMessage, false);
	}

	@Override
	public final void onSuccess(String result) {
		LoginActivity activity = this.parentCallback.activity;
		// A successful resend is also shown through showErrorDialog, under the verification title.
		activity.showErrorDialog(activity.getString(R.string.account_verification_msg_resent_title), result, false);
	}
}
