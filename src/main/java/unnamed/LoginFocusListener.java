package unnamed;

import android.view.View;
import android.view.ViewGroup;

import com.jalrafen.audiobible.fragment.OnDemandSearchFragment;

/**
 * Focus change of a view. One constructor per owner, one case per selector.
 */
public final class LoginFocusListener implements View.OnFocusChangeListener
{
    public final Object owner;
    public final byte selector;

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
        }
    }
}
