package com.jalrafen.audiobible.login;

import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.network.PAAManager;
import com.jalrafen.audiobible.util.EventSync;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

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

    // ============================================================================================
    // User
    // ============================================================================================

    /**
     * The signed-in user (empty fields when signed out), read from secure storage on first use.
     */
    public UserSession user;

    public final synchronized UserSession getUserInfo()
    {
        if (user == null)
            user = UserSession.load();
        return user;
    }

    public final UserSession getUser() { return getUserInfo(); }
    public final UserSession getCurrentUser() { return getUserInfo(); }
    public final UserSession getAccount() { return getUserInfo(); }
    public final UserSession getUserSession() { return getUserInfo(); }
    public final UserSession getAccountInfo() { return getUserInfo(); }

    /**
     * Signed in when a login token and a client id are stored.
     */
    public final boolean isLoggedIn()
    {
        UserSession session = getUserInfo();
        return session.loginToken != null && !session.loginToken.isEmpty()
                && session.clientId != null && !session.clientId.isEmpty();
    }

    public final boolean isSignedIn() { return isLoggedIn(); }

    /**
     * Throws UserNotLoggedInException when no user is signed in.
     */
    public final void checkUserLoggedIn()
    {
        if (!isLoggedIn())
            throw new UserNotLoggedInException("User not logged in", null);
    }

    public final void ensureLoggedIn() { checkUserLoggedIn(); }

    /**
     * Who is asking, sent with the requests to the login server: the user's client id and login
     * token (empty when signed out), the device id, the app's package and version, the platform and
     * the app language.
     */
    public final JSONObject getClientInfo()
    {
        UserSession session = getUserInfo();
        JSONObject clientInfo = new JSONObject();
        try
        {
            clientInfo.put("ClientID", session.clientId == null ? "" : session.clientId);
            clientInfo.put("LoginToken", session.loginToken == null ? "" : session.loginToken);
            clientInfo.put("DeviceID", PAAManager.getDeviceId());
            clientInfo.put("AppID", BibleApplication.getAppContext().getPackageName());
            clientInfo.put("AppVersion", BibleApplication.getVersionName());
            clientInfo.put("Platform", "android");
            clientInfo.put("Language", UserSettings.getPreferredLocale().toLanguageTag());
        }
        catch (JSONException e)
        {
            getLogger().error("getClientInfo", e);
        }
        return clientInfo;
    }

    /**
     * Login details handed to resource providers (same as getClientInfo).
     */
    public final JSONObject getLoginInfo() { return getClientInfo(); }

    /**
     * POSTs {"ClientInfo": getClientInfo(), key1: value1, ...} to the login server's path.
     */
    public final NetworkHelper.ServiceResponse sendRequest(String path, Object... keysAndValues)
    {
        JSONObject request = new JSONObject();
        try
        {
            request.put("ClientInfo", getClientInfo());
            for (int i = 0; i + 1 < keysAndValues.length; i += 2)
                request.put((String) keysAndValues[i], keysAndValues[i + 1] == null ? JSONObject.NULL : keysAndValues[i + 1]);
        }
        catch (JSONException e)
        {
            getLogger().error("sendRequest " + path, e);
        }
        return NetworkHelper.sendPostRequestToServer(path, request);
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
