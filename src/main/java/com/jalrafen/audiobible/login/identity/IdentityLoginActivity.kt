/*
 * Runs the sign-in screen for an OpenID Connect server through AppAuth. onCreate drops cached
 * AuthState when the configuration hash changes, then either signs out an authorized session or
 * runs initializeAuth_ on a single-thread executor. initializeAuth_ recreates both
 * AuthorizationService instances and fetches the discovery document if needed. useStaticClientId
 * then has prepareAuthRequests build one request per provider key plus "external" and show the
 * buttons. A click turns the stored request into a browser intent, startAuthLauncher keeps the
 * answer in pendingResponse, and onResume exchanges the code for tokens before passing user info
 * to LoginManager.
 */
package com.jalrafen.audiobible.login.identity

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import com.jalrafen.audiobible.BuildConfig
import com.jalrafen.audiobible.activity.BaseActivity
import com.jalrafen.audiobible.activity.WebActivity
import com.jalrafen.audiobible.data.settings.AppSettings
import com.jalrafen.audiobible.data.settings.UserSettings
import com.jalrafen.audiobible.databinding.IdentityActivityLoginBinding
import com.jalrafen.audiobible.login.LoginManager
import com.jalrafen.audiobible.manager.ManagerHelper
import com.jalrafen.audiobible.util.InsetsHelper
import com.jalrafen.audiobible.util.LanguageUtils
import java.util.LinkedHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference
import net.openid.appauth.AppAuthConfiguration
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.ClientSecretBasic
import net.openid.appauth.ResponseTypeValues
import net.openid.appauth.browser.AnyBrowserMatcher
import net.openid.appauth.browser.BrowserAllowList
import net.openid.appauth.browser.BrowserMatcher
import net.openid.appauth.browser.VersionedBrowserMatcher
import org.dortefen.lcmbible.R
import org.slf4j.LoggerFactory
import unnamed.TokenRequestTask

class IdentityLoginActivity : BaseActivity() {

    companion object {
        const val defaultCode = 0
    }

    private lateinit var binding: IdentityActivityLoginBinding

    /**
     * authService serves the in-app provider buttons and accepts any browser, while
     * externalAuthService only uses allow-listed custom-tab browsers; both are replaced in
     * initializeAuth_ and disposed in onDestroy, always while holding the activity's lock.
     */
    private var authService: AuthorizationService? = null
    private var externalAuthService: AuthorizationService? = null

    private lateinit var authStateManager: AuthStateManager
    private lateinit var configuration: Configuration

    /**
     * Records the provider key of the latest sign-in click.
     */
    private var pendingToken: String? = null

    private var retryCount = 0

    /**
     * Null until useStaticClientId copies the configured client ID; createAuthorizationRequest
     * returns null while it is unset.
     */
    private val clientId = AtomicReference<String?>()
    /**
     * Maps a provider key to its prepared request; reset to null on every initializeAuth_, so a
     * click during setup logs "not ready" instead of using a request from an earlier
     * configuration.
     */
    private val authRequests = AtomicReference<Map<String, AuthorizationRequest>?>()
    /**
     * Holds either an AuthorizationException or an AuthorizationResponse until onResume takes it,
     * so each browser answer is handled once.
     */
    private val pendingResponse = AtomicReference<Any?>()

    /**
     * Replaced in prepareAuthRequests and opened by a task queued on the executor after the
     * requests are stored.
     */
    private var authLatch = CountDownLatch(1)

    /**
     * One thread, so initialization, request building and user-info lookups run one at a time in
     * the order they were submitted.
     */
    private var executor: ExecutorService = Executors.newSingleThreadExecutor()

    private val logger = LoggerFactory.getLogger(IdentityLoginActivity::class.java)

    private val eulaLauncher = registerForActivityResult(
        EulaInfo.EulaActivityResultContract()
    ) { }
    /**
     * When the result has no data intent, nothing is stored and onResume leaves the screen as it
     * is.
     */
    private val startAuthLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val data = result.data
        if (data != null) {
            val authResponse: AuthorizationResponse? =
                AuthorizationResponse.fromIntent(data)
            val authEx: AuthorizationException? =
                AuthorizationException.fromIntent(data)
            logger.info("pending response set from IntentResult")
            // An error wins over a response, so an intent that carries both is treated as a
            // failure.
            pendingResponse.set(if (authEx != null) authEx else authResponse)
        }
    }
    /**
     * Whatever the logout screen returns, AppAuth is set up again from the start.
     */
    private val logoutLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        executor.submit(Runnable {
            initializeAuth_()
        })
    }
    private val webLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        logger.info("Web login activity result: $result")
    }

    /**
     * When the configuration has no client ID, nothing happens and the loading message stays.
     * prepareAuthRequests is posted to the UI thread because it ends by changing views.
     */
    private fun useStaticClientId() {
        configuration.clientId?.also {
            logger.info("Using static client ID: $it")
            clientId.set(configuration.clientId)
            runOnUiThread {
                prepareAuthRequests()
            }
        }
    }

    /**
     * The token is a provider key such as "google" or "external"; authServiceFor maps "external"
     * to the allow-listed service and every other key to authService.
     */
    private fun startIdentityLogin(token: String) {
        pendingToken = token

        // Show "Please wait..." UI
        showLoading(getString(R.string.app_login_wait_msg))

        // Start the authorization request for the chosen provider in the background
        executor.submit(Runnable {
            // Null when the requests are not prepared yet or when no request could be built for
            // this key.
            val request = authRequests.get()?.get(token)
            // Locked because initializeAuth_ and onDestroy dispose and replace the services from
            // other threads.
            val intent = synchronized(this@IdentityLoginActivity) {
                val service = authServiceFor(token)
                if (request != null && service != null) service.getAuthorizationRequestIntent(request) else null
            }
            if (intent != null) {
                runOnUiThread {
                    startAuthLauncher.launch(intent)
                }
            } else {
                // In this case the "Please wait" message remains shown.
                logger.warn("Authorization request for $token is not ready")
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        logger.info("IdentityLoginActivity created.")

        // Both are fetched first because every later step reads them.
        authStateManager = AuthStateManager.getInstance(this)
        configuration = Configuration.getInstance(this)

        binding = IdentityActivityLoginBinding.inflate(
            layoutInflater
        )
        setContentView(binding.root)

        InsetsHelper.applyPaddingInsets(binding.identityLoginScrollView, false, true)

        // If "Require login to use app" is disabled, give user ability to exit w/ Action bar back arrow
        // otherwise when "Require login to use app" is enabled, don't allow user to back out with arrow.
        setHomeUpEnabled(!AppSettings.getBoolean("loginrequiretouseapp"))
        setTitle(getString(R.string.login_button_title))

        // Resets the retry count and reruns the whole setup, discovery included.
        binding.retry.setOnClickListener {  // "Try Again" button
            retryCount = 0
            executor.submit(Runnable {
                initializeAuth_()
            })
        }
        binding.startAuth.setOnClickListener { startIdentityLogin("external") }  // "Sign in" button
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    finish()
                }
            })

        binding.buttonSkipLogin.visibility = if (AppSettings.getBoolean(
                "loginrequiretouseapp"
            )
        ) View.GONE else View.VISIBLE  // show "Continue" button only when "Require login to use app" is disabled
        binding.startAuthGoogle.visibility = View.GONE  // hide Google sign-in button
        binding.startAuthApple.visibility = View.GONE  // hide Apple sign-in button
        binding.startAuthFacebook.visibility = View.GONE  // hide Facebook sign-in button
        binding.startAuthNaver.visibility = View.GONE  // hide Naver sign-in button

        // Each listed provider shows its button again; keys without a button here still get a
        // request in prepareAuthRequests.
        for (s in BuildConfig.IDENTITY_PROVIDERS) {
            if ("google" == s) binding.startAuthGoogle.visibility =
                View.VISIBLE  // show Google sign-in button when "Google" identity provider is selected for build
            if ("apple" == s) binding.startAuthApple.visibility =
                View.VISIBLE  // show Apple sign-in button when "Apple" identity provider is selected for build
            if ("naver" == s) binding.startAuthNaver.visibility =
                View.VISIBLE  // show Naver sign-in button when "Naver" identity provider is selected for build
            if ("facebook" == s) binding.startAuthFacebook.visibility =
                View.VISIBLE  // show Facebook sign-in button when "Facebook" identity provider is selected for build
        }

        binding.buttonSkipLogin.setOnClickListener {
            finish()
        }  // "Continue" button
        binding.startAuthGoogle.setOnClickListener { startIdentityLogin("google") }  // "Sign in w/ Google" button
        binding.startAuthApple.setOnClickListener { startIdentityLogin("apple") }  // "Sign in w/ Apple" button
        binding.startAuthFacebook.setOnClickListener { startIdentityLogin("facebook") }  // "Sign in w/ Facebook" button
        binding.startAuthNaver.setOnClickListener { startIdentityLogin("naver") }  // "Sign in w/ Naver" button
        // PrivacyAndTermsCallback opens the page once the application info arrives.
        binding.buttonPrivacyAndTerms.setOnClickListener { // "Privacy Policy & ToU" button
            ManagerHelper.getPrivacyInfo(
                this,
                PrivacyAndTermsCallback(this),
                ManagerHelper.ManagerNames.Console.toString()
            )
        }
        binding.buttonContactUs.setOnClickListener {  // "Contact Us" button
            webLauncher.launch(Intent(this, WebActivity::class.java))
        }

        // If a new configuration is detected, discard any cached auth state,
        // so we guard ourselves from stale authorization across configuration changes.
        if (configuration.configurationError == null) {  // check for configuration errors
            // On first launch lastHash is null, so any non-null hash counts as a change and resets
            // the state.
            val lastHash = configuration.prefs.getString("lastHash", null)
            val currentHash = configuration.configHash
            if (currentHash !=
                lastHash
            ) {
                logger.info("Configuration change detected, discarding old state")
                // A fresh AuthState is unauthorized and has no service configuration, so
                // initializeAuth_ below fetches the discovery document again.
                authStateManager.replace(AuthState())  // reset the cached auth state
                configuration.prefs
                    .edit()
                    .putString("lastHash", currentHash)
                    .apply()
            }

            intent.getBooleanExtra("failed", false)
            showLoading(getString(R.string.loading_msg))
            // An authorized session is signed out first; logoutLauncher then reruns
            // initializeAuth_, so sign-in continues from a signed-out state.
            val state = authStateManager.getCurrent()
            if (!state.isAuthorized) {
                executor.submit(Runnable {
                    initializeAuth_()
                })
            } else {
                // sign out the existing session first
                val i = Intent(this, IdentityLogoutActivity::class.java)
                logoutLauncher.launch(i, null)
            }
        } else {
            // No retry button here, because retrying reads the same faulty configuration.
            showError(configuration.configurationError, false)  // show login config error
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Uses the same lock as initializeAuth_ and startIdentityLogin, so a background task never
        // uses a service while it is being disposed.
        synchronized(this) {
            if (authService != null) {
                authService!!.dispose()
                authService = null
            }
            if (externalAuthService != null) {
                externalAuthService!!.dispose()
                externalAuthService = null
            }
        }
    }

    override fun onStart() {
        super.onStart()

        // The executor is shut down in onStop(), so re-open it here when we return.
        if (executor.isShutdown)
        {
            executor = Executors.newSingleThreadExecutor()
        }
    }

    /**
     * The browser's answer that startAuthLauncher kept: an error is shown, a code is exchanged for
     * tokens and the user is signed in with them, which closes the screen.
     */
    override fun onResume() {
        super.onResume()
        // getAndSet(null) takes the stored answer exactly once; when nothing is stored, the screen
        // is left unchanged.
        when (val response = pendingResponse.getAndSet(null)) {
            is AuthorizationException -> showError(response.message, true)
            is AuthorizationResponse -> exchangeAuthorizationCode(response)
        }
    }

    /**
     * Stores the authorization response in AuthState first, then redeems its code with HTTP Basic
     * client authentication, using an empty secret when none is configured. The token result or
     * the error is written to AuthState and saved either way. Without an access token an error
     * with a retry button is shown. Otherwise user info is read on the executor and handed to
     * LoginManager, which sets RESULT_OK and closes the screen on completion.
     */
    private fun exchangeAuthorizationCode(response: AuthorizationResponse) {
        showLoading(getString(R.string.app_login_wait_msg))
        val state = authStateManager.getCurrent()
        state.update(response, null)
        synchronized(this) {
        authService!!.performTokenRequest(response.createTokenExchangeRequest(), ClientSecretBasic(configuration.clientSecret ?: "")) { token, ex ->
            state.update(token, ex)
            authStateManager.replace(state)
            if (token?.accessToken == null) {
                showError(ex?.message, true)
                return@performTokenRequest
            }
            executor.submit(Runnable {
                // The userinfo endpoint comes from the discovery document and is null when that
                // document has none.
                val userInfo = TokenRequestTask.readUserInfo(state.authorizationServiceConfiguration?.discoveryDoc?.userinfoEndpoint?.toString(),
                    token.accessToken, configuration.connectionBuilder, token.jsonSerialize())
                LoginManager.getInstance().loginWithToken(userInfo, token.accessToken, object : ManagerHelper.CallbackUI {
                    override fun onError(errorCode: Int, errorMessage: String?) {
                        showError(errorMessage, true)
                    }

                    override fun onComplete() {
                        setResult(RESULT_OK)
                        finish()
                    }
                })
            })
        }
        }
    }

    override fun onStop() {
        super.onStop()
        // shutdownNow also interrupts a running task, such as a user-info lookup; onStart creates
        // a fresh executor.
        executor.shutdownNow()
    }

    /**
     * Runs on the executor or from the discovery callback. On a first launch there is no service
     * configuration, so the document is fetched, stored as a new AuthState, and this method runs
     * again. On that second pass the configuration is present, so it goes to useStaticClientId.
     * Each pass disposes and recreates both services.
     */
    private fun initializeAuth_() {
        logger.info("Initializing AppAuth")

        logger.info("Discarding existing AuthService instance")
        synchronized(this) {
            authService?.dispose()
            externalAuthService?.dispose()
            authService = createAuthorizationService(false)
            externalAuthService = createAuthorizationService(true)
        }

        // Cleared so requests or browser answers from an earlier setup are not used against the
        // new services.
        authRequests.set(null)
        pendingResponse.set(null)

        val authState = authStateManager.getCurrent()
        val p = authState.authorizationServiceConfiguration

        if (p != null) {
            logger.info("auth config already established")
            useStaticClientId()
            return
        }

        // Show "Please wait..." in UI
        runOnUiThread {
            showLoading(getString(R.string.retrieving_discovery_message))
        }

        logger.info("Retrieving OpenID discovery doc");
        val discoveryDoc = configuration.discoveryUri
        // With no discovery URI nothing is fetched and the loading message stays.
        if (discoveryDoc != null) {
            AuthorizationServiceConfiguration.fetchFromUrl(
                discoveryDoc,
                { config: AuthorizationServiceConfiguration?, ex: AuthorizationException? ->
                    if (config == null) {
                        logger.error("Failed to retrieve discovery document", ex)
                        showError(ex?.message, true)
                    } else {
                        logger.info("Configuring AppAuth")
                        // Storing the new state before recursing is what sends the next call down
                        // the "already established" branch.
                        authStateManager.replace(AuthState(config))
                        initializeAuth_()
                    }
                },
                configuration.connectionBuilder
            )
        }
    }

    /**
     * Builds the requests in provider order, then adds "external". Keys whose request is null are
     * left out, so startIdentityLogin reports them as not ready. Finally the buttons are shown.
     */
    private fun prepareAuthRequests() {
        val requests = LinkedHashMap<String, AuthorizationRequest>()
        for (s in BuildConfig.IDENTITY_PROVIDERS) {
            val req = createAuthorizationRequest(s)
            if (req != null) {
                requests[s] = req
            }
        }

        // add the external user-agent request
        val request = createAuthorizationRequest("external")
        if (request != null) {
            requests["external"] = request
        }
        authRequests.set(requests)
        // A CountDownLatch cannot be reset, so each preparation gets a new one. It opens only
        // after the tasks queued ahead of it on the executor have run.
        authLatch = CountDownLatch(1)
        executor.execute {
            // signal that the authorization requests are ready
            authLatch.countDown()
        }
        showMainContent()
    }

    /**
     * Returns null unless both the service configuration and the client ID are set. Otherwise it
     * builds an authorization-code request with the configured redirect URI and scope.
     */
    private fun createAuthorizationRequest(s: String): AuthorizationRequest? {
        val authState = authStateManager.getCurrent()
        var builder: AuthorizationRequest.Builder? = null
        val p = authState.authorizationServiceConfiguration
        if (p != null) {
            val client_id = clientId.get()
            if (client_id != null) {
                builder = AuthorizationRequest.Builder(
                    p, client_id, ResponseTypeValues.CODE,
                    configuration.redirectUri!!
                )

                builder.setScope(configuration.scope!!)
                // The OpenID Connect "login" prompt asks the server to authenticate the user again
                // even if it still has a session.
                builder.setPrompt("login")
                builder.setUiLocales(
                    LanguageUtils.normalizeLanguageTag(UserSettings.getPreferredLocale()))
                // The provider key goes out as the "social" parameter, for example social=google
                // for the Google button.
                builder.setAdditionalParameters(mapOf(
                    Pair("app_id", "YOUR_APP_ID"),
                    Pair("social", s)))
            }
        }
        return builder?.build()
    }

    /**
     * Starts from a matcher that accepts any browser; when allowListOnly is set, only Chrome,
     * Samsung and Firefox custom tabs are allowed. The issuer HTTPS check is skipped unless the
     * discovery URI scheme is https in any case, so "HTTPS" keeps the check while "http" or a null
     * URI skips it.
     */
    private fun createAuthorizationService(allowListOnly: Boolean): AuthorizationService {
        logger.info("Creating authorization service")
        var matcher: BrowserMatcher = AnyBrowserMatcher.INSTANCE

        val builder = AppAuthConfiguration.Builder().setBrowserMatcher(matcher)
        if (allowListOnly) {
            matcher = BrowserAllowList(
                VersionedBrowserMatcher.CHROME_CUSTOM_TAB,
                VersionedBrowserMatcher.SAMSUNG_CUSTOM_TAB,
                VersionedBrowserMatcher.FIREFOX_CUSTOM_TAB
            )
            builder.setBrowserMatcher(matcher)
        }

        val connBuilder = configuration.connectionBuilder
        builder.setConnectionBuilder(connBuilder)
        // As with the connections, an identity server on this machine may be plain http.
        builder.setSkipIssuerHttpsCheck(!"https".equals(configuration.discoveryUri?.scheme, ignoreCase = true))
        val appAuthConfig = builder.build()
        return AuthorizationService(this, appAuthConfig)
    }

    private fun authServiceFor(s: String): AuthorizationService? {
        return if ("external" == s) externalAuthService else authService
    }

    /**
     * Loading is set INVISIBLE rather than GONE, so it keeps its space in the layout.
     */
    private fun showMainContent() {
        binding.authContainer.visibility = View.VISIBLE
        binding.loadingContainer.visibility = View.INVISIBLE
        binding.errorContainer.visibility = View.GONE
    }

    /**
     * The message is logged and shown; showRetry decides whether the Try Again button appears.
     */
    private fun showError(errorMessage: String?, showRetry: Boolean) {
        logger.error(errorMessage)
        binding.errorContainer.visibility = View.VISIBLE
        binding.loadingContainer.visibility = View.INVISIBLE
        binding.authContainer.visibility = View.GONE
        binding.errorDescription.text = errorMessage
        binding.retry.visibility = if (showRetry) View.VISIBLE else View.GONE
    }

    private fun showLoading(loadingMessage: String) {
        binding.loadingContainer.visibility = View.VISIBLE
        binding.authContainer.visibility = View.GONE
        binding.errorContainer.visibility = View.GONE
        binding.loadingDescription.text = loadingMessage
    }
}
