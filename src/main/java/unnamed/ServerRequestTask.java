/*
 * Runs one LoginManager request per selector and reports through callback. Every case sends a
 * failed response's errorCode and errorMessage to handleCallbackError and a success to
 * handleCallbackWithResult. The static parsers turn the "registeredItems" JSON into RegisteredItem
 * objects and are also used by ServerSyncTask.
 */
package unnamed;

import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.login.NetworkHelper;
import com.jalrafen.audiobible.login.RegisteredItem;
import com.jalrafen.audiobible.manager.ManagerHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Requests of LoginManager to its servers, the result going to callback:
 * selector 0 the login server's status ("GetServerStatus", result the reply as text);
 * selector 3 the items registered to the user ("GetRegisteredItems", result List of RegisteredItem,
 * also sent to the login listeners); selector 4 the default organization's assets
 * ("GetDefaultOrganizationAssets" on the org server, result the "assets" JSONArray).
 */
public final class ServerRequestTask implements ManagerHelper.Worker, Runnable
{
    public final LoginManager manager;
    public final ManagerHelper.CallbackWithResult callback;
    public final byte selector;

    public ServerRequestTask(LoginManager manager, ManagerHelper.CallbackWithResult callback, byte selector)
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
            case 0:
            {
                // The status goes straight to the login server through NetworkHelper rather than
                // manager.sendRequest; the callback gets the reply JSON as text.
                NetworkHelper.ServiceResponse response = NetworkHelper.sendGetRequestToLoginServer("GetServerStatus");
                if (response.hasError())
                    manager.handleCallbackError(callback, response.errorCode, response.errorMessage);
                else
                    manager.handleCallbackWithResult(callback, response.response.toString());
                break;
            }

            case 3:
            {
                NetworkHelper.ServiceResponse response = manager.sendRequest("GetRegisteredItems");
                if (response.hasError())
                {
                    manager.handleCallbackError(callback, response.errorCode, response.errorMessage);
                }
                else
                {
                    // The same list object goes first to the login listeners and then to the
                    // callback.
                    final List<RegisteredItem> items = parseRegisteredItems(response.response.optJSONArray("registeredItems"));
                    manager.getNotifier().notifyEvent(sync -> sync.onRegisteredItemsLoaded(items));
                    manager.handleCallbackWithResult(callback, items);
                }
                break;
            }

            case 4:
            {
                // Sent to the org server; a reply without "assets" yields an empty JSONArray, so
                // the callback never receives null here.
                NetworkHelper.ServiceResponse response = NetworkHelper.sendGetRequestToOrgServer("GetDefaultOrganizationAssets");
                if (response.hasError())
                {
                    manager.handleCallbackError(callback, response.errorCode, response.errorMessage);
                }
                else
                {
                    JSONArray assets = response.response.optJSONArray("assets");
                    manager.handleCallbackWithResult(callback, assets != null ? assets : new JSONArray());
                }
                break;
            }

            // Unknown selectors send no request and never invoke the callback.
            default:
                break;
        }
    }

    /**
     * Items of the server's "registeredItems" array; empty for a missing array.
     */
    public static List<RegisteredItem> parseRegisteredItems(JSONArray array)
    {
        // A null array gives an empty list. Entries that are not objects are skipped, so [{...},
        // 5, {...}] yields two items.
        List<RegisteredItem> items = new ArrayList<>();
        if (array == null)
            return items;

        for (int i = 0; i < array.length(); i++)
        {
            JSONObject json = array.optJSONObject(i);
            if (json != null)
                items.add(parseRegisteredItem(json));
        }
        return items;
    }

    public static RegisteredItem parseRegisteredItem(JSONObject json)
    {
        // The opt getters never throw on missing keys: an absent string reads as "", "active" as
        // false and each time field as 0, so a missing "endTime" becomes 0.
        RegisteredItem item = new RegisteredItem();
        item.itemId = json.optString("itemId");
        item.itemKey = json.optString("itemKey");
        item.itemName = json.optString("itemName");
        item.active = json.optBoolean("active");
        item.startTime = json.optLong("startTime");
        item.endTime = json.optLong("endTime");
        item.expiryTime = json.optLong("expiryTime");
        item.createdTime = json.optLong("createdTime");
        item.lastUpdated = json.optLong("lastUpdated");
        return item;
    }
}
