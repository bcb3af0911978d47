/*
 * Holds the views of one Bible extension list item in final fields: an FSImageView and three
 * TextViews under a root RelativeLayout. The constructor stores them as given, without lookups. A
 * caller that has built the row then fills it through these fields.
 */
package com.jalrafen.audiobible.databinding;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.jalrafen.audiobible.widget.FSImageView;

/**
 * Views of bible_extension_list_item.xml, as its callers use them; getRoot returns the root RelativeLayout.
 */
public final class BibleExtensionListItemBinding implements ViewBinding {
    @NonNull
    public final RelativeLayout rootLayout;

    @NonNull
    public final FSImageView imageView;

    @NonNull
    public final TextView bibleLinksText;

    @NonNull
    public final TextView descriptionText;

    @NonNull
    public final TextView titleText;

    /**
     * The three TextView parameters share a type, so swapping them compiles and binds silently.
     */
    public BibleExtensionListItemBinding(
            @NonNull RelativeLayout rootLayout,
            @NonNull FSImageView imageView,
            @NonNull TextView bibleLinksText,
            @NonNull TextView descriptionText,
            @NonNull TextView titleText
    ) {
        this.rootLayout = rootLayout;
        this.imageView = imageView;
        this.bibleLinksText = bibleLinksText;
        this.descriptionText = descriptionText;
        this.titleText = titleText;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootLayout;
    }
}
