/*
 * Holds the three views of one playlist-editor row, so callers reach the delete button and the
 * label without searching the row again. There is no inflate or bind method here: whoever creates
 * the binding passes in views it has already found.
 */
package com.jalrafen.audiobible.databinding;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

/**
 * Views of playlist_editor_list_item.xml, as its callers use them; getRoot returns the root LinearLayout.
 */
public final class PlaylistEditorListItemBinding implements ViewBinding {
    @NonNull
    public final LinearLayout rootLayout;

    @NonNull
    public final ImageButton playlistEditorListItemDeleteButton;

    @NonNull
    public final TextView playlistEditorListItemTextView;

    /**
     * Stores the views exactly as given. Nothing checks that the button and text view are children
     * of rootLayout, so the caller must pass views taken from the same row.
     */
    public PlaylistEditorListItemBinding(
            @NonNull LinearLayout rootLayout,
            @NonNull ImageButton playlistEditorListItemDeleteButton,
            @NonNull TextView playlistEditorListItemTextView
    ) {
        this.rootLayout = rootLayout;
        this.playlistEditorListItemDeleteButton = playlistEditorListItemDeleteButton;
        this.playlistEditorListItemTextView = playlistEditorListItemTextView;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootLayout;
    }
}
