/*
 * Opens the privacy and terms page in WebActivity once ManagerHelper delivers the ApplicationInfo,
 * and logs an analytics event; errors are ignored.
 */
package com.jalrafen.audiobible.login.identity

import android.content.Intent
import com.jalrafen.audiobible.activity.WebActivity
import com.jalrafen.audiobible.login.ApplicationInfo
import com.jalrafen.audiobible.manager.ManagerHelper
import com.jalrafen.audiobible.util.AnalyticsTracker
import org.dortefen.lcmbible.R

internal class PrivacyAndTermsCallback
    (
    private val activity: IdentityLoginActivity) :
    ManagerHelper.CallbackUIWithResult<ApplicationInfo> {
    override fun onError(code: Int, errorMessage: String) {
    }
    // A null ApplicationInfo still opens WebActivity, with a null url extra and the localized
    // title.
    override fun onSuccess(successMessage: ApplicationInfo?) {
        val eulaUrl = successMessage?.privacyAndTermsUrl
        val intent = Intent(activity, WebActivity::class.java)
        intent.putExtra("url", eulaUrl)
        intent.putExtra("title", activity.getString(R.string.login_privacy_and_terms))
        intent.putExtra("hideNavBar", true)
        activity.startActivity(intent)
        AnalyticsTracker.getInstance().logEvent(0L, "user", "privacy policy", successMessage?.privacyAndTermsUrl)
    }
}
