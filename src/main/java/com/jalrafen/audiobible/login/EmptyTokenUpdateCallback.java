/*
 * On completion, updates the app's current AuthState with a null token response and no exception,
 * then stores it back through AuthStateManager.
 */
package com.jalrafen.audiobible.login;

import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.login.identity.AuthStateManager;
import com.jalrafen.audiobible.manager.ManagerHelper;

import net.openid.appauth.AuthState;
import net.openid.appauth.TokenResponse;

class EmptyTokenUpdateCallback implements ManagerHelper.CallbackUI {
    @Override
    public void onError(int errorCode, String errorMessage) {
        throw null;
    }

    @Override
    public void onComplete() {
        final AuthStateManager instance = AuthStateManager.Companion.getInstance(BibleApplication.getInstance());
        final AuthState state = instance.getCurrent();
        // The cast picks the TokenResponse overload of AuthState.update for the null argument.
        state.update((TokenResponse) null, null);
        instance.replace(state);
    }
}
