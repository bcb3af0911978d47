/*
 * Binds the recent-playlist menu entry. inflate builds R.layout.dynamic_menu_recent_playlist, and
 * bind looks up the title, section and PercentageView children and passes them, with the
 * FrameLayout root, to the constructor. Unlike lookups that report a missing child, this bind is
 * public and can be applied to any view a caller already has. It looks children up with plain
 * findViewById and never calls ViewBindingErrors.
 */
package com.jalrafen.audiobible.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jalrafen.audiobible.widget.PercentageView;

import org.dortefen.lcmbible.R;

/**
 * Views of dynamic_menu_recent_playlist.xml: the last playlist's title, section and progress.
 */
public final class DynamicMenuRecentPlaylistBinding implements ViewBinding {
    @NonNull
    public final FrameLayout rootView;
    @NonNull
    public final TextView dynamicMenuRecentPlaylistTitle;
    @NonNull
    public final TextView dynamicMenuRecentPlaylistSection;
    @NonNull
    public final PercentageView dynamicMenuRecentPlaylistPercentageView;

    public DynamicMenuRecentPlaylistBinding(@NonNull FrameLayout rootView, @NonNull TextView dynamicMenuRecentPlaylistTitle,
            @NonNull TextView dynamicMenuRecentPlaylistSection, @NonNull PercentageView dynamicMenuRecentPlaylistPercentageView) {
        this.rootView = rootView;
        this.dynamicMenuRecentPlaylistTitle = dynamicMenuRecentPlaylistTitle;
        this.dynamicMenuRecentPlaylistSection = dynamicMenuRecentPlaylistSection;
        this.dynamicMenuRecentPlaylistPercentageView = dynamicMenuRecentPlaylistPercentageView;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static DynamicMenuRecentPlaylistBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // The parent is given so the root's layout attributes fit it, while attachToRoot false
        // makes the call return the FrameLayout root, which bind needs.
        View root = inflater.inflate(R.layout.dynamic_menu_recent_playlist, parent, false);
        // This needs a non-null parent when attachToParent is true, because addView is called on
        // it directly.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DynamicMenuRecentPlaylistBinding bind(@NonNull View rootView) {
        // Each child is found with findViewById and cast to its field type. A view of another type
        // under one of these IDs, or a root that is not a FrameLayout, throws ClassCastException
        // here.
        return new DynamicMenuRecentPlaylistBinding((FrameLayout) rootView,
                (TextView) rootView.findViewById(R.id.dynamic_menu_recent_playlist_title),
                (TextView) rootView.findViewById(R.id.dynamic_menu_recent_playlist_section),
                (PercentageView) rootView.findViewById(R.id.dynamic_menu_recent_playlist_percentage_view));
    }
}
