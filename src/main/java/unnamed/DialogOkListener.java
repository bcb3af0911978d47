package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.fragment.TvLoginFragment;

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

    // region PlayerMenuFragment (developer "audio"): selector 3, sign in before restoring purchases
    public DialogOkListener(com.jalrafen.audiobible.fragment.PlayerMenuFragment fragment, byte selector)
    {
        this.outer = fragment;
        this.selector = selector;
    }
    // endregion PlayerMenuFragment

    // region TvLoginFragment (developer "tv2")
    public DialogOkListener(TvLoginFragment fragment, byte selector)
    {
        this.outer = fragment;
        this.selector = selector;
    }
    // endregion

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
            // region MainActivity (developer "home2"): opens the sign-in screen like case 4
            case 9:
                ((Activity) outer).startActivity(new Intent((Activity) outer, com.jalrafen.audiobible.activity.LoginActivity.class));
                break;
            // endregion
            // region tv2: TvLoginFragment's too-many-logins prompt signs in again, refreshing from the server
            case 8:
                ((TvLoginFragment) outer).attemptLogin(true);
                break;
            // endregion tv2
            case 0:
                BibleApplication.restart();
                break;
            // region PlayerMenuFragment (developer "audio"): the restore prompt opens the sign-in screen
            case 3:
            {
                com.jalrafen.audiobible.fragment.PlayerMenuFragment fragment = (com.jalrafen.audiobible.fragment.PlayerMenuFragment) outer;
                fragment.startActivity(new Intent(fragment.mainActivity, com.jalrafen.audiobible.activity.LoginActivity.class));
                break;
            }
            // endregion PlayerMenuFragment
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
