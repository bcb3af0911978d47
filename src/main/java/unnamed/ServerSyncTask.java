/*
 * Runs LoginManager's background syncs, one per selector, with no callback. Failures are only
 * logged as warnings. Selector 1 needs a logged-in user, sends pending rentals, then fetches
 * registered items, parses them with ServerRequestTask.parseRegisteredItems and notifies the login
 * listeners. Selector 2 hands the organization reply to updateOrganization.
 */
package unnamed;

import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.login.NetworkHelper;
import com.jalrafen.audiobible.login.RegisteredItem;
import com.jalrafen.audiobible.manager.ManagerHelper;

import java.util.List;

/**
 * Background syncs of LoginManager: selector 1 (requestServerCheck) sends the rentals started while
 * offline, then loads the user's registered items and hands them to the login listeners; selector
 * 2 (checkForOrgUpdates) asks for the user's organization ("GetUserOrganization") and applies it.
 */
public final class ServerSyncTask implements ManagerHelper.Worker, Runnable
{
    public final LoginManager manager;
    public final byte selector;

    public ServerSyncTask(LoginManager manager, byte selector)
    {
        this.manager = manager;
        this.selector = selector;
    }

    @Override
    public void run()
    {
        switch (selector)
        {
            case 1:
            {
                // Without a login nothing is sent, not even the pending rentals.
                if (!manager.isLoggedIn())
                    return;

                // Pending rentals go out before the item list is requested.
                manager.sendPendingRentals();

                NetworkHelper.ServiceResponse response = manager.sendRequest("GetRegisteredItems");
                if (response.hasError())
                {
                    // The listeners are not notified on failure; only the message is logged.
                    manager.getLogger().warn("Server check failed: " + response.errorMessage);
                    return;
                }
                final List<RegisteredItem> items = ServerRequestTask.parseRegisteredItems(response.response.optJSONArray("registeredItems"));
                manager.getNotifier().notifyEvent(sync -> sync.onRegisteredItemsLoaded(items));
                break;
            }

            case 2:
            {
                NetworkHelper.ServiceResponse response = manager.sendRequest("GetUserOrganization");
                if (response.hasError())
                {
                    manager.getLogger().warn("Organization check failed: " + response.errorMessage);
                    return;
                }
                // Only a successful reply reaches updateOrganization.
                manager.updateOrganization(response.response);
                break;
            }

            default:
                break;
        }
    }
}
