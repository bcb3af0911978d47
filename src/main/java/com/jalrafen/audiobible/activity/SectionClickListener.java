/*
 * Handles the two buttons of a section header in the playlist editor. Each listener holds the
 * adapter, its section and a selector. Renaming edits the section object in place and redraws the
 * list. Picking a passage hands the section to the activity and opens the picker, and the activity
 * handles the picker's result.
 */
package com.jalrafen.audiobible.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.jalrafen.audiobible.data.usercontent.PlaylistSection;
import com.jalrafen.audiobible.databinding.DialogEditTextBinding;

import org.dortefen.lcmbible.R;

/**
 * Buttons of a section header in the playlist editor: selector 0 renames the section, selector 1
 * picks a passage (FastPickerActivity) that onActivityResult adds to this section.
 */
public final class SectionClickListener implements View.OnClickListener {
    public final PlaylistEditorActivity.Adapter adapter;
    public final PlaylistSection section;
    public final byte selector;

    public SectionClickListener(PlaylistEditorActivity.Adapter adapter, PlaylistSection section, byte selector) {
        this.adapter = adapter;
        this.section = section;
        this.selector = selector;
    }

    @Override
    public void onClick(View v) {
        final PlaylistEditorActivity activity = adapter.activity;
        switch (selector) {
            case 0: {
                final DialogEditTextBinding binding = DialogEditTextBinding.inflate(activity.getLayoutInflater());
                final EditText editText = binding.editText;
                // The dialog opens with the current title already filled in.
                editText.setText(section.title);
                new AlertDialog.Builder(activity)
                        .setView(binding.getRoot())
                        .setPositiveButton(activity.getString(R.string.save), (dialog, which) -> {
                            final String title = editText.getText().toString().trim();
                            // The input is trimmed, and an empty or all-blank title keeps the old
                            // one, so "  " leaves the section unchanged.
                            if (!title.isEmpty()) {
                                section.title = title;
                                adapter.notifyDataSetChanged();
                            }
                        })
                        .setNegativeButton(activity.getString(R.string.cancel), null)
                        .show();
                break;
            }
            case 1: {
                // This is stored before launching so the activity's result handling knows which
                // section the picked passage joins, and it must be set before the picker returns.
                activity.pendingSection = section;
                final Intent intent = new Intent(activity, FastPickerActivity.class);
                intent.putExtra("hideIntroOption", true);
                activity.launcher.launch(intent);
                break;
            }
        }
    }
}
