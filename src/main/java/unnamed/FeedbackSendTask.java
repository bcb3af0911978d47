/*
 * Runs one blocking request for a billing, login, licence-terms or sermon owner, chosen by the
 * selector. Each constructor fills only the fields its case reads and leaves the rest null, so a
 * selector must be paired with the constructor that serves it. Results go back through the owner's
 * handleCallback, handleCallbackWithResult, handleCallbackError or postError helpers with the
 * stored callback.
 */
package unnamed;

import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.sermon.SermonsManager;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.login.LoginStatusNotifier;
import com.jalrafen.audiobible.login.NetworkHelper;
import com.jalrafen.audiobible.login.identity.EulaInfo;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.billing.Product;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background request built as new FeedbackSendTask(owner, ..., (byte) N) for several owners; the
 * selector picks the request. Runs as a Runnable (ManagerHelper.runInBackground) or a Worker
 * (runWorker). Each owner's constructor and cases are kept in their own section.
 */
public final class FeedbackSendTask implements Runnable, ManagerHelper.Worker
{
    /**
     * Only the selector is final; the other fields are public and set solely by the constructors.
     */
    public final byte selector;

    public BillingManager billingManager;
    public LoginManager loginManager;
    public SermonsManager sermonsManager;
    public Product product;
    public String purchaseId;
    public JSONObject clientInfo;
    public EulaInfo eulaInfo;
    public SermonsManager.Sermon sermon;
    public ManagerHelper.BaseCallback callback;

    /** BillingManager, selector 0: records the time of a purchase made in the app store. */
    public FeedbackSendTask(BillingManager billingManager, Product product, String purchaseId, byte selector)
    {
        this.billingManager = billingManager;
        this.product = product;
        this.purchaseId = purchaseId;
        this.selector = selector;
    }

    /** BillingManager, selector 10: has the app server validate the product's store receipt. */
    public FeedbackSendTask(LoginManager loginManager, Product product, ManagerHelper.CallbackWithResult callback, byte selector)
    {
        // Case 10 casts this callback to ManagerHelper.CallbackWithResult when the server
        // succeeds.
        this.loginManager = loginManager;
        this.product = product;
        this.callback = callback;
        this.selector = selector;
    }

    /**
     * LoginManager, selector 11: signs out the session described by the client info captured
     * before the local sign-out, then sends the signed-out event and reverts to the default
     * organization.
     */
    public FeedbackSendTask(LoginManager loginManager, JSONObject clientInfo, ManagerHelper.BaseCallback callback, byte selector)
    {
        // On success, case 11 casts the callback to ManagerHelper.Callback, so a BaseCallback of
        // another kind would fail there.
        this.loginManager = loginManager;
        this.clientInfo = clientInfo;
        this.callback = callback;
        this.selector = selector;
    }

    /** EulaInfo, selector 9: sends the user's answer to the licence terms ("SetEulaResponse"). */
    public FeedbackSendTask(LoginManager loginManager, EulaInfo eulaInfo, ManagerHelper.BaseCallback callback, byte selector)
    {
        // Case 9 also casts the callback to ManagerHelper.Callback on success.
        this.loginManager = loginManager;
        this.eulaInfo = eulaInfo;
        this.callback = callback;
        this.selector = selector;
    }

    /** SermonsManager (SermonsListFragment), selector 13: downloads a sermon and installs its playlist. */
    public FeedbackSendTask(SermonsManager sermonsManager, SermonsManager.Sermon sermon,
                            ManagerHelper.CallbackWithResult<SermonsManager.Sermon> callback, byte selector)
    {
        this.sermonsManager = sermonsManager;
        this.sermon = sermon;
        this.callback = callback;
        this.selector = selector;
    }

    @Override
    public void run()
    {
        switch (selector)
        {
            // ---- BillingManager ----
            case 0:
                // The time recorded is the device clock when this task runs, not a time taken from
                // the store.
                LoginManager.recordProductPurchase(System.currentTimeMillis(), purchaseId);
                break;

            case 10:
            {
                // The item id comes from developerPayload and the receipt from orderId. If
                // building the JSON fails, error code 123 is reported and no request is sent.
                JSONObject postData = new JSONObject();
                try
                {
                    postData.put("itemId", product.developerPayload);
                    postData.put("receipt", product.orderId);
                    postData.put("store", BillingManager.getInstance().getStoreName());
                }
                catch (JSONException e)
                {
                    loginManager.handleCallbackError(callback, 123, e.getLocalizedMessage());
                    return;
                }
                // On success the raw response.response is the callback's result; otherwise the
                // server's error code and message are forwarded unchanged.
                NetworkHelper.ServiceResponse response = NetworkHelper.sendPostRequestToServer("ValidateReceipt", postData);
                if (response.hasError())
                    loginManager.handleCallbackError(callback, response.errorCode, response.errorMessage);
                else
                    loginManager.handleCallbackWithResult((ManagerHelper.CallbackWithResult) callback, response.response);
                break;
            }

            // ---- LoginManager ----
            case 9:
            {
                // Sends the EULA id, the acceptance flag and the accepted terms under the names
                // EulaID, Accepted and Terms.
                NetworkHelper.ServiceResponse response = loginManager.sendRequest("SetEulaResponse",
                        "EulaID", eulaInfo.getEulaId(), "Accepted", eulaInfo.isAccepted(), "Terms", eulaInfo.getAcceptedTerms());
                if (response.hasError())
                    loginManager.handleCallbackError(callback, response.errorCode, response.errorMessage);
                else
                    loginManager.handleCallback((ManagerHelper.Callback) callback);
                break;
            }

            case 11:
            {
                JSONObject request = new JSONObject();
                try
                {
                    // A failure here is only logged, and the Logout request is still sent.
                    request.put("ClientInfo", clientInfo);
                }
                catch (JSONException e)
                {
                    loginManager.getLogger().error("Logout", e);
                }
                // The server's answer is checked only after the signed-out event (kind 4, with the
                // current user's email) and the revert to the default organization, so both happen
                // even when Logout fails.
                NetworkHelper.ServiceResponse response = NetworkHelper.sendPostRequestToServer("Logout", request);

                ((LoginStatusNotifier) loginManager.getNotifier()).notifyEvent(new LoginStatusEvent(loginManager.getUserInfo().email, (byte) 4));
                loginManager.revertToDefaultOrganization();

                if (response.hasError())
                    loginManager.handleCallbackError(callback, response.errorCode, response.errorMessage);
                else
                    loginManager.handleCallback((ManagerHelper.Callback) callback);
                break;
            }

            // ---- SermonsManager ----
            case 13:
                try
                {
                    // The downloaded sermon is the callback's result. Because the handler call is
                    // inside the try block, an exception from it is also caught.
                    sermonsManager.handleCallbackWithResult((ManagerHelper.CallbackWithResult) callback, sermonsManager.downloadSermon(sermon));
                }
                catch (Exception e)
                {
                    sermonsManager.getLogger().error("Downloading sermon " + sermon.uuid + " failed", e);
                    // Every failure, whatever its cause, is logged with the sermon's uuid and
                    // reported to the callback as error code 1001.
                    sermonsManager.postError(callback, 1001, e.getLocalizedMessage());
                }
                break;

            // Unknown selectors do nothing, and the callback is never called.
            default:
                break;
        }
    }
}
