package unnamed;

import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.login.NetworkHelper;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.billing.Product;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background worker built as new FeedbackSendTask(owner, ..., (byte) N); the selector chooses the
 * owner's job. Each owner's constructor and cases are kept in their own section.
 */
public final class FeedbackSendTask implements ManagerHelper.Worker, Runnable
{
    public final byte selector;

    // --- BillingManager: selectors 0 and 10 ---
    public final BillingManager billingManager;
    public final LoginManager loginManager;
    public final Product product;
    public final String purchaseId;
    public final ManagerHelper.CallbackWithResult callback;

    /** Selector 0: records the time of a purchase made in the app store. */
    public FeedbackSendTask(BillingManager billingManager, Product product, String purchaseId, byte selector)
    {
        this.selector = selector;
        this.billingManager = billingManager;
        this.product = product;
        this.purchaseId = purchaseId;
        this.loginManager = null;
        this.callback = null;
    }

    /** Selector 10: has the app server validate the product's store receipt. */
    public FeedbackSendTask(LoginManager loginManager, Product product, ManagerHelper.CallbackWithResult callback, byte selector)
    {
        this.selector = selector;
        this.loginManager = loginManager;
        this.product = product;
        this.callback = callback;
        this.billingManager = null;
        this.purchaseId = null;
    }

    @Override
    public void run()
    {
        switch (selector)
        {
            // --- BillingManager ---
            case 0:
                LoginManager.recordProductPurchase(System.currentTimeMillis(), purchaseId);
                break;
            case 10:
            {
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
                NetworkHelper.ServiceResponse response = NetworkHelper.sendPostRequestToServer("ValidateReceipt", postData);
                if (response.isError())
                {
                    loginManager.handleCallbackError(callback, response.code, response.message);
                }
                else
                {
                    loginManager.handleCallbackWithResult(callback, response.content);
                }
                break;
            }
        }
    }
}
