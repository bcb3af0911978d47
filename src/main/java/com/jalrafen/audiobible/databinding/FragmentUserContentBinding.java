/*
 * Has no views to bind; the only member, getRoot, always returns null.
 */
package com.jalrafen.audiobible.databinding;

import android.view.View;

import androidx.viewbinding.ViewBinding;

public final class FragmentUserContentBinding implements ViewBinding {
    @Override
    public View getRoot() {
        return null;
    }
}
