/*
 * Runs one LoginManager server request on whatever thread executes it and passes the outcome to
 * the callback through the manager's handle methods. Only selector 2 has work; any other selector
 * returns without calling the callback.
 */
package unnamed;

import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.login.NetworkHelper;
import com.jalrafen.audiobible.manager.ManagerHelper;

import org.json.JSONArray;

/**
 * Request of LoginManager, chosen by selector. FSLoginOrgPickerActivity's selector 2 fetches the
 * organizations a user may join ("GetOrganizations", result the JSONArray of organizations).
 */
public final class LoginManagerTask implements Runnable
{
    public final LoginManager manager;
    public final ManagerHelper.CallbackWithResult callback;
    public final byte selector;

    public LoginManagerTask(LoginManager manager, ManagerHelper.CallbackWithResult callback, byte selector)
    {
        this.manager = manager;
        this.callback = callback;
        this.selector = selector;
    }

    @Override
    public void run()
    {
        switch (selector)
        {
            // region FSLoginOrgPickerActivity (developer "loginui")
            case 2:
            {
                // The request carries no parameters beyond its name.
                NetworkHelper.ServiceResponse response = manager.sendRequest("GetOrganizations");
                if (response.hasError())
                {
                    // The server's error code and message are passed on unchanged.
                    manager.handleCallbackError(callback, response.errorCode, response.errorMessage);
                }
                else
                {
                    JSONArray organizations = response.response.optJSONArray("organizations");
                    // A reply without an organizations array yields an empty JSONArray, so a
                    // successful call never hands the callback null.
                    manager.handleCallbackWithResult(callback, organizations == null ? new JSONArray() : organizations);
                }
                break;
            }
            // endregion FSLoginOrgPickerActivity
        }
    }
}
