/*
 * Each instance is bound at construction to one sign-in callback and a selector byte. onClick
 * switches on the selector and uses the callback's activity as the screen to act on, so the dialog
 * needs no reference of its own to the login screen.
 */
package com.jalrafen.audiobible.activity;

import android.content.DialogInterface;

import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.login.NetworkHelper;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;

import org.dortefen.lcmbible.R;

/**
 * Buttons of the sign-in error dialogs (LoginActivity.SignInCallback). Selector 0: the account is
 * not verified, send the verification mail again (the outcome goes to
 * LoginActivity.ResendVerificationCallback). Selector 1: too many active logins, sign in again
 * without keeping this device signed in.
 */
class LoginDialogClickListener implements DialogInterface.OnClickListener
{
    public final LoginActivity.SignInCallback callback;
    public final byte selector;

    public LoginDialogClickListener(LoginActivity.SignInCallback callback, byte selector)
    {
        this.callback = callback;
        this.selector = selector;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        final LoginActivity activity = callback.activity;
        switch (selector)
        {
            case 0:
            {
                activity.showLoadingDialog(activity.getString(R.string.please_wait));
                // The address is read from the email field when the button is tapped, not when the
                // dialog was built.
                final String email = activity.binding.email.getText().toString();
                final LoginManager loginManager = Managers.get(LoginManager.class);
                // Wraps the sign-in callback so the resend outcome reaches the same login screen.
                final LoginActivity.ResendVerificationCallback resultCallback = new LoginActivity.ResendVerificationCallback(callback);
                // The request runs on a worker. An error goes to handleCallbackError; otherwise
                // the server's "message" text is passed on as the result, and optString gives an
                // empty string when that key is missing.
                ManagerHelper.runWorker(() -> {
                    NetworkHelper.ServiceResponse response = loginManager.sendRequest("ResendVerification", "Email", email);
                    if (response.hasError())
                        loginManager.handleCallbackError(resultCallback, response.errorCode, response.errorMessage);
                    else
                        loginManager.handleCallbackWithResult(resultCallback, response.response.optString("message"));
                }, false);
                break;
            }
            case 1:
                // Passes false to attemptLogin, the sign-in retry that does not keep this device
                // signed in.
                activity.attemptLogin(false);
                break;
            // Any other selector does nothing.
            default:
                break;
        }
    }
}
