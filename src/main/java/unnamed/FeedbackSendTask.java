package unnamed;

import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.login.LoginStatusNotifier;
import com.jalrafen.audiobible.login.NetworkHelper;
import com.jalrafen.audiobible.login.identity.EulaInfo;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.billing.Product;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests sent for several owners; the byte selects the request.
 *
 * LoginManager: selector 9 the user's EULA answer ("SetEulaResponse", Callback);
 * selector 10 validation of a store receipt ("ValidateReceipt", result the server's JSON);
 * selector 11 sign-out of the session described by the client info captured before the local
 * sign-out ("Logout"; then the signed-out event and the default organization, then Callback).
 */
public final class FeedbackSendTask implements ManagerHelper.Worker, Runnable
{
    public final LoginManager loginManager;
    public final Object value;
    public final ManagerHelper.BaseCallback callback;
    public final byte selector;

    // ---- LoginManager (selectors 9, 10, 11) ----

    public FeedbackSendTask(LoginManager loginManager, JSONObject clientInfo, ManagerHelper.BaseCallback callback, byte selector)
    {
        this.loginManager = loginManager;
        this.value = clientInfo;
        this.callback = callback;
        this.selector = selector;
    }

    public FeedbackSendTask(LoginManager loginManager, EulaInfo eulaInfo, ManagerHelper.BaseCallback callback, byte selector)
    {
        this.loginManager = loginManager;
        this.value = eulaInfo;
        this.callback = callback;
        this.selector = selector;
    }

    public FeedbackSendTask(LoginManager loginManager, Product product, ManagerHelper.BaseCallback callback, byte selector)
    {
        this.loginManager = loginManager;
        this.value = product;
        this.callback = callback;
        this.selector = selector;
    }

    @Override
    public void run()
    {
        switch (selector)
        {
            case 9:
            {
                EulaInfo eulaInfo = (EulaInfo) value;
                NetworkHelper.ServiceResponse response = loginManager.sendRequest("SetEulaResponse",
                        "EulaID", eulaInfo.getEulaId(), "Accepted", eulaInfo.isAccepted(), "Terms", eulaInfo.getAcceptedTerms());
                if (response.hasError())
                    loginManager.handleCallbackError(callback, response.errorCode, response.errorMessage);
                else
                    loginManager.handleCallback((ManagerHelper.Callback) callback);
                break;
            }

            case 10:
            {
                Product product = (Product) value;
                NetworkHelper.ServiceResponse response = loginManager.sendRequest("ValidateReceipt",
                        "SKU", product.sku, "OrderID", product.orderId, "PurchaseToken", product.purchaseToken);
                if (response.hasError())
                    loginManager.handleCallbackError(callback, response.errorCode, response.errorMessage);
                else
                    loginManager.handleCallbackWithResult((ManagerHelper.CallbackWithResult) callback, response.response);
                break;
            }

            case 11:
            {
                JSONObject request = new JSONObject();
                try
                {
                    request.put("ClientInfo", value);
                }
                catch (JSONException e)
                {
                    loginManager.getLogger().error("Logout", e);
                }
                NetworkHelper.ServiceResponse response = NetworkHelper.sendPostRequestToServer("Logout", request);

                ((LoginStatusNotifier) loginManager.getNotifier()).notifyEvent(new LoginStatusEvent(loginManager.getUserInfo().email, (byte) 4));
                loginManager.revertToDefaultOrganization();

                if (response.hasError())
                    loginManager.handleCallbackError(callback, response.errorCode, response.errorMessage);
                else
                    loginManager.handleCallback((ManagerHelper.Callback) callback);
                break;
            }

            default:
                break;
        }
    }
}
