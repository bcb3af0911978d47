package unnamed;

import android.content.DialogInterface;

import com.jalrafen.audiobible.app.BibleApplication;

/**
 * Positive button of a dialog. Selector 0 (StorageManager's storage-removed prompt) restarts the
 * app.
 */
public final class DialogOkListener implements DialogInterface.OnClickListener
{
    public final Object outer;
    public final byte selector;

    public DialogOkListener(BibleApplication application, byte selector)
    {
        this.outer = application;
        this.selector = selector;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        switch (selector)
        {
            case 0:
                BibleApplication.restart();
                break;
        }
    }
}
