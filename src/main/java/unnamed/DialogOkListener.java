package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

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

    // --- Activity owners; selector 5 (ResourceActivityHelper, billing/resources): install an eBook reader ---
    public DialogOkListener(Activity activity, byte selector)
    {
        this.outer = activity;
        this.selector = selector;
    }

    // region MainActivity (developer "home2"): selector 9, the login-required prompt opens the sign-in screen
    public DialogOkListener(com.jalrafen.audiobible.activity.MainActivity activity)
    {
        this.outer = activity;
        this.selector = 9;
    }
    // endregion

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        switch (selector)
        {
            case 0:
                BibleApplication.restart();
                break;
            // region MainActivity (developer "home2"): opens the sign-in screen like case 4
            case 9:
            // endregion
            // --- store area: PurchaseActivity's sign-in-to-restore prompt opens the sign-in screen ---
            case 4:
                ((Activity) outer).startActivity(new Intent((Activity) outer, com.jalrafen.audiobible.activity.LoginActivity.class));
                break;
            // --- ResourceActivityHelper (billing/resources) ---
            case 5:
                ((Activity) outer).startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=ebook%20reader")));
                break;
        }
    }
}
