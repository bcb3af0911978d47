package com.jalrafen.audiobible.activity;

import android.app.Activity;
import android.app.AlertDialog;

import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.manager.ManagerHelper;

import org.dortefen.lcmbible.R;

/**
 * Receives the result of refreshAndSignIn started by attemptLogin.
 */
class LoginActivity$1 implements ManagerHelper.CallbackUIWithResult<Boolean> {

	public final LoginActivity activity;

	public LoginActivity$1(LoginActivity loginActivity) {
		this.activity = loginActivity;
	}

	@Override
	public final void onError(int errorCode, String errorMessage) {
		LoginActivity loginActivity = this.activity;
			// Closes the loading dialog on every error before any dialog is shown.
			loginActivity.hideLoadingDialog();

			// 21: the account is not verified yet; 27: too many active logins.
			if (errorCode == 21) {
				(new AlertDialog.Builder(loginActivity))
						.setTitle(this.activity.getString(R.string.account_not_verified_msg_title))
						.setMessage(this.activity.getString(R.string.resend_account_verification_message))
						.setPositiveButton(this.activity.getString(R.string.resend_account_confirmation_positive_button), new LoginDialogClickListener(this, (byte) 0))
						.setNegativeButton(this.activity.getString(R.string.ok), null)
						.create()
						.show();
			} else if (errorCode == 27) {
				(new AlertDialog.Builder(loginActivity))
						.setTitle(R.string.error_too_many_logins)
						.setMessage(R.string.error_too_many_logins_msg)
						.setPositiveButton(R.string.yes, new LoginDialogClickListener(this, (byte) 1))
						.setNegativeButton(R.string.no, null)
						.show();
			} else {
				loginActivity.showErrorDialog(loginActivity.getString(R.string.account_error), errorMessage, false);
			}
	}

	@Override
	public final void onSuccess(Boolean result) {
		LoginActivity loginActivity = this.activity;
			loginActivity.hideLoadingDialog();

			// Purchases are restored before the activity finishes.
			BillingManager.getInstance().restorePurchases(true);
			// finish login
			loginActivity.setResult(Activity.RESULT_OK);
			loginActivity.finish();
	}
}
