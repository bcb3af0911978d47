/*
 * Holds a RelativeLayout root and three child views, an FSImageView and two TextViews, under final
 * fields. Nothing here inflates or looks up views: instances come only from the constructor, which
 * takes views the caller already has, and getRoot returns the root it was given.
 */
package com.jalrafen.audiobible.databinding;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.jalrafen.audiobible.widget.FSImageView;

/**
 * Views of org_picker_item.xml, as its callers use them; getRoot returns the root RelativeLayout.
 */
public final class OrgPickerItemBinding implements ViewBinding {
    @NonNull
    public final RelativeLayout rootLayout;

    @NonNull
    public final FSImageView orgItemImage;

    @NonNull
    public final TextView orgItemSubTitle;

    @NonNull
    public final TextView orgItemTitle;

    /**
     * Performs no checks, so a caller must pass non-null views from the same tree for getRoot and
     * the child fields to agree.
     */
    public OrgPickerItemBinding(
            @NonNull RelativeLayout rootLayout,
            @NonNull FSImageView orgItemImage,
            @NonNull TextView orgItemSubTitle,
            @NonNull TextView orgItemTitle
    ) {
        this.rootLayout = rootLayout;
        this.orgItemImage = orgItemImage;
        this.orgItemSubTitle = orgItemSubTitle;
        this.orgItemTitle = orgItemTitle;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootLayout;
    }
}
