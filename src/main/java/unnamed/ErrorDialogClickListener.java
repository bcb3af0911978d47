package unnamed;

import android.content.DialogInterface;

import com.jalrafen.audiobible.activity.MediaPlayerActivity;

/**
 * OK button of MediaPlayerActivity's playback error dialog (selector 1): the dialog cannot be
 * cancelled, so this closes it and the player screen.
 */
public final class ErrorDialogClickListener implements DialogInterface.OnClickListener
{
    public final MediaPlayerActivity activity;
    public final byte selector;

    public ErrorDialogClickListener(MediaPlayerActivity activity, byte selector)
    {
        this.activity = activity;
        this.selector = selector;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        switch (selector)
        {
            case 1:
                dialog.dismiss();
                activity.finish();
                break;

            default:
                break;
        }
    }
}
