package unnamed;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.jalrafen.audiobible.activity.LoginActivity;
import com.jalrafen.audiobible.fragment.TvLoginFragment;

/**
 * Keyboard action of a form field. LoginActivity's selector 0: "done" (or enter) on the password
 * field signs in, as the sign-in button does.
 */
public final class LoginEditorActionListener implements TextView.OnEditorActionListener
{
    public final Object owner;
    public final byte selector;

    public LoginEditorActionListener(LoginActivity owner, byte selector)
    {
        this.owner = owner;
        this.selector = selector;
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
    {
        switch (selector)
        {
            // region tv
            case 2:
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL)
                {
                    ((TvLoginFragment) owner).attemptLogin(false);
                    return true;
                }
                return false;
            // endregion tv
            // region LoginActivity (developer "loginui")
            case 0:
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL)
                {
                    ((LoginActivity) owner).attemptLogin(true);
                    return true;
                }
                return false;
            // endregion LoginActivity
        }
        return false;
    }
}
