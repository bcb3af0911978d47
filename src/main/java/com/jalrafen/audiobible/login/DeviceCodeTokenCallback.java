/*
 * After the wrapped step completes, builds an AppAuth TokenResponse for the stored TokenRequest
 * from the token JSON. It folds that response into the app's current AuthState and then completes
 * the caller's callback. An error from the step is forwarded unchanged.
 */
package com.jalrafen.audiobible.login;

import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.login.identity.AuthStateManager;
import com.jalrafen.audiobible.manager.ManagerHelper;

import net.openid.appauth.AuthState;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;

import org.json.JSONException;
import org.json.JSONObject;

class DeviceCodeTokenCallback implements ManagerHelper.CallbackUI {
    public final TokenRequest tokenRequest;
    public final JSONObject tokenJson;
    public final ManagerHelper.CallbackUI callback;
    public final LoginManager manager;

    public DeviceCodeTokenCallback(LoginManager manager, TokenRequest tokenRequest, JSONObject tokenJson,
            ManagerHelper.CallbackUI callback) {
        this.tokenRequest = tokenRequest;
        this.tokenJson = tokenJson;
        this.callback = callback;
        this.manager = manager;
    }

    @Override
    public void onError(final int errorCode, final String errorMessage) {
        manager.handleCallbackError(callback, errorCode, errorMessage);
    }

    @Override
    public void onComplete() {
        try {
            final TokenResponse.Builder builder = new TokenResponse.Builder(tokenRequest);
            builder.fromResponseJson(tokenJson);
            final TokenResponse response = builder.build();
            final AuthStateManager instance = AuthStateManager.Companion.getInstance(BibleApplication.getInstance());
            final AuthState state = instance.getCurrent();
            // A null exception marks this as a successful token update, and replace then stores
            // the updated state as the current one.
            state.update(response, null);
            instance.replace(state);

            manager.handleCallback(callback);
        } catch (JSONException ex) {
            manager.handleCallbackError(callback, -1, ex.getLocalizedMessage());
        }
    }
}
