/*
 * Drives a TV sign-in screen that uses an OAuth device flow. onCreate logs a view event, shows the
 * Compose content and calls requestDeviceLogin at once; that method runs again when the user picks
 * login or when polling reports code -2. Each request cancels the previous one through the
 * CancellationSignal kept on the LoginManager, then fetches the discovery document.
 * DeviceFlowConfigCallback gets two callbacks: one stores the device-flow data in deviceFlowData,
 * and the other finishes by opening the main screen or showing an error.
 */
package com.jalrafen.audiobible.activity

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.CancellationSignal
import androidx.activity.compose.setContent
import com.jalrafen.audiobible.app.BibleApplication
import com.jalrafen.audiobible.data.billing.BillingManager
import com.jalrafen.audiobible.login.LoginManager
import com.jalrafen.audiobible.login.identity.Configuration
import com.jalrafen.audiobible.manager.ManagerHelper
import com.jalrafen.audiobible.manager.Managers
import com.jalrafen.audiobible.util.AnalyticsTracker
import kotlinx.coroutines.flow.MutableStateFlow
import net.openid.appauth.AuthorizationServiceConfiguration
import org.dortefen.lcmbible.R
import unnamed.BookmarkEditorContent
import unnamed.DeviceFlowConfigCallback

class TVRequiredLoginSignInActivity : TvActivity() {

	/**
	 * Null until a request succeeds, and reset to null in onDestroy.
	 */
	val deviceFlowData = MutableStateFlow<LoginManager.DeviceFlowInitializationData?>(null)
	/**
	 * LoginResultCallback sets this back to false on both success and error.
	 */
	val isLoading = MutableStateFlow(false)

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// Default to sign-up mode unless a mode is given.
		val mode = intent.getStringExtra(EXTRA_MODE) ?: MODE_SIGN_UP

		// Log an initial event when the screen is viewed.
		AnalyticsTracker.getInstance().logEvent(
			0L,
			"tv_required_login",
			if (mode == MODE_SIGN_UP) "sign_up_viewed" else "sign_in_viewed",
			""
		)

		setContent {
			BookmarkEditorContent(
				mode = mode,
				onLoginSelected = {
					requestDeviceLogin()
				},
				onDoLater = {
					finish()
				}
			)
		}

		requestDeviceLogin()
	}

	override fun onDestroy() {
		super.onDestroy()
		// Cancels the signal shared with any device-flow request still pending.
		LoginManager.getInstance()?.cancellationSignal?.cancel()
		deviceFlowData.value = null
	}

	fun requestDeviceLogin() {
		// Without a LoginManager, nothing is started and no error is shown.
		val loginManager = LoginManager.getInstance() ?: return

		val resultCallback = object : ManagerHelper.CallbackUIWithResult<LoginManager.DeviceFlowInitializationData> {
			override fun onSuccess(result: LoginManager.DeviceFlowInitializationData) {
				deviceFlowData.value = result
			}

			override fun onError(errorCode: Int, error: String?) {
				val message = formatError(errorCode, error)
				showError(message, null)
			}
		}

		val pollingCallback = object : ManagerHelper.CallbackUI {
			override fun onComplete() {
				// Log the successful sign-in.
				AnalyticsTracker.getInstance().logEvent(0L, "tv_required_login", "sign_in_device_flow", "")
				navigateToMain()
			}

			override fun onError(errorCode: Int, error: String?) {
				// Code -2 starts a fresh device flow instead of showing a dialog; every other code
				// is shown as "message (code)".
				when (errorCode) {
					// Restart the device flow
					-2 -> requestDeviceLogin()
					else -> showErrorDialog(formatError(errorCode, error))
				}
			}
		}

		// 1. Cancel any pending device flow request
		loginManager.cancellationSignal?.cancel()

		// cfg.discoveryUri must be non-null, because the !! below throws otherwise.
		val cfg = Configuration.load(BibleApplication.getAppContext())

		// 2. Create a NEW cancellation signal
		val cancellationSignal = CancellationSignal()
		loginManager.cancellationSignal = cancellationSignal // 3. Store the new signal in the LoginManager

		// AppAuth fetches asynchronously; DeviceFlowConfigCallback gets the result along with both
		// callbacks and this request's signal.
		AuthorizationServiceConfiguration.fetchFromUrl(
			cfg.discoveryUri!!,
			DeviceFlowConfigCallback(loginManager, resultCallback, cancellationSignal, cfg, pollingCallback),
			cfg.connectionBuilder
		)
	}

	fun showErrorDialog(message: String) {
		AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(getString(R.string.ok), null)
			.create()
			.show()
	}

	fun navigateToMain() {
		// Restore purchases and start the main TV activity
		Managers.get(BillingManager::class.java)?.restorePurchases(true)
		// If a TvMainActivity is already in the task, every activity above it, this one included,
		// is closed.
		Intent(this, TvMainActivity::class.java).apply {
			addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
			startActivity(this)
		}
	}

	companion object {
		/**
		 * Example: formatError(401, null) gives "Unknown error (401)".
		 */
		fun formatError(
			errorCode: Int,
			error: String?
		): String = StringBuilder(error ?: "Unknown error")
			.append(" (").append(errorCode).append(")")
			.toString()

		/**
		 * The mode to start the activity in.
		 */
		const val EXTRA_MODE: String = "mode"

		/**
		 * Start the activity in sign-up mode.
		 */
		const val MODE_SIGN_UP: String = "modeSignUp"
	}
}
