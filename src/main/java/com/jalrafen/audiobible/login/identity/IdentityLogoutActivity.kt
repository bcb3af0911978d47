package com.jalrafen.audiobible.login.identity

import android.app.Activity
import android.os.Bundle

import com.jalrafen.audiobible.activity.BaseActivity
import net.openid.appauth.AuthState

class IdentityLogoutActivity : BaseActivity()
{
    /**
     * Initializes the activity: ends the AppAuth session (the tokens are dropped, the identity
     * server's discovered configuration is kept) and returns to the caller.
     */
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        val authStateManager = AuthStateManager.getInstance(this)
        val config = authStateManager.getCurrent().authorizationServiceConfiguration
        authStateManager.replace(if (config != null) AuthState(config) else AuthState())

        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun onDestroy()
    {
        super.onDestroy()
    }
}
