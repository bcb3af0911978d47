package unnamed;

import android.content.DialogInterface;

import com.jalrafen.audiobible.activity.UserContentCardListActivity;
import com.jalrafen.audiobible.activity.UserContentEditorActivity;

/**
 * Multi-choice tag lists (developer "ucui"): the check state of the tapped tag is written into the
 * owner's tagChecked. Selector 0 is UserContentCardListActivity's filter, selector 2
 * UserContentEditorActivity's tag picker.
 */
public final class TagCheckedListener implements DialogInterface.OnMultiChoiceClickListener
{
    public final Object owner;
    public final byte selector;

    public TagCheckedListener(UserContentCardListActivity activity, byte selector)
    {
        this.owner = activity;
        this.selector = selector;
    }

    public TagCheckedListener(UserContentEditorActivity activity, byte selector)
    {
        this.owner = activity;
        this.selector = selector;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked)
    {
        switch (selector)
        {
            case 0:
                ((UserContentCardListActivity) owner).tagChecked[which] = isChecked;
                break;
            case 2:
                ((UserContentEditorActivity) owner).tagChecked[which] = isChecked;
                break;
        }
    }
}
