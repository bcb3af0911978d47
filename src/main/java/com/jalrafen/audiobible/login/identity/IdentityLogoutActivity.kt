package com.jalrafen.audiobible.login.identity

import android.os.Bundle

import com.jalrafen.audiobible.activity.BaseActivity

class IdentityLogoutActivity : BaseActivity()
{
    /**
     * Initializes the activity
     */
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        throw NullPointerException()
    }

    override fun onDestroy()
    {
        super.onDestroy()

        throw NullPointerException()
    }
}
