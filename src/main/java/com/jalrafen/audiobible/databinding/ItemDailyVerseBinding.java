package com.jalrafen.audiobible.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.compose.ui.platform.ComposeView;
import androidx.viewbinding.ViewBinding;

/**
 * Both fields are ComposeView, so constructor argument order matters. getRoot returns rootView,
 * the first argument.
 */
public final class ItemDailyVerseBinding implements ViewBinding {
    public final ComposeView rootView;

    public final ComposeView verseComposeView;

    public ItemDailyVerseBinding(
            @NonNull ComposeView rootView,
            @NonNull ComposeView verseComposeView
    ) {
        this.rootView = rootView;
        this.verseComposeView = verseComposeView;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }
}
