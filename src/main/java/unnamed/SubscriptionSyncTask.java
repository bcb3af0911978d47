/*
 * For selector 1, sends one GET to the login server on a worker and passes the outcome through
 * LoginManager's callback helpers. A failed response gives its error code and message; otherwise
 * the response's array goes to the callback. Any other selector does nothing.
 */
package unnamed;

import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.login.NetworkHelper;
import com.jalrafen.audiobible.manager.ManagerHelper;

/**
 * Worker of BillingManager.checkSubscriptions (selector 1): asks the app server for the
 * subscriptions on offer and hands their JSON array ("Subscriptions" of the response) to the
 * callback.
 */
public final class SubscriptionSyncTask implements ManagerHelper.Worker
{
    public final LoginManager loginManager;
    public final ManagerHelper.CallbackWithResult callback;
    public final byte selector;

    public SubscriptionSyncTask(LoginManager loginManager, ManagerHelper.CallbackWithResult callback, byte selector)
    {
        this.loginManager = loginManager;
        this.callback = callback;
        this.selector = selector;
    }

    @Override
    public void run()
    {
        switch (selector)
        {
            case 1:
            {
                NetworkHelper.ServiceResponse response = NetworkHelper.sendGetRequestToLoginServer("GetAvailableSubscriptions");
                // An error response stops here, and the response body is not read.
                if (response.isError())
                {
                    loginManager.handleCallbackError(callback, response.errorCode, response.errorMessage);
                }
                else
                {
                    // optJSONArray gives null when "Subscriptions" is missing or is not an array,
                    // so the callback can receive null instead of an error.
                    loginManager.handleCallbackWithResult(callback, response.response.optJSONArray("Subscriptions"));
                }
                break;
            }
        }
    }
}
