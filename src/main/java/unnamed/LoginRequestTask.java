/*
 * Runs one account request of LoginManager with a single string parameter, value, whose request
 * key depends on the selector: Email, PinCode, ServiceID or Action. Each handled case sends one
 * request. It then gives the callback either the server's error or a result built from the reply,
 * both through the manager's handle methods. parseAppContentItems is static, so other code can
 * turn an item array into content items without a task.
 */
package unnamed;

import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.login.NetworkHelper;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.fscommon.AppContent.AppContentItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Account requests of LoginManager, the result going to callback:
 * selector 0 password reset mail for an email ("ForgotPassword", result the server's message);
 * selector 1 join the organization of a PIN code ("UpdateOrganization", applied, result Boolean);
 * selector 2 the app content of a service id ("GetServiceContent", result List of AppContentItem);
 * selector 5 whether the user may run a login-required menu action ("CheckAction", result the
 * RegisteredItem that allows it, or an error).
 */
public final class LoginRequestTask implements ManagerHelper.Worker, Runnable
{
    public final LoginManager manager;
    /**
     * Sent as the request's only parameter, under the key that the selector chooses.
     */
    public final String value;
    public final ManagerHelper.CallbackWithResult callback;
    public final byte selector;

    public LoginRequestTask(LoginManager manager, String value, ManagerHelper.CallbackWithResult callback, byte selector)
    {
        this.manager = manager;
        this.value = value;
        this.callback = callback;
        this.selector = selector;
    }

    @Override
    public void run()
    {
        switch (selector)
        {
            case 0:
            {
                // On success the callback gets the reply's message text; optString gives an empty
                // string if it is missing.
                NetworkHelper.ServiceResponse response = manager.sendRequest("ForgotPassword", "Email", value);
                if (response.hasError())
                    manager.handleCallbackError(callback, response.errorCode, response.errorMessage);
                else
                    manager.handleCallbackWithResult(callback, response.response.optString("message"));
                break;
            }

            case 1:
            {
                NetworkHelper.ServiceResponse response = manager.sendRequest("UpdateOrganization", "PinCode", value);
                if (response.hasError())
                    manager.handleCallbackError(callback, response.errorCode, response.errorMessage);
                else
                    manager.handleCallbackWithResult(callback, manager.updateOrganization(response.response));
                break;
            }

            case 2:
            {
                NetworkHelper.ServiceResponse response = manager.sendRequest("GetServiceContent", "ServiceID", value);
                if (response.hasError())
                {
                    manager.handleCallbackError(callback, response.errorCode, response.errorMessage);
                }
                else
                {
                    // A missing items array still gives an empty list, because
                    // parseAppContentItems accepts null.
                    manager.handleCallbackWithResult(callback, parseAppContentItems(response.response.optJSONArray("items")));
                }
                break;
            }

            case 5:
            {
                NetworkHelper.ServiceResponse response = manager.sendRequest("CheckAction", "Action", value);
                if (response.hasError())
                {
                    manager.handleCallbackError(callback, response.errorCode, response.errorMessage);
                }
                else
                {
                    JSONObject item = response.response.optJSONObject("registeredItem");
                    // A successful reply without a registeredItem is reported as error code 5 with
                    // the not-logged-in text. The callback then gets an error rather than a null
                    // result.
                    if (item == null)
                        manager.handleCallbackError(callback, 5, BibleApplication.getInstance().getString(org.dortefen.lcmbible.R.string.user_not_logged_in));
                    else
                        manager.handleCallbackWithResult(callback, ServerRequestTask.parseRegisteredItem(item));
                }
                break;
            }

            // Selectors 3, 4 and any other unhandled value do nothing, and the callback is never
            // called.
            default:
                break;
        }
    }

    /**
     * Items of a reply's item array whose type has a registered AppContentItem class.
     */
    public static List<AppContentItem> parseAppContentItems(JSONArray array)
    {
        List<AppContentItem> items = new ArrayList<>();
        // The null check sits in the loop condition, so a null array gives an empty list.
        for (int i = 0; array != null && i < array.length(); i++)
        {
            JSONObject json = array.optJSONObject(i);
            // Entries that are not JSON objects, and objects whose type the factory does not
            // create, are skipped. For example, an array holding a known item, the string "x" and
            // an unknown item yields a list of one.
            AppContentItem item = json == null ? null : AppContentItem.AppContentFactory.create(json);
            if (item != null)
                items.add(item);
        }
        return items;
    }
}
