/*
 * Runs a profile update on a worker. One server request carries the four account fields, and only
 * an accepted answer changes the locally stored UserSession, so a failure leaves the session as it
 * was. The caller learns the outcome through LoginManager's callback helpers. Selectors other than
 * 1 do nothing.
 */
package unnamed;

import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.login.NetworkHelper;
import com.jalrafen.audiobible.login.UserSession;
import com.jalrafen.audiobible.manager.ManagerHelper;

/**
 * Account change of LoginManager, chosen by selector. FSEditAccountActivity's selector 1 sends the
 * edited email (also the user name), first and last name ("UpdateUserProfile"); on success the
 * stored session takes the new values and callback completes.
 */
public final class UpdateAccountTask implements ManagerHelper.Worker, Runnable
{
    public final LoginManager manager;
    public final String email;
    public final String userName;
    public final String firstName;
    public final String lastName;
    public final ManagerHelper.Callback callback;
    public final byte selector;

    public UpdateAccountTask(LoginManager manager, String email, String userName, String firstName, String lastName, ManagerHelper.Callback callback, byte selector)
    {
        this.manager = manager;
        this.email = email;
        this.userName = userName;
        this.firstName = firstName;
        this.lastName = lastName;
        this.callback = callback;
        this.selector = selector;
    }

    @Override
    public void run()
    {
        switch (selector)
        {
            // region FSEditAccountActivity (developer "loginui")
            case 1:
            {
                // sendRequest takes alternating key and value arguments, and the keys are the
                // server's field names.
                NetworkHelper.ServiceResponse response = manager.sendRequest("UpdateUserProfile", "Email", email, "UserName", userName, "FirstName", firstName, "LastName", lastName);
                // On an error, the server's code and message are passed on, and the local session
                // is not touched.
                if (response.hasError())
                {
                    manager.handleCallbackError(callback, response.errorCode, response.errorMessage);
                }
                else
                {
                    // The session is changed in place and saved only after the server accepted the
                    // values, which keeps the local profile in step with the server.
                    UserSession session = manager.getUserInfo();
                    session.email = email;
                    session.userName = userName;
                    session.firstName = firstName;
                    session.lastName = lastName;
                    session.save();
                    // The callback completes only after save has been called on the session.
                    manager.handleCallback(callback);
                }
                break;
            }
            // endregion FSEditAccountActivity
        }
    }
}
