package unnamed;

import android.content.DialogInterface;

/**
 * Dialog button listener built as new CancelClickListener(..., (byte) N). Owned by developer
 * "bible"; each owner's cases are kept in their own section.
 */
public final class CancelClickListener implements DialogInterface.OnClickListener
{
    public final byte selector;

    public CancelClickListener(byte selector)
    {
        this.selector = selector;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        switch (selector)
        {
            // --- BillingManager (added by developer "billing"): purchase prompt "cancel" ---
            case 1:
                dialog.dismiss();
                break;
        }
    }
}
