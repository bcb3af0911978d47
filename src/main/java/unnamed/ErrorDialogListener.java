package unnamed;

import android.content.DialogInterface;

import com.jalrafen.audiobible.activity.BaseLoginActivity;

/**
 * OK button of a login screen's error dialog: closes the dialog and, when asked to, the screen.
 */
public final class ErrorDialogListener implements DialogInterface.OnClickListener
{
    public final BaseLoginActivity activity;
    public final boolean exitActivity;

    public ErrorDialogListener(BaseLoginActivity activity, boolean exitActivity)
    {
        this.activity = activity;
        this.exitActivity = exitActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
        if (exitActivity)
            activity.finish();
    }
}
