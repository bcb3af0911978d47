package unnamed;

import android.view.View;
import android.widget.EditText;

import com.jalrafen.audiobible.activity.LoginActivity;
import android.view.ViewGroup;
import com.jalrafen.audiobible.fragment.OnDemandSearchFragment;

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

    // --- store area: OnDemandSearchFragment (selector 2): the results list ---
    public LoginFocusListener(OnDemandSearchFragment fragment, byte selector)
    {
        this.owner = fragment;
        this.selector = selector;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus)
    {
        switch (selector)
        {
            // --- store area: focus entering the results list goes to its first result ---
            case 2:
                if (hasFocus && view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0) {
                    ((ViewGroup) view).getChildAt(0).requestFocus();
                }
                break;
            // region LoginActivity (developer "loginui")
            case 0:
                if (hasFocus)
                    ((LoginActivity) owner).focusedField = (EditText) view;
                break;
            // endregion LoginActivity
        }
    }
}
