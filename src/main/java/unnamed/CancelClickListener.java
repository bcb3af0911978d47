package unnamed;

import android.content.DialogInterface;

import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.resourcelib.ExternalResource;

/**
 * Negative (cancel / no) buttons of dialogs, and the OK button of ResourceActivityHelper's download
 * error. Every case only closes its dialog: the prompt's action is not taken.
 */
public final class CancelClickListener implements DialogInterface.OnClickListener
{
    public final Object owner;
    public final Object value;
    public final int code;
    public final String message;
    public final byte selector;

    public CancelClickListener(byte selector)
    {
        this.owner = null;
        this.value = null;
        this.code = 0;
        this.message = null;
        this.selector = selector;
    }

    // region ResourceActivityHelper (developer "bible")
    // Built in ResourceActivityHelper.startDownload's download callback, with the failed resource,
    // the error code and its message.
    public CancelClickListener(Object callback, ExternalResource resource, int code, String message)
    {
        this.owner = callback;
        this.value = resource;
        this.code = code;
        this.message = message;
        this.selector = -1;
    }
    // endregion ResourceActivityHelper

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        switch (selector)
        {
            // region BibleExtensionManager (developer "bible")
            case 0:
                // Cancel of openExtension's "purchase required" dialog: the extension is not opened.
                dialog.dismiss();
                break;
            // endregion BibleExtensionManager

            // region BillingManager
            case 1:
                // Cancel of showPurchasePromptIfNeeded's prompt: nothing is bought.
                dialog.dismiss();
                break;
            // endregion BillingManager

            // region PlayerMenuFragment
            case 5:
                // "No" to logging in to restore purchases: nothing is restored.
                dialog.dismiss();
                break;
            // endregion PlayerMenuFragment

            // region PurchaseActivity
            case 6:
                // Cancel of the "log in to restore" prompt: nothing is restored.
                dialog.dismiss();
                break;
            // endregion PurchaseActivity

            // region UserContentManager (developer "usercontent")
            case 7:
                // Cancel of importPlaylist's "playlist already exists" dialog: nothing is imported.
                dialog.dismiss();
                break;
            // endregion UserContentManager

            // region ResourceActivityHelper (developer "bible")
            case -1:
                // OK of the download error dialog: the error has been shown.
                dialog.dismiss();
                break;
            // endregion ResourceActivityHelper
        }
    }
}
