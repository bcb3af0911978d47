/*
 * Keeps the root and five child views of a playlist-editor section header: two text views (title
 * and empty) and three buttons (add, delete, rename). The class only stores the references handed
 * to its constructor. Callers find the views and wire up the buttons themselves.
 */
package com.jalrafen.audiobible.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

/**
 * Views of playlist_editor_list_section_header.xml, as its callers use them; getRoot returns the root LinearLayout.
 */
public final class PlaylistEditorListSectionHeaderBinding implements ViewBinding {
    /**
     * This is also the view getRoot returns. All five child fields sit somewhere beneath it.
     */
    @NonNull
    public final LinearLayout rootLayout;

    @NonNull
    public final Button playlistEditorSectionHeaderAddButton;

    @NonNull
    public final Button playlistEditorSectionHeaderDeleteButton;

    @NonNull
    public final TextView playlistEditorSectionHeaderEmptyTextView;

    @NonNull
    public final Button playlistEditorSectionHeaderRenameButton;

    @NonNull
    public final TextView playlistEditorSectionHeaderTitleTextView;

    /**
     * Parameters follow the alphabetical order of the field names (add, delete, empty, rename,
     * title), not screen order. With three Buttons and two TextViews interleaved, a swapped
     * argument of the same type still compiles, so match each argument to its name.
     */
    public PlaylistEditorListSectionHeaderBinding(
            @NonNull LinearLayout rootLayout,
            @NonNull Button playlistEditorSectionHeaderAddButton,
            @NonNull Button playlistEditorSectionHeaderDeleteButton,
            @NonNull TextView playlistEditorSectionHeaderEmptyTextView,
            @NonNull Button playlistEditorSectionHeaderRenameButton,
            @NonNull TextView playlistEditorSectionHeaderTitleTextView
    ) {
        this.rootLayout = rootLayout;
        this.playlistEditorSectionHeaderAddButton = playlistEditorSectionHeaderAddButton;
        this.playlistEditorSectionHeaderDeleteButton = playlistEditorSectionHeaderDeleteButton;
        this.playlistEditorSectionHeaderEmptyTextView = playlistEditorSectionHeaderEmptyTextView;
        this.playlistEditorSectionHeaderRenameButton = playlistEditorSectionHeaderRenameButton;
        this.playlistEditorSectionHeaderTitleTextView = playlistEditorSectionHeaderTitleTextView;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootLayout;
    }
}
