package unnamed;

import android.view.View;
import android.widget.EditText;

import com.jalrafen.audiobible.activity.LoginActivity;

/**
 * Focus listener of a form field. LoginActivity's selector 0 remembers the focused field so that
 * hideKeyboard can close the keyboard for it.
 */
public final class LoginFocusListener implements View.OnFocusChangeListener
{
    public final Object owner;
    public final byte selector;

    public LoginFocusListener(LoginActivity owner, byte selector)
    {
        this.owner = owner;
        this.selector = selector;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus)
    {
        switch (selector)
        {
            // region LoginActivity (developer "loginui")
            case 0:
                if (hasFocus)
                    ((LoginActivity) owner).focusedField = (EditText) view;
                break;
            // endregion LoginActivity
        }
    }
}
