/*
 * Bundles the widgets of the playlist editor layout into final fields set by the constructor: two
 * EditTexts, two Buttons, a DynamicListView and a second LinearLayout. Callers fill and read the
 * text fields and the list through these references. The binding holds no state beyond them and
 * performs no view lookup itself, so the caller must build every view first.
 */
package com.jalrafen.audiobible.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.jalrafen.audiobible.widget.DynamicListView;

/**
 * Views of activity_playlist_editor.xml, as its callers use them; getRoot returns the root LinearLayout.
 */
public final class ActivityPlaylistEditorBinding implements ViewBinding {
    @NonNull
    public final LinearLayout rootLayout;

    @NonNull
    public final Button playlistEditorAddSectionButton;

    @NonNull
    public final EditText playlistEditorDescriptionEditText;

    @NonNull
    public final LinearLayout playlistEditorEmptyListTextContainer;

    @NonNull
    public final DynamicListView playlistEditorListView;

    @NonNull
    public final EditText playlistEditorTitleEditText;

    @NonNull
    public final Button tagsButton;

    public ActivityPlaylistEditorBinding(
            @NonNull LinearLayout rootLayout,
            @NonNull Button playlistEditorAddSectionButton,
            @NonNull EditText playlistEditorDescriptionEditText,
            @NonNull LinearLayout playlistEditorEmptyListTextContainer,
            @NonNull DynamicListView playlistEditorListView,
            @NonNull EditText playlistEditorTitleEditText,
            @NonNull Button tagsButton
    ) {
        this.rootLayout = rootLayout;
        this.playlistEditorAddSectionButton = playlistEditorAddSectionButton;
        this.playlistEditorDescriptionEditText = playlistEditorDescriptionEditText;
        this.playlistEditorEmptyListTextContainer = playlistEditorEmptyListTextContainer;
        this.playlistEditorListView = playlistEditorListView;
        this.playlistEditorTitleEditText = playlistEditorTitleEditText;
        this.tagsButton = tagsButton;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootLayout;
    }
}
