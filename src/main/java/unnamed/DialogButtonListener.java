package unnamed;

import android.content.DialogInterface;

import com.jalrafen.audiobible.activity.FSEditAccountActivity;

/**
 * Buttons of FSEditAccountActivity's "save changes?" prompt on leaving: selector 0 (yes) sends the
 * changes, selector 1 (no) closes the screen without saving.
 */
public final class DialogButtonListener implements DialogInterface.OnClickListener
{
    public final FSEditAccountActivity activity;
    public final byte selector;

    public DialogButtonListener(FSEditAccountActivity activity, byte selector)
    {
        this.activity = activity;
        this.selector = selector;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        switch (selector)
        {
            // region FSEditAccountActivity (developer "loginui")
            case 0:
                activity.updateAccount(null);
                break;
            case 1:
                activity.finish();
                break;
            // endregion FSEditAccountActivity
        }
    }
}
