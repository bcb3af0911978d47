package unnamed

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.jalrafen.audiobible.activity.Content
import com.jalrafen.audiobible.activity.TVRequiredLoginSignInActivity
import com.jalrafen.audiobible.login.LoginManager
import com.jalrafen.audiobible.manager.ManagerHelper

/**
 * tv area: content of TVRequiredLoginSignInActivity. Shows the device-code panel (QR code and user
 * code) of the activity's running device flow; in sign-in mode the second tab takes an email and
 * password instead. Choosing the code tab asks for a fresh device flow; Back means "do it later".
 */
@Composable
fun BookmarkEditorContent(mode: String, onLoginSelected: () -> Unit, onDoLater: () -> Unit) {
	val activity = LocalContext.current as TVRequiredLoginSignInActivity
	BackHandler { onDoLater() }
	Content(
		mode = mode,
		deviceFlowData = activity.deviceFlowData,
		isLoading = activity.isLoading,
		onFirstFieldDone = { onLoginSelected() },
		onSecondFieldDone = {},
		onSubmit = { email, password ->
			activity.isLoading.value = true
			LoginManager.getInstance()?.login(email, password, false, object : ManagerHelper.CallbackUIWithResult<Any?> {
				override fun onSuccess(obj: Any?) {
					activity.isLoading.value = false
					activity.navigateToMain()
				}

				override fun onError(error: Int, description: String?) {
					activity.isLoading.value = false
					activity.showErrorDialog(TVRequiredLoginSignInActivity.formatError(error, description))
				}
			})
		}
	)
}
