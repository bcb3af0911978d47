package com.jalrafen.audiobible.login;

import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.util.EventSync;

import java.util.List;

/**
 * Base of LoginManager: the login listener type and the login status notifier.
 */
public abstract class LoginManagerHelper extends ManagerHelper<LoginManagerHelper.LoginEventSync, LoginStatusNotifier>
{
    // ============================================================================================
    // Events
    // ============================================================================================

    /**
     * Login listener. Every callback is a no-op, so listeners override only what they need.
     */
    public abstract static class LoginEventSync extends EventSync
    {
        public void onLogin() {}
        public void onLogout() {}
        public void onLoggedIn() {}
        public void onLoggedOut() {}
        public void onLoginCompleted() {}
        public void onLoginChanged() {}
        public void onLoginStateChanged() {}
        public void onLoginSync() {}
        public void onSyncFinished() {}
        public void onUserLogin() {}
        public void onUserLogout() {}
        public void onUserChanged() {}
        public void onStatusChanged() {}
        public void onRegisteredItemsLoaded(List items) {}
    }

    @Override
    public LoginStatusNotifier createNotifier()
    {
        return new LoginStatusNotifier();
    }

    // ============================================================================================
    // Errors
    // ============================================================================================

    /**
     * Message for a server error: the server's text, or the code when the server sent none.
     */
    public static String getErrorMessage(int code, String message)
    {
        if (message == null || message.isEmpty())
            return "Error " + code;
        return message;
    }

    /**
     * Message handed to a callback's onError.
     */
    public static String buildErrorMessage(int error, String description)
    {
        return getErrorMessage(error, description);
    }
}
