/*
 * Signs in with the password grant in up to three HTTP exchanges on the calling thread. It fetches
 * the discovery document, POSTs the credentials to its token endpoint, then reads user info with
 * the returned access token. The user info, or the token reply when that read fails, goes with the
 * access token to LoginManager.loginWithToken. Its completion callback decides the result.
 * Configuration errors, non-200 answers and exceptions are all turned into handleCallbackError
 * calls.
 */
package unnamed;

import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.login.LoginManagerHelper;
import com.jalrafen.audiobible.login.identity.Configuration;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.util.FileUtils;

import android.net.Uri;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;

import net.openid.appauth.connectivity.ConnectionBuilder;
import org.json.JSONObject;

/**
 * Email/password sign-in against the identity server: reads the token endpoint from the
 * configuration's discovery document, asks it for a token with the password grant (client
 * details from LoginManager.buildRequestBody, plus "offline_access" true or false), signs the user
 * in with the reply and reports TRUE to callback.
 */
public final class TokenRequestTask implements ManagerHelper.Worker, Runnable
{
    public final LoginManager manager;
    public final String userName;
    public final String password;
    public final boolean grantOfflineAccess;
    public final ManagerHelper.CallbackWithResult callback;

    public TokenRequestTask(LoginManager manager, String userName, String password, boolean grantOfflineAccess, ManagerHelper.CallbackWithResult callback)
    {
        this.manager = manager;
        this.userName = userName;
        this.password = password;
        this.grantOfflineAccess = grantOfflineAccess;
        this.callback = callback;
    }

    @Override
    public void run()
    {
        Configuration configuration = Configuration.Companion.getInstance(BibleApplication.getInstance());
        // A configuration that failed to load is reported with code -1, and no request is made.
        if (configuration.configurationError != null)
        {
            manager.handleCallbackError(callback, -1, configuration.configurationError);
            return;
        }

        try
        {
            // The token endpoint is not kept locally; it is read from the discovery document on
            // each run. A missing "token_endpoint" makes getString throw, which lands in the outer
            // catch.
            HttpURLConnection discovery = LoginManager.openJsonConnection(configuration.discoveryUri.toString(), "GET", configuration.getConnectionBuilder());
            JSONObject discoveryDoc;
            try (InputStream stream = discovery.getInputStream())
            {
                discoveryDoc = new JSONObject(FileUtils.readText(stream));
            }
            finally
            {
                // disconnect runs in finally, so the connection is released even when reading or
                // parsing throws.
                discovery.disconnect();
            }
            String tokenEndpoint = discoveryDoc.getString("token_endpoint");

            // offline_access is sent as the text "true" or "false" from Boolean.toString.
            String body = LoginManager.buildRequestBody(
                    new AbstractMap.SimpleEntry<>("grant_type", "password"),
                    new AbstractMap.SimpleEntry<>("username", userName),
                    new AbstractMap.SimpleEntry<>("password", password),
                    new AbstractMap.SimpleEntry<>("offline_access", Boolean.toString(grantOfflineAccess)));

            HttpURLConnection connection = LoginManager.openJsonConnection(tokenEndpoint, "POST", configuration.getConnectionBuilder());
            // setDoOutput must be set before getOutputStream, or the request body cannot be
            // written.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            int responseCode;
            String responseText;
            try
            {
                try (OutputStream out = connection.getOutputStream())
                {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }

                responseCode = connection.getResponseCode();
                // getInputStream throws for status 400 and above, so those answers are read from
                // the error stream instead. getErrorStream may return null, which is treated as
                // empty text.
                try (InputStream stream = responseCode < 400 ? connection.getInputStream() : connection.getErrorStream())
                {
                    responseText = stream == null ? "" : FileUtils.readText(stream);
                }
            }
            finally
            {
                connection.disconnect();
            }

            // Only 200 counts as success; any other status, including other 2xx codes, goes down
            // the error path.
            if (responseCode != HttpURLConnection.HTTP_OK)
            {
                // The answer's ErrorCode and Error (as in the other login answers), else the HTTP status and OAuth error.
                int errorCode = responseCode;
                String message = responseText;
                // A body that is not JSON makes the constructor throw, and the raw status and text
                // are reported. For example, status 400 with {"error":"invalid_grant"} and no
                // ErrorCode gives errorCode 400 and a message built from "invalid_grant".
                try
                {
                    JSONObject error = new JSONObject(responseText);
                    errorCode = error.optInt("ErrorCode", responseCode);
                    message = LoginManagerHelper.getErrorMessage(errorCode, error.optString("Error", error.optString("error_description", error.optString("error", responseText))));
                }
                catch (Exception ignore)
                {
                }
                manager.handleCallbackError(callback, errorCode, message);
                return;
            }

            // The token reply also serves as the fallback profile passed to readUserInfo.
            JSONObject tokenJson = new JSONObject(responseText);
            String accessToken = tokenJson.optString("access_token");
            // The user's names and email come from the identity server's user info, as the token carries none.
            manager.loginWithToken(readUserInfo(discoveryDoc.optString("userinfo_endpoint"), accessToken, configuration.getConnectionBuilder(), tokenJson),
                    accessToken, new ManagerHelper.Callback()
            {
                @Override
                public void onError(int error, String description)
                {
                    manager.handleCallbackError(callback, error, description);
                }

                @Override
                public void onComplete()
                {
                    // onComplete alone does not mean success: the manager's login state is
                    // checked, and code 2 reports a sign-in that finished without logging the user
                    // in.
                    if (manager.isLoggedIn())
                        manager.handleCallbackWithResult(callback, Boolean.TRUE);
                    else
                        manager.handleCallbackError(callback, 2, "Sign-in failed");
                }
            });
        }
        catch (Exception e)
        {
            // Exceptions from the requests, JSON parsing or the login call are logged, then
            // reported with code -1 and their localized message.
            manager.getLogger().error("requestLoginToken", e);
            manager.handleCallbackError(callback, -1, e.getLocalizedMessage());
        }
    }

    /**
     * The identity server's user info for the access token (sub, lt, names, email), or the fallback when
     * there is no endpoint or the server does not answer with it.
     */
    public static JSONObject readUserInfo(String endpoint, String accessToken, ConnectionBuilder connectionBuilder, JSONObject fallback)
    {
        // When the discovery document has no userinfo_endpoint, optString returns an empty string,
        // so the fallback is returned without any request.
        if (endpoint == null || endpoint.isEmpty())
            return fallback;
        try
        {
            HttpURLConnection connection = LoginManager.openJsonConnection(endpoint, "GET", connectionBuilder);
            // The access token authorizes the user info request as a bearer token.
            connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            try (InputStream stream = connection.getInputStream())
            {
                return new JSONObject(FileUtils.readText(stream));
            }
            finally
            {
                connection.disconnect();
            }
        }
        catch (Exception e)
        {
            // No failure leaves this method. A status that makes getInputStream throw, or a body
            // that does not parse, yields the fallback, so sign-in can go on with the token reply.
            return fallback;
        }
    }
}
