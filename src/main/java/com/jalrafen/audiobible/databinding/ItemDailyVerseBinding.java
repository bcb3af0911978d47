/*
 * Binds a daily verse item made of one ComposeView created in code rather than inflated from XML.
 * The constructor stores the root and content views and points referenceComposeView at the content
 * view. inflate passes the same instance for both arguments, so after inflate all three fields
 * refer to one view.
 */
package com.jalrafen.audiobible.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.compose.ui.platform.ComposeView;
import androidx.viewbinding.ViewBinding;

public final class ItemDailyVerseBinding implements ViewBinding {
    public final ComposeView rootView;

    public final ComposeView verseComposeView;

    /** The adapter's name for verseComposeView. */
    public final ComposeView referenceComposeView;

    public ItemDailyVerseBinding(
            @NonNull ComposeView rootView,
            @NonNull ComposeView verseComposeView
    ) {
        this.rootView = rootView;
        this.verseComposeView = verseComposeView;
        this.referenceComposeView = verseComposeView;
    }

    /** The card is a single ComposeView, which is both root and content. */
    @NonNull
    public static ItemDailyVerseBinding inflate(@NonNull android.view.LayoutInflater inflater,
            @androidx.annotation.Nullable android.view.ViewGroup parent, boolean attachToParent) {
        // Built from the inflater's context; no layout resource is read, so there are no ids to
        // look up or report.
        ComposeView view = new ComposeView(inflater.getContext());
        if (attachToParent) {
            parent.addView(view);
        }
        return new ItemDailyVerseBinding(view, view);
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }
}
