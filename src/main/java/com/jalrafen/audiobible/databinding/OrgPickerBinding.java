/*
 * Holds a RelativeLayout root and its ListView, stored as given by the public constructor; getRoot
 * returns the RelativeLayout, and no lookup or inflation happens here.
 */
package com.jalrafen.audiobible.databinding;

import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class OrgPickerBinding implements ViewBinding {
    public final RelativeLayout rootLayout;

    public final ListView listView;

    public OrgPickerBinding(@NonNull RelativeLayout rootLayout, @NonNull ListView listView) {
        this.rootLayout = rootLayout;
        this.listView = listView;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootLayout;
    }
}
