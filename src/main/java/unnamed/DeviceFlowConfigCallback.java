/*
 * The constructors fill separate groups of fields, and the selector in run picks which group is
 * used. For the device flow, this object is handed over as the configuration-retrieval callback.
 * onFetchConfigurationCompleted stores the configuration and schedules the same object in the
 * background, where run with selector -1 calls runDeviceFlow. runDeviceFlow posts each form
 * through postForm. It reports the device code once to resultCallback, then reports the end of
 * polling to pollingCallback.
 */
package unnamed;

import android.os.CancellationSignal;

import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.resources.ResourceManager;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.login.NetworkHelper;
import com.jalrafen.audiobible.login.identity.AuthStateManager;
import com.jalrafen.audiobible.login.identity.Configuration;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.billing.Product;
import com.jalrafen.resourcelib.ExternalResource;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;

import org.json.JSONObject;

/**
 * Background job or callback built for three owners; each owner's constructor and case are kept
 * in their own section.
 * <ul>
 * <li>TVRequiredLoginSignInActivity (no selector): receives the identity server's configuration,
 * then runs the OAuth device flow: asks for a device code, hands it to the result callback, and
 * polls the token endpoint until the user signs in, the code expires or the flow is cancelled.</li>
 * <li>MessagingManager (selector 1): tells the app server the device's new push token.</li>
 * <li>ResourceManager (selector 3): resolves a resource link through the provider to the URL to
 * play or fetch.</li>
 * </ul>
 */
public final class DeviceFlowConfigCallback implements Runnable, ManagerHelper.Worker,
        AuthorizationServiceConfiguration.RetrieveConfigurationCallback
{
    /**
     * This grant type is sent in each token poll and is also set on the TokenRequest that is used
     * to parse the final response.
     */
    private static final String DEVICE_CODE_GRANT = "urn:ietf:params:oauth:grant-type:device_code";

    /**
     * The device-flow constructor sets -1; callers pass 1 or 3. With any other value, run does
     * nothing.
     */
    public final byte selector;
    /**
     * Null for the ResourceManager constructor, which is fine because selector 3 reports through
     * resourceManager instead.
     */
    public final LoginManager loginManager;

    // --- TVRequiredLoginSignInActivity: device flow ---
    public ManagerHelper.CallbackWithResult resultCallback;
    /**
     * Checked before and after each sleep. Cancelling ends polling quietly, with no callback.
     */
    public CancellationSignal cancellationSignal;
    /**
     * Supplies the client id and the connection builder for every HTTP request of the flow.
     */
    public Configuration configuration;
    /**
     * Gets the single final outcome of polling: success only after login and the stored auth
     * state, otherwise an error. The code -2 means the device code expired.
     */
    public ManagerHelper.Callback pollingCallback;
    /**
     * Null until onFetchConfigurationCompleted sets it. runDeviceFlow dereferences it at once, so
     * running selector -1 before that throws NullPointerException.
     */
    public AuthorizationServiceConfiguration serviceConfiguration;

    /**
     * The flow does not start here; it starts only when onFetchConfigurationCompleted receives a
     * configuration.
     */
    public DeviceFlowConfigCallback(LoginManager loginManager, ManagerHelper.CallbackWithResult resultCallback,
            CancellationSignal cancellationSignal, Configuration configuration, ManagerHelper.Callback pollingCallback)
    {
        this.selector = -1;
        this.loginManager = loginManager;
        this.resultCallback = resultCallback;
        this.cancellationSignal = cancellationSignal;
        this.configuration = configuration;
        this.pollingCallback = pollingCallback;
    }

    // --- MessagingManager: selector 1 ---
    public String token;
    public String endPointArn;
    public String prevEndpoint;
    public ManagerHelper.Callback callback;

    /**
     * The token and both endpoint values are sent as given.
     */
    public DeviceFlowConfigCallback(LoginManager loginManager, String token, String endPointArn, String prevEndpoint,
            ManagerHelper.Callback callback, byte selector)
    {
        this.selector = selector;
        this.loginManager = loginManager;
        this.token = token;
        this.endPointArn = endPointArn;
        this.prevEndpoint = prevEndpoint;
        this.callback = callback;
    }

    // --- ResourceManager: selector 3 ---
    public ResourceManager resourceManager;
    public Product product;
    public ExternalResource resource;
    public String appContentId;
    public ManagerHelper.CallbackWithResult linkCallback;

    /**
     * Leaves loginManager null; all reporting for selector 3 goes through resourceManager.
     */
    public DeviceFlowConfigCallback(ResourceManager resourceManager, Product product, ExternalResource resource,
            String appContentId, ManagerHelper.CallbackWithResult linkCallback, byte selector)
    {
        this.selector = selector;
        this.loginManager = null;
        this.resourceManager = resourceManager;
        this.product = product;
        this.resource = resource;
        this.appContentId = appContentId;
        this.linkCallback = linkCallback;
    }

    @Override
    public void onFetchConfigurationCompleted(AuthorizationServiceConfiguration serviceConfiguration, AuthorizationException ex)
    {
        // Without a configuration, the flow never starts. The error uses the exception's code and
        // message, or -1 and a fixed text when there is no exception.
        if (serviceConfiguration == null)
        {
            loginManager.handleCallbackError(resultCallback, ex != null ? ex.code : -1,
                    ex != null ? ex.getMessage() : "No identity server configuration");
            return;
        }
        // Stored before scheduling, so that the background run can read it.
        this.serviceConfiguration = serviceConfiguration;
        // The flow waits on the network, so it leaves the main thread.
        ManagerHelper.runInBackground(this, false);
    }

    @Override
    public void run()
    {
        switch (selector)
        {
            // --- TVRequiredLoginSignInActivity ---
            case -1:
                runDeviceFlow();
                break;
            // --- MessagingManager ---
            case 1:
            {
                // Android's JSONObject.put drops a key whose value is null, so a null prevEndpoint
                // is left out of the body. A failure while building the body is reported as code
                // 123, and no request is sent.
                JSONObject postData = new JSONObject();
                try
                {
                    postData.put("ClientInfo", loginManager.getClientInfo());
                    postData.put("token", token);
                    postData.put("endpointArn", endPointArn);
                    postData.put("previousEndpointArn", prevEndpoint);
                }
                catch (Exception e)
                {
                    loginManager.handleCallbackError(callback, 123, e.getLocalizedMessage());
                    return;
                }
                NetworkHelper.ServiceResponse response = NetworkHelper.sendPostRequestToServer("UpdatePushEndpoint", postData);
                // Success carries no result; the callback is simply completed.
                if (response.isError())
                {
                    loginManager.handleCallbackError(callback, response.errorCode, response.errorMessage);
                }
                else
                {
                    loginManager.handleCallback(callback);
                }
                break;
            }
            // --- ResourceManager ---
            case 3:
            {
                // A null or empty URL counts as a missing link and is reported as -2.
                String url = resourceManager.getProvider().getResourceUrl(product, resource, appContentId);
                if (url == null || url.isEmpty())
                {
                    resourceManager.handleCallbackError(linkCallback, -2, "Missing resource link.");
                }
                else
                {
                    resourceManager.handleCallbackWithResult(linkCallback, url);
                }
                break;
            }
        }
    }

    /**
     * Posts a form-encoded body and returns the response as JSON. The HTTP status goes out through
     * status[0] because the return value is the JSON. Statuses of 400 and above are read from the
     * error stream, so OAuth error bodies such as authorization_pending can still be parsed. A
     * missing or empty body becomes an empty object, so callers' optString calls return "". A body
     * that is not JSON throws. The connection is disconnected in every case.
     */
    private JSONObject postForm(String uri, String body, int[] status) throws Exception
    {
        HttpURLConnection connection = LoginManager.openJsonConnection(uri, "POST", configuration.getConnectionBuilder());
        try
        {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream())
            {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            status[0] = connection.getResponseCode();
            String text;
            // getErrorStream can return null, so a null stream is read as empty text.
            try (InputStream in = status[0] < 400 ? connection.getInputStream() : connection.getErrorStream())
            {
                text = in != null ? FileUtils.readText(in) : "";
            }
            return new JSONObject(text.isEmpty() ? "{}" : text);
        }
        finally
        {
            connection.disconnect();
        }
    }

    private void runDeviceFlow()
    {
        JSONObject codeJson;
        int[] status = new int[1];
        try
        {
            // A missing discovery document or key gives "" and ends the flow with an error.
            String endpoint = serviceConfiguration.discoveryDoc != null
                    ? serviceConfiguration.discoveryDoc.docJson.optString("device_authorization_endpoint") : "";
            if (endpoint.isEmpty())
            {
                loginManager.handleCallbackError(resultCallback, -1, "No device authorization endpoint");
                return;
            }
            codeJson = postForm(endpoint, LoginManager.buildRequestBody(), status);
            // Any status other than 200 fails. The message is error_description, falling back to
            // error, and then to "".
            if (status[0] != 200)
            {
                loginManager.handleCallbackError(resultCallback, status[0], codeJson.optString("error_description", codeJson.optString("error")));
                return;
            }
        }
        catch (Exception e)
        {
            loginManager.handleCallbackError(resultCallback, -1, e.getLocalizedMessage());
            return;
        }

        // expires_in defaults to 600 seconds and interval to 5 seconds when the server leaves them
        // out.
        String deviceCode = codeJson.optString("device_code");
        int expiresIn = codeJson.optInt("expires_in", 600);
        // The code data is delivered before polling starts, so the screen can show the user code
        // while this thread keeps polling.
        loginManager.handleCallbackWithResult(resultCallback, new LoginManager.DeviceFlowInitializationData(expiresIn,
                codeJson.optString("verification_uri"), deviceCode, codeJson.optString("user_code"),
                codeJson.optString("verification_uri_complete")));

        // For example, interval 5 gives 5000 ms. Each slow_down adds 5000 ms, so one slow_down
        // makes it 10000 ms.
        long intervalMs = codeJson.optInt("interval", 5) * 1000L;
        // For example, expires_in 600 puts the deadline 600000 ms from now. The deadline is
        // checked before the sleep, so one last poll can fall up to one interval past it: a check
        // at 598 s passes, the sleep runs, and the poll is sent at 603 s.
        long expiresAt = System.currentTimeMillis() + expiresIn * 1000L;
        String tokenEndpoint = serviceConfiguration.tokenEndpoint.toString();

        // Cancellation ends the loop with no callback to either callback.
        while (!cancellationSignal.isCanceled())
        {
            if (System.currentTimeMillis() > expiresAt)
            {
                // -2 makes the sign-in screen start a new flow
                loginManager.handleCallbackError(pollingCallback, -2, "expired_token");
                return;
            }
            try
            {
                Thread.sleep(intervalMs);
            }
            catch (InterruptedException e)
            {
                // Restores the interrupt flag and ends polling without a callback.
                Thread.currentThread().interrupt();
                return;
            }
            // Checked again after sleeping, so a flow cancelled during the wait sends no further
            // token request.
            if (cancellationSignal.isCanceled())
            {
                return;
            }

            final JSONObject tokenJson;
            try
            {
                tokenJson = postForm(tokenEndpoint, LoginManager.buildRequestBody(
                        new AbstractMap.SimpleEntry<>("grant_type", DEVICE_CODE_GRANT),
                        new AbstractMap.SimpleEntry<>("device_code", deviceCode)), status);
            }
            catch (Exception e)
            {
                loginManager.handleCallbackError(pollingCallback, -1, e.getLocalizedMessage());
                return;
            }

            // Polling stops at the first 200, whatever the login outcome. The user info comes from
            // userinfo_endpoint, or "" when there is no discovery document.
            if (status[0] == 200)
            {
                // Built only so that the AppAuth TokenResponse can be created from the raw token
                // JSON.
                final TokenRequest tokenRequest = new TokenRequest.Builder(serviceConfiguration, configuration.clientId)
                        .setGrantType(DEVICE_CODE_GRANT)
                        .build();
                loginManager.loginWithToken(TokenRequestTask.readUserInfo(serviceConfiguration.discoveryDoc != null
                        ? serviceConfiguration.discoveryDoc.docJson.optString("userinfo_endpoint") : "", tokenJson.optString("access_token"),
                        configuration.getConnectionBuilder(), tokenJson), tokenJson.optString("access_token"), new ManagerHelper.CallbackUI()
                {
                    @Override
                    public void onError(int errorCode, String errorMessage)
                    {
                        loginManager.handleCallbackError(pollingCallback, errorCode, errorMessage);
                    }

                    @Override
                    public void onComplete()
                    {
                        try
                        {
                            // The stored auth state is updated with the new tokens before success
                            // is reported. A failure here is reported as -1.
                            TokenResponse response = new TokenResponse.Builder(tokenRequest).fromResponseJson(tokenJson).build();
                            AuthStateManager stateManager = AuthStateManager.Companion.getInstance(BibleApplication.getInstance());
                            AuthState state = stateManager.getCurrent();
                            state.update(response, null);
                            stateManager.replace(state);
                            loginManager.handleCallback(pollingCallback);
                        }
                        catch (Exception e)
                        {
                            loginManager.handleCallbackError(pollingCallback, -1, e.getLocalizedMessage());
                        }
                    }
                });
                return;
            }

            // For a non-200 status, the OAuth error code decides the next step.
            // authorization_pending keeps polling at the same interval. A missing error ("") or
            // any unknown code ends the flow with the HTTP status.
            String error = tokenJson.optString("error");
            if ("slow_down".equals(error))
            {
                intervalMs += 5000;
            }
            else if ("expired_token".equals(error))
            {
                loginManager.handleCallbackError(pollingCallback, -2, error);
                return;
            }
            else if (!"authorization_pending".equals(error))
            {
                loginManager.handleCallbackError(pollingCallback, status[0], tokenJson.optString("error_description", error));
                return;
            }
        }
    }
}
