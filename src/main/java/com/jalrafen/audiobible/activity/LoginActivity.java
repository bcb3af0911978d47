/*
 * Runs the email login screen. onCreate inflates the layout, checks that each required view exists
 * and builds the binding from six of them. It then prefills the email and attaches listeners to
 * the fields and buttons. attemptLogin validates the fields and starts a sign-in through
 * LoginManager, and SignInCallback handles the result: it finishes the activity with RESULT_OK on
 * success or shows a dialog chosen by the error code. forgotPassword sends a password reset
 * request for the typed email, and each outcome is shown in a dialog.
 */
package com.jalrafen.audiobible.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBindings;

import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.databinding.ActivityLoginBinding;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.NetworkUtils;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import org.dortefen.lcmbible.R;

import unnamed.LoginEditorActionListener;
import unnamed.LoginClickListener;
import unnamed.LoginFocusListener;
import unnamed.LoginRequestTask;
import unnamed.ViewBindingErrors;

public class LoginActivity extends BaseLoginActivity {

	public ActivityLoginBinding binding;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!isFinishing()) {
			View root = getLayoutInflater().inflate(R.layout.activity_login, null, false);

			// Look up the views of the layout, stopping at the first one that is missing.
			int missingId = 0;
			MaterialButton createAccountButton = null;
			TextInputEditText email = null;
			TextInputLayout emailLayout = null;
			MaterialButton emailSignInButton = null;
			TextInputEditText password = null;
			TextInputLayout passwordLayout = null;
			// Only six of the twelve views are kept for the binding; the rest are only checked for
			// presence. For example, if R.id.email is missing, missingId becomes that ID and none
			// of the later views are looked up.
			if ((MaterialButton) ViewBindings.findChildViewById(root, R.id.buttonForgotPassword) == null) {
				missingId = R.id.buttonForgotPassword;
			} else if ((MaterialButton) ViewBindings.findChildViewById(root, R.id.buttonPrivacyAndTerms) == null) {
				missingId = R.id.buttonPrivacyAndTerms;
			} else if ((createAccountButton = (MaterialButton) ViewBindings.findChildViewById(root, R.id.create_account_button)) == null) {
				missingId = R.id.create_account_button;
			} else if ((email = (TextInputEditText) ViewBindings.findChildViewById(root, R.id.email)) == null) {
				missingId = R.id.email;
			} else if ((emailLayout = (TextInputLayout) ViewBindings.findChildViewById(root, R.id.email_layout)) == null) {
				missingId = R.id.email_layout;
			} else if ((LinearLayout) ViewBindings.findChildViewById(root, R.id.email_login_form) == null) {
				missingId = R.id.email_login_form;
			} else if ((emailSignInButton = (MaterialButton) ViewBindings.findChildViewById(root, R.id.email_sign_in_button)) == null) {
				missingId = R.id.email_sign_in_button;
			} else if ((LinearLayout) ViewBindings.findChildViewById(root, R.id.login_bottom_buttons) == null) {
				missingId = R.id.login_bottom_buttons;
			} else if ((ScrollView) ViewBindings.findChildViewById(root, R.id.login_form) == null) {
				missingId = R.id.login_form;
			} else if ((password = (TextInputEditText) ViewBindings.findChildViewById(root, R.id.password)) == null) {
				missingId = R.id.password;
			} else if ((passwordLayout = (TextInputLayout) ViewBindings.findChildViewById(root, R.id.password_layout)) == null) {
				missingId = R.id.password_layout;
			} else if ((Toolbar) ViewBindings.findChildViewById(root, R.id.toolbar) == null) {
				missingId = R.id.toolbar;
			}

			// The report names the missing view by its resource name. onCreate then returns
			// without setting a content view, so binding stays null.
			if (missingId != 0) {
				ViewBindingErrors.reportMissingView("Missing required view with ID: ".concat(root.getResources().getResourceName(missingId)));
				return;
			}

			// This cast requires the layout's root view to be a RelativeLayout.
			RelativeLayout rootLayout = (RelativeLayout) root;
			binding = new ActivityLoginBinding(rootLayout, createAccountButton, email, emailLayout, emailSignInButton, password, passwordLayout);
			setContentView(rootLayout);

			setTitle(R.string.account_login_title);
			// When the "loginrequiretouseapp" setting is true, the toolbar is hidden.
			if (AppSettings.Companion.getBoolean("loginrequiretouseapp")) {
				toolbar.setVisibility(View.GONE);
			}

			// Set up the login form.
			binding.email.setOnFocusChangeListener(new LoginFocusListener(this, (byte) 0));
			binding.email.setFocusable(true);
			binding.password.setOnFocusChangeListener(new LoginFocusListener(this, (byte) 0));
			binding.password.setFocusable(true);

			LoginManager loginManager = Managers.get(LoginManager.class);
			// Prefills the email field from the user info LoginManager holds.
			binding.email.setText(loginManager.getUserInfo().email);
			binding.password.setOnEditorActionListener(new LoginEditorActionListener(this, (byte) 0));

			// Sign-in and create-account share LoginClickListener and differ only in the byte
			// argument, 0 or 1.
			binding.emailSignInButton.setOnClickListener(new LoginClickListener(this, (byte) 0));
			binding.createAccountButton.setOnClickListener(new LoginClickListener(this, (byte) 1));
		}
	}

	/**
	 * Validates the form, then either focuses the field with the error or shows a loading dialog
	 * and starts the sign-in. The keep-logged-in flag is passed to refreshAndSignIn unchanged, and
	 * the result arrives in SignInCallback.
	 */
	public final void attemptLogin(boolean keepMeLoggedInForAllTimeChecked) {
		// Reset errors.
		binding.emailLayout.setError(null);
		binding.passwordLayout.setError(null);

		// Store values at the time of the login attempt.
		String email = binding.email.getText().toString();
		String password = binding.password.getText().toString();

		boolean cancel = false;
		View focusView = null;

		// Check the password; it must have 6 to 50 characters.
		if(!TextUtils.isEmpty(password) && (password.length() <= 5 || password.length() >= 51)) {
			binding.passwordLayout.setError(getString(R.string.error_invalid_password));
			focusView = binding.password;
			cancel = true;
		}

		// Check the email address.
		if (TextUtils.isEmpty(email)) {
			binding.emailLayout.setError(getString(R.string.error_field_required));
			focusView = binding.email;
			cancel = true;
		} else if (!email.contains("@")) {
			binding.emailLayout.setError(getString(R.string.error_invalid_email));
			focusView = binding.email;
			cancel = true;
		}

		if (cancel && focusView != null) {
			// There was an error. Don't perform the login and focus on the field with the error.
			focusView.requestFocus();
		} else {
			showLoadingDialog(getString(R.string.app_login_wait_msg));
			// The loading dialog stays up until SignInCallback hides it in onError or onSuccess.
			Managers.get(LoginManager.class).refreshAndSignIn(email, password, keepMeLoggedInForAllTimeChecked, new SignInCallback(this));
		}
	}

	/**
	 * Requests a password reset for the typed email. An empty field gets an error, the keyboard is
	 * hidden and a toast repeats the message; no request is sent.
	 */
	public void forgotPassword(View view) {
		String email = binding.email.getText().toString();
		if (email.length() == 0) {
			binding.emailLayout.setError(getString(R.string.error_field_required));
			String msg = getString(R.string.error_field_required);
			hideKeyboard();
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();

		} else {
			showLoadingDialog(getString(R.string.pocessing_new_password_request));
			LoginManager loginManager = Managers.get(LoginManager.class);
			// Both outcomes open a dialog through showErrorDialog; on success the result string is
			// the dialog's message.
			ManagerHelper.CallbackUIWithResult<String> callback = new ManagerHelper.CallbackUIWithResult<String>() {
				@Override
				public void onError(int errorCode, String errorMessage) {
					showErrorDialog(getString(R.string.account_error), errorMessage, false);
				}

				@Override
				public void onSuccess(String result) {
					showErrorDialog(getString(R.string.account_password_reset_sent), result, false);
				}
			};
			// Without a network no task runs; the same callback gets error code 1000 and the
			// network-unavailable text through postError, so the user sees the usual error dialog.
			if (NetworkUtils.isNetworkAvailable()) {
				ManagerHelper.runTask(new LoginRequestTask(loginManager, email, callback, (byte) 0), false);
			} else {
				loginManager.postError(callback, 1000, BibleApplication.getInstance().getString(R.string.network_not_available));
			}
		}
	}

	/**
	 * Receives the outcome of refreshAndSignIn and keeps the activity so it can close the loading
	 * dialog and show the outcome.
	 */
	static class SignInCallback implements ManagerHelper.CallbackUIWithResult<Boolean> {

		public final LoginActivity activity;

		public SignInCallback(LoginActivity loginActivity) {
			this.activity = loginActivity;
		}

		@Override
		public final void onError(int errorCode, String errorMessage) {
			LoginActivity loginActivity = this.activity;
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
					// Any other code shows the returned message in a generic account error dialog.
					loginActivity.showErrorDialog(loginActivity.getString(R.string.account_error), errorMessage, false);
				}
		}

		@Override
		public final void onSuccess(Boolean result) {
			LoginActivity loginActivity = this.activity;
				loginActivity.hideLoadingDialog();

				// Purchases are restored before the activity sets RESULT_OK and finishes, so the
				// caller receives the OK result after the restore call.
				BillingManager.getInstance().restorePurchases(true);
				// finish login
				loginActivity.setResult(Activity.RESULT_OK);
				loginActivity.finish();
		}
	}

	/**
	 * Reports the outcome of a resend-verification request through the activity of the
	 * SignInCallback it wraps: an error dialog on failure, or a confirmation dialog with the
	 * returned message on success.
	 */
	static class ResendVerificationCallback implements ManagerHelper.CallbackUIWithResult<String> {

		public final SignInCallback parentCallback;

		public ResendVerificationCallback(SignInCallback parentCallback) {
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
			activity.showErrorDialog(activity.getString(R.string.account_verification_msg_resent_title), result, false);
		}
	}
}
