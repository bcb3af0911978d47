/*
 * Routes a sign-in result back to the owning TV login activity: the loading flag is always cleared
 * first, then success logs an event and opens the main screen, and failure shows a dialog.
 */
package com.jalrafen.audiobible.activity

import com.jalrafen.audiobible.manager.ManagerHelper
import com.jalrafen.audiobible.util.AnalyticsTracker

class LoginResultCallback(private val activity: TVRequiredLoginSignInActivity) : ManagerHelper.CallbackUIWithResult<Boolean> {
	override fun onSuccess(result: Boolean) {

		activity.isLoading.value = false

		// Log the successful sign-in.
		AnalyticsTracker.getInstance().logEvent(0L, "tv_required_login", "sign_in_resource_flow", "")

		activity.navigateToMain()
	}

	override fun onError(errorCode: Int, error: String) {
		activity.isLoading.value = false

		activity.showErrorDialog(TVRequiredLoginSignInActivity.formatError(errorCode, error))
	}
}
