package unnamed;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.jalrafen.audiobible.activity.LoginActivity;
import com.jalrafen.audiobible.fragment.TvLoginFragment;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import com.jalrafen.audiobible.fragment.OnDemandSearchFragment;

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

    // --- store area: OnDemandSearchFragment (selector 1) ---
    public LoginEditorActionListener(OnDemandSearchFragment fragment, byte selector)
    {
        this.owner = fragment;
        this.selector = selector;
    }

    // region TvLoginFragment (developer "tv2")
    public LoginEditorActionListener(TvLoginFragment fragment, byte selector)
    {
        this.owner = fragment;
        this.selector = selector;
    }
    // endregion

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
    {
        switch (selector)
        {
            // --- store area: search or done runs the search and hides the keyboard ---
            case 1:
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                    ((OnDemandSearchFragment) owner).runSearch(view.getText().toString());
                    return true;
                }
                return false;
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
