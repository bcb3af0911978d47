/*
 * Handles clicks from two dialogs of UserContentCardListActivity; the selector fixed at
 * construction picks the branch, and the listener keeps no state of its own beyond reading and
 * writing fields of the activity it holds.
 */
package unnamed;

import android.content.DialogInterface;

import com.jalrafen.audiobible.activity.UserContentCardListActivity;
import com.jalrafen.audiobible.data.usercontent.Tag;

import java.util.ArrayList;

/**
 * Dialog buttons of UserContentCardListActivity (developer "ucui"): selector 0 is the sort choice,
 * applied at once; selector 1 is Done of the tag filter, which filters by the checked tags.
 */
public final class DialogClickListener3 implements DialogInterface.OnClickListener
{
    public final UserContentCardListActivity activity;
    public final byte selector;

    public DialogClickListener3(UserContentCardListActivity activity, byte selector)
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
                // For the sort dialog, which is the index of the chosen item; it is stored before
                // applySortOption so that call sees the new value, and the dialog is closed only
                // after the sort is applied.
                activity.sortOption = which;
                activity.applySortOption();
                dialog.dismiss();
                break;
            case 1:
            {
                // tagChecked and tagOptions are read as parallel arrays, so checked {true, false,
                // true} yields tagOptions[0] and tagOptions[2]; if either array is null the list
                // stays empty and filterByTags still runs with it.
                final ArrayList<Tag> tags = new ArrayList<>();
                if (activity.tagChecked != null && activity.tagOptions != null)
                {
                    for (int i = 0; i < activity.tagChecked.length; i++)
                    {
                        if (activity.tagChecked[i])
                            tags.add(activity.tagOptions[i]);
                    }
                }
                // Unlike the sort branch, this one ignores which and does not dismiss the dialog
                // itself.
                activity.filterByTags(tags);
                break;
            }
        }
    }
}
