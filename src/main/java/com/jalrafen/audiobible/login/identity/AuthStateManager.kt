package com.jalrafen.audiobible.login.identity

import android.content.Context
import android.content.SharedPreferences
import net.openid.appauth.AuthState
import org.json.JSONException
import org.slf4j.LoggerFactory

/**
 * The app's one AppAuth sign-in state, kept in the "AuthState" preferences so that it survives a
 * restart.
 */
class AuthStateManager private constructor(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private var current: AuthState? = null

    /**
     * The cached state, read from storage on first use; an empty state when none is stored.
     */
    @Synchronized
    fun getCurrent(): AuthState {
        current?.let { return it }
        val state = readState()
        current = state
        return state
    }

    /**
     * Stores the state and makes it the current one.
     */
    @Synchronized
    fun replace(state: AuthState): AuthState {
        prefs.edit().putString(KEY_STATE, state.jsonSerializeString()).apply()
        current = state
        return state
    }

    private fun readState(): AuthState {
        val json = prefs.getString(KEY_STATE, null) ?: return AuthState()
        return try {
            AuthState.jsonDeserialize(json)
        } catch (e: JSONException) {
            logger.warn("Failed to read the stored auth state, discarding it", e)
            AuthState()
        }
    }

    companion object {
        private val logger = LoggerFactory.getLogger(AuthStateManager::class.java)
        const val PREFS_NAME = "AuthState"
        const val KEY_STATE = "state"

        private var instance: AuthStateManager? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): AuthStateManager =
            instance ?: AuthStateManager(context.applicationContext ?: context).also { instance = it }
    }
}
