package unnamed;

import android.content.DialogInterface;

import com.jalrafen.audiobible.activity.UserContentEditorActivity;

/**
 * Buttons of UserContentEditorActivity's tag picker (developer "ucui"): selector 0 (neutral)
 * opens the create-tag dialog, selector 1 (Done) takes the checked tags.
 */
public final class TagDialogButtonListener implements DialogInterface.OnClickListener
{
    public final UserContentEditorActivity activity;
    public final byte selector;

    public TagDialogButtonListener(UserContentEditorActivity activity, byte selector)
    {
        this.activity = activity;
        this.selector = selector;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        switch (selector)
        {
            case 0:
                activity.showCreateTagDialog();
                break;
            case 1:
                activity.applySelectedTags();
                break;
        }
    }
}
