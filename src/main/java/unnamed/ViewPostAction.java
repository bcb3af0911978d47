package unnamed;

import android.view.View;

/**
 * Runnable posted to a view, built as new ViewPostAction(view, (byte) N). Each owner's cases are
 * kept in their own section.
 */
public final class ViewPostAction implements Runnable
{
    public final View view;
    public final byte selector;

    public ViewPostAction(View view, byte selector)
    {
        this.view = view;
        this.selector = selector;
    }

    @Override
    public void run()
    {
        switch (selector)
        {
            // region FastPickerGridAdapter (developer "audio"): focus the first selected cell
            case 1:
                view.requestFocus();
                break;
            // endregion FastPickerGridAdapter
        }
    }
}
