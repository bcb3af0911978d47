/*
 * Each run sends one named request with two named parameters through the LoginManager, then
 * reports the outcome to the callback through that same manager. On failure the callback gets the
 * server's error code and message; on success it gets a result shaped for the selector. The fields
 * are set once by one of two constructors, and run is the only method that reads them.
 */
package unnamed;

import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.login.NetworkHelper;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.billing.Product;

/**
 * Account changes of LoginManager, the outcome going to callback:
 * selector 2 password change ("ChangePassword", result the server's answer as String);
 * selector 3 register a product purchase or code with the server ("RegisterPurchase", result List of
 * RegisteredItem);
 * selector 4 save a user item of a content type ("UpdateUserItem", result the saved UserContentItem);
 * selector 5 exchange a menu action's URL ("ExchangeUrl", result the URL to open as String).
 */
public final class ChangePasswordTask implements ManagerHelper.Worker, Runnable
{
    /**
     * Sends every request, and delivers every error and result to the callback.
     */
    public final LoginManager manager;
    /**
     * For selector 2 this is the current password, for 4 the content type, for 5 the exchange
     * type, and for 3 the purchase code.
     */
    public final String first;
    /**
     * Holds the new password (selector 2), the content data (4) or the value to exchange (5); it
     * is null for selector 3.
     */
    public final String second;
    public final Product product;
    public final ManagerHelper.BaseCallback callback;
    public final byte selector;

    /**
     * Used for selectors 2, 4 and 5. The helper must be a LoginManager, or the cast throws
     * ClassCastException.
     */
    public ChangePasswordTask(ManagerHelper helper, String first, String second, ManagerHelper.BaseCallback callback, byte selector)
    {
        this.manager = (LoginManager) helper;
        this.first = first;
        this.second = second;
        this.product = null;
        this.callback = callback;
        this.selector = selector;
    }

    /**
     * Used for selector 3. A null product sends a null SKU with the code.
     */
    public ChangePasswordTask(LoginManager manager, String code, Product product, ManagerHelper.BaseCallback callback, byte selector)
    {
        this.manager = manager;
        this.first = code;
        this.second = null;
        this.product = product;
        this.callback = callback;
        this.selector = selector;
    }

    @Override
    public void run()
    {
        NetworkHelper.ServiceResponse response;
        switch (selector)
        {
            // The success result is the whole response JSON as text, not a single field of it.
            case 2:
                response = manager.sendRequest("ChangePassword", "CurrentPassword", first, "NewPassword", second);
                // On success the callback is cast to CallbackWithResult, so a plain BaseCallback
                // would throw here.
                if (response.hasError())
                    manager.handleCallbackError(callback, response.errorCode, response.errorMessage);
                else
                    manager.handleCallbackWithResult((ManagerHelper.CallbackWithResult) callback, response.response.toString());
                break;

            case 3:
                // Only the product's sku is sent; the other Product fields are not used.
                response = manager.sendRequest("RegisterPurchase", "Code", first, "SKU", product != null ? product.sku : null);
                if (response.hasError())
                    manager.handleCallbackError(callback, response.errorCode, response.errorMessage);
                else
                    manager.handleCallbackWithResult((ManagerHelper.CallbackWithResult) callback,
                            ServerRequestTask.parseRegisteredItems(response.response.optJSONArray("registeredItems")));
                break;

            case 4:
                // The saved item is rebuilt from the "userItem" object of the response.
                response = manager.sendRequest("UpdateUserItem", "ContentType", first, "ContentData", second);
                if (response.hasError())
                    manager.handleCallbackError(callback, response.errorCode, response.errorMessage);
                else
                    manager.handleCallbackWithResult((ManagerHelper.CallbackWithResult) callback,
                            com.jalrafen.audiobible.login.UserContentItem.fromJson(response.response.optJSONObject("userItem")));
                break;

            case 5:
                // A response without "url" gives the empty string, because optString defaults to
                // "".
                response = manager.sendRequest("ExchangeUrl", "Type", first, "Value", second);
                if (response.hasError())
                    manager.handleCallbackError(callback, response.errorCode, response.errorMessage);
                else
                    manager.handleCallbackWithResult((ManagerHelper.CallbackWithResult) callback, response.response.optString("url"));
                break;

            // Any other selector sends nothing, and the callback is never called.
            default:
                break;
        }
    }
}
