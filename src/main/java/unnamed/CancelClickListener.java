package unnamed;

import android.content.DialogInterface;

/**
 * Negative buttons of dialogs.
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
            // region UserContentManager (developer "usercontent")
            case 7:
                // Cancel of importPlaylist's "playlist already exists" dialog: nothing is imported.
                dialog.dismiss();
                break;
            // endregion UserContentManager
        }
    }
}
