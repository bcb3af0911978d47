package unnamed;

import com.jalrafen.audiobible.login.LoginManagerHelper;
import com.jalrafen.audiobible.util.EventNotifier;

/**
 * Login status event of LoginManager, sent to every LoginEventSync:
 * selector 4 the user signed out, 5 the organization (and its menu) changed, 6 the user signed in.
 * email is the user's address where the sender has one.
 */
public final class LoginStatusEvent implements EventNotifier.EventRunner<LoginManagerHelper.LoginEventSync>
{
    public final String email;
    public final byte selector;

    public LoginStatusEvent(byte selector)
    {
        this(null, selector);
    }

    public LoginStatusEvent(String email, byte selector)
    {
        this.email = email;
        this.selector = selector;
    }

    @Override
    public void run(LoginManagerHelper.LoginEventSync sync)
    {
        switch (selector)
        {
            case 4:
                sync.onLogout();
                sync.onLoggedOut();
                sync.onUserLogout();
                sync.onLoginChanged();
                sync.onLoginStateChanged();
                sync.onLoginSync();
                break;

            case 5:
                sync.onStatusChanged();
                sync.onUserChanged();
                sync.onLoginStateChanged();
                break;

            case 6:
                sync.onLogin();
                sync.onLoggedIn();
                sync.onUserLogin();
                sync.onLoginCompleted();
                sync.onLoginChanged();
                sync.onLoginStateChanged();
                sync.onLoginSync();
                break;

            default:
                break;
        }
    }
}
