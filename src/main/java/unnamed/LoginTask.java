/*
 * Runs one user request of LoginManager, where value is a content type or a rental id depending on
 * the selector. Results and errors go to the callback through the manager's handle methods. For a
 * rental start, the time is read once before sending. On failure that same time is stored with the
 * rental id, so a later send can reuse it.
 */
package unnamed;

import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.login.NetworkHelper;
import com.jalrafen.audiobible.login.UserContentItem;
import com.jalrafen.audiobible.manager.ManagerHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * User requests of LoginManager: selector 0 one user item of a content type ("GetUserItem", result
 * UserContentItem or null), selector 1 the user's items of a content type ("GetUserItemList", result
 * List of UserContentItem), selector 2 the start of a rental ("StartRental", result the rental's
 * expiry time in ms as Long; on failure the start is kept to be sent later).
 */
public final class LoginTask implements ManagerHelper.Worker, Runnable
{
    public final LoginManager manager;
    /**
     * A content type for selectors 0 and 1, and a rental id for selector 2.
     */
    public final String value;
    public final ManagerHelper.CallbackWithResult callback;
    public final byte selector;

    public LoginTask(LoginManager manager, String value, ManagerHelper.CallbackWithResult callback, byte selector)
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
                // On success the callback gets whatever UserContentItem.fromJson returns for the
                // userItem object, including when the reply lacks that object.
                NetworkHelper.ServiceResponse response = manager.sendRequest("GetUserItem", "ContentType", value);
                if (response.hasError())
                    manager.handleCallbackError(callback, response.errorCode, response.errorMessage);
                else
                    manager.handleCallbackWithResult(callback, UserContentItem.fromJson(response.response.optJSONObject("userItem")));
                break;
            }

            case 1:
            {
                NetworkHelper.ServiceResponse response = manager.sendRequest("GetUserItemList", "ContentType", value);
                if (response.hasError())
                {
                    manager.handleCallbackError(callback, response.errorCode, response.errorMessage);
                }
                else
                {
                    List<UserContentItem> items = new ArrayList<>();
                    JSONArray array = response.response.optJSONArray("userItems");
                    // A missing userItems array leaves the list empty, and entries for which
                    // fromJson returns null are dropped.
                    for (int i = 0; array != null && i < array.length(); i++)
                    {
                        UserContentItem item = UserContentItem.fromJson(array.optJSONObject(i));
                        if (item != null)
                            items.add(item);
                    }
                    manager.handleCallbackWithResult(callback, items);
                }
                break;
            }

            case 2:
            {
                // The time is captured once, so the timestamp sent to the server is the one saved
                // if the request fails.
                long startTime = System.currentTimeMillis();
                NetworkHelper.ServiceResponse response = manager.sendRequest("StartRental", "RentalID", value, "StartTime", startTime);
                if (response.hasError())
                {
                    // The pending rental is saved before the error is passed to the callback.
                    LoginManager.savePendingRental(startTime, value);
                    manager.handleCallbackError(callback, response.errorCode, response.errorMessage);
                }
                else
                {
                    // optLong gives 0 when the reply has no expiryTime, so the callback receives 0
                    // rather than an error.
                    manager.handleCallbackWithResult(callback, response.response.optLong("expiryTime"));
                }
                break;
            }

            // Unhandled selectors do nothing, and the callback is never called.
            default:
                break;
        }
    }
}
