package unnamed;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.jalrafen.audiobible.fragment.TvLoginFragment;

/**
 * The keyboard's action key in a text field of its owner.
 * tv: selector 2 (TvLoginFragment password field): Done or Enter signs in.
 */
public final class LoginEditorActionListener implements TextView.OnEditorActionListener
{
    public final Object owner;
    public final byte selector;

    // tv: TvLoginFragment {2}
    public LoginEditorActionListener(TvLoginFragment owner, byte selector)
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
        }
        return false;
    }
}
