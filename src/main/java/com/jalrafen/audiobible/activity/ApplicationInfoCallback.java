/*
 * Receives the result of an application-info request for a login screen: on success it hides the
 * loading dialog, opens the terms URL in WebActivity without the navigation bar and logs a
 * "privacy policy" analytics event; on failure it shows an account error dialog.
 */
package com.jalrafen.audiobible.activity;

import android.content.Intent;

import com.jalrafen.audiobible.login.ApplicationInfo;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.util.AnalyticsTracker;

import org.dortefen.lcmbible.R;

class ApplicationInfoCallback implements ManagerHelper.CallbackUIWithResult<ApplicationInfo>
{
    public final BaseLoginActivity activity;

    public ApplicationInfoCallback(final BaseLoginActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onError(final int reason, final String message)
    {
        // showErrorDialog itself dismisses the loading dialog and keyboard, so no separate hide
        // call is needed here.
        activity.showErrorDialog(activity.getString(R.string.account_error),
                message, false);
    }

    @Override
    public final void onSuccess(final ApplicationInfo result)
    {
        activity.hideLoadingDialog();
        final String url = result.termsUrl;
        final Intent intent = new Intent(activity, WebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", activity.getString(R.string.login_privacy_and_terms));
        intent.putExtra("hideNavBar", true);
        activity.startActivity(intent);
        AnalyticsTracker.getInstance().logEvent(0L, "user", "privacy policy", result.termsUrl);
    }
}
