package com.jalrafen.audiobible.activity;

import android.view.View;

import com.jalrafen.audiobible.data.usercontent.PlaylistSection;

import org.dortefen.lcmbible.R;

/**
 * Click listeners built as new PrivacyTermsClickListener(owner, (byte) N).
 */
public final class PrivacyTermsClickListener implements View.OnClickListener {
    public final Object owner;
    public final byte selector;

    // region PlaylistEditorActivity (developer "ucui")
    /** Selector 1: "add section" appends an empty section named like the first of its kind. */
    public PrivacyTermsClickListener(PlaylistEditorActivity activity, byte selector) {
        this.owner = activity;
        this.selector = selector;
    }
    // endregion

    @Override
    public void onClick(View v) {
        switch (selector) {
            // region PlaylistEditorActivity (developer "ucui")
            case 1: {
                final PlaylistEditorActivity activity = (PlaylistEditorActivity) owner;
                final PlaylistEditorActivity.Adapter adapter =
                        (PlaylistEditorActivity.Adapter) activity.binding.playlistEditorListView.getAdapter();
                final PlaylistSection section = new PlaylistSection(activity.playlist);
                section.title = activity.getString(R.string.playlist_editor_new_section) + " "
                        + (adapter.collectSections().size() + 1);
                adapter.items.add(section);
                adapter.itemIds.put(section, adapter.nextId++);
                adapter.notifyDataSetChanged();
                break;
            }
            // endregion
        }
    }
}
