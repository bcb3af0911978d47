package unnamed;

import android.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.jalrafen.audiobible.data.usercontent.Tag;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.fragment.TagsFragment;
import com.jalrafen.audiobible.manager.Managers;

/**
 * Save button of TagsFragment's rename dialog (developer "ucui"): an empty name keeps the dialog
 * open; otherwise the tag is saved under the new name, the list is redrawn and the dialog closes.
 */
public final class RenameTagListener implements View.OnClickListener
{
    public final EditText editText;
    public final Tag tag;
    public final AlertDialog dialog;
    public final TagsFragment fragment;

    public RenameTagListener(EditText editText, Tag tag, AlertDialog dialog, TagsFragment fragment)
    {
        this.editText = editText;
        this.tag = tag;
        this.dialog = dialog;
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v)
    {
        final String name = editText.getText().toString().trim();
        if (TextUtils.isEmpty(name))
        {
            return;
        }
        tag.name = name;
        Managers.get(UserContentManager.class).saveTag(tag);
        if (fragment.getAdapter() != null)
        {
            fragment.getAdapter().notifyDataSetChanged();
        }
        dialog.dismiss();
    }
}
