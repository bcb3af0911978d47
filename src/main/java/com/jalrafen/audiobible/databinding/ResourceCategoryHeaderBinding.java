/*
 * Keeps a RelativeLayout root and its TextView, passed to the public constructor and held in final
 * fields. getRoot returns the RelativeLayout, and building the views is left to the caller.
 */
package com.jalrafen.audiobible.databinding;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class ResourceCategoryHeaderBinding implements ViewBinding {
    public final RelativeLayout rootLayout;

    public final TextView textView;

    public ResourceCategoryHeaderBinding(
            @NonNull RelativeLayout rootLayout,
            @NonNull TextView textView
    ) {
        this.rootLayout = rootLayout;
        this.textView = textView;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootLayout;
    }
}
