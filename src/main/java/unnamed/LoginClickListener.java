package unnamed;

import android.content.Intent;
import android.view.View;

import com.jalrafen.audiobible.activity.FSAccountCreatorActivity;
import com.jalrafen.audiobible.activity.LoginActivity;

/**
 * Buttons of LoginActivity: selector 0 signs in (staying signed in), selector 1 opens account
 * creation.
 */
public final class LoginClickListener implements View.OnClickListener
{
    public final LoginActivity activity;
    public final byte selector;

    public LoginClickListener(LoginActivity activity, byte selector)
    {
        this.activity = activity;
        this.selector = selector;
    }

    @Override
    public void onClick(View view)
    {
        switch (selector)
        {
            // region LoginActivity (developer "loginui")
            case 0:
                activity.attemptLogin(true);
                break;
            case 1:
                activity.startActivity(new Intent(activity, FSAccountCreatorActivity.class));
                break;
            // endregion LoginActivity
        }
    }
}
