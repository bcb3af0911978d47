/*
 * Shows a "what's new" page in a web view. With a whats_new_url setting, it loads that page with
 * the current language tag and, when signed in, a loggedin flag. Without one, it renders the first
 * page's HTML from the bundled guide resource. A login-event listener registered in onCreate
 * finishes the screen; onDestroy removes that listener and also detaches and destroys the web
 * view.
 */
package com.jalrafen.audiobible.activity

import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.view.Window
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.jalrafen.audiobible.data.settings.AppSettings
import com.jalrafen.audiobible.databinding.ActivityWhatsNewBinding
import com.jalrafen.audiobible.login.LoginManager
import com.jalrafen.audiobible.login.LoginManagerHelper
import com.jalrafen.audiobible.util.FileUtils
import com.jalrafen.audiobible.util.InsetsHelper
import com.jalrafen.audiobible.util.LanguageUtils
import com.jalrafen.audiobible.view.FixedWebView
import org.json.JSONObject
import org.dortefen.lcmbible.R
import org.slf4j.LoggerFactory

class WhatsNewActivity : BaseActivity() {
	lateinit var binding : ActivityWhatsNewBinding
	/**
	 * Read from the "closeOnError" intent extra; when true, any web resource error closes the
	 * screen.
	 */
	private var closeOnError = false
	private val logger = LoggerFactory.getLogger(WhatsNewActivity::class.java)

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// Nothing is set up if the activity is already finishing after super.onCreate.
		if (isFinishing) return

		// If inflation fails, the activity finishes and binding stays uninitialized, which
		// onDestroy checks for.
		try {
			binding = ActivityWhatsNewBinding.inflate(layoutInflater)
		} catch (e: Exception) {
			logger.error("Failed to inflate ActivityWhatsNewBinding", e)
			finish()
			return
		}

		setContentView(binding.root)

		binding.doneButton.setOnClickListener { finish() }
		InsetsHelper.applyPaddingInsets(binding.root,true,false)
		InsetsHelper.applyMarginInsets(binding.doneButton)

		val window: Window = getWindow()
		InsetsHelper.setLightStatusBarIcons(window, getColor(R.color.app_background_color))

		closeOnError = intent.getBooleanExtra("closeOnError", false)

		// Add a listener that finishes the activity on login events
		LoginManager.getInstance()?.addSync(_loginEventSync)

		val url = AppSettings.getString("whats_new_url")
		if (url.isNotEmpty()) {
			binding.webview.settings.javaScriptEnabled = true
			binding.webview.webViewClient = object : WebViewClient() {
				override fun onReceivedError(view: WebView?, request: WebResourceRequest?, e: WebResourceError?) {
					super.onReceivedError(view, request, e)
					if (closeOnError) finish()
				}

				override fun shouldOverrideUrlLoading(
					view: WebView?,
					request: WebResourceRequest?
				): Boolean {
					if (request?.url.toString() == "login://login") {
						startActivity(Intent(this@WhatsNewActivity, LoginActivity::class.java))
						return true
					}
					return false
				}
			}

			// Example: for a url U in locale en-US with a signed-in user, the final path is
			// U?lang=en-US&loggedin=true.
			val basePath = url + "?lang=" + LanguageUtils.getCurrentLocale(this).toLanguageTag()
			val finalPath = if (LoginManager.getInstance()?.isLoggedIn() == true) {
				"$basePath&loggedin=true"
			} else {
				basePath
			}

			binding.webview.loadUrl(finalPath)
		} else {
			// Default view if no URL is provided.
			try {
				val readText = FileUtils.readText(resources.openRawResource(R.raw.guide))
				val root = JSONObject(readText)
				val pages = root.optJSONArray("pages")
				// A missing or empty pages array leaves the web view blank.
				if (pages == null || pages.length() == 0) {
					logger.error("pages missing.")
					return
				}

				val html = pages.optJSONObject(0).optString("html")
				if (!html.isNullOrEmpty()) {
					binding.webview.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
					return
				}
			} catch (e: Exception) {
				logger.error("Failed to read guide.json", e)
			}
		}
	}

	override fun onDestroy() {
		super.onDestroy()

		LoginManager.getInstance()?.removeSync(_loginEventSync)

		// This will fully clean and destroy the webview.
		if (this::binding.isInitialized) {
			val webview: FixedWebView = binding.webview
			(webview.parent as? ViewGroup)?.removeView(webview)
			webview.destroy()
		}
	}

	/**
	 * Declared after onCreate but initialized at construction, so it exists before addSync runs.
	 */
	private val _loginEventSync = object : LoginManagerHelper.LoginEventSync() {
		override fun onLoginSync() {
			finish()
		}
	}
}
