package unnamed;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.jalrafen.audiobible.fragment.OnDemandSearchFragment;

/**
 * Editor action of a text box. One constructor per owner, one case per selector.
 */
public final class LoginEditorActionListener implements TextView.OnEditorActionListener
{
    public final Object owner;
    public final byte selector;

    // --- store area: OnDemandSearchFragment (selector 1) ---
    public LoginEditorActionListener(OnDemandSearchFragment fragment, byte selector)
    {
        this.owner = fragment;
        this.selector = selector;
    }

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
        }
        return false;
    }
}
