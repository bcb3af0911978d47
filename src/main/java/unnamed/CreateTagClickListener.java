package unnamed;

import android.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.jalrafen.audiobible.activity.UserContentEditorActivity;
import com.jalrafen.audiobible.data.usercontent.Tag;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.manager.Managers;

/**
 * Create button of UserContentEditorActivity's create-tag dialog (selector 1, developer "ucui"):
 * an empty name keeps the dialog open; otherwise the tag is stored (or the existing one of that
 * name taken), selected, and the tag picker is shown again.
 */
public final class CreateTagClickListener implements View.OnClickListener
{
    public final UserContentEditorActivity activity;
    public final TextView editText;
    public final AlertDialog dialog;
    public final byte selector;

    public CreateTagClickListener(UserContentEditorActivity activity, TextView editText, AlertDialog dialog, byte selector)
    {
        this.activity = activity;
        this.editText = editText;
        this.dialog = dialog;
        this.selector = selector;
    }

    @Override
    public void onClick(View v)
    {
        final String name = editText.getText().toString().trim();
        if (TextUtils.isEmpty(name))
            return;

        final UserContentManager manager = Managers.get(UserContentManager.class);
        Tag tag = manager.findTagByName(name);
        if (tag == null)
        {
            tag = new Tag();
            tag.id = -1;
            tag.name = name;
            manager.saveTag(tag);
        }
        if (activity.selectedTags != null && !activity.selectedTags.contains(tag))
            activity.selectedTags.add(tag);
        activity.loadTags();
        activity.updateCheckedState();
        dialog.dismiss();
        activity.showTagPicker();
    }
}
