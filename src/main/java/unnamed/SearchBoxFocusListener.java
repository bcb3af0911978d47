package unnamed;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Search box of OnDemandSearchFragment: shows the keyboard while the box has focus and hides it
 * when focus leaves.
 */
public final class SearchBoxFocusListener implements View.OnFocusChangeListener
{
    public SearchBoxFocusListener()
    {
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus)
    {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        if (hasFocus) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        } else {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
