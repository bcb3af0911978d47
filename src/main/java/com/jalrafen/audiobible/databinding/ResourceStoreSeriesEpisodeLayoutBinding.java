/*
 * Implements ViewBinding with no stored views; getRoot returns null.
 */
package com.jalrafen.audiobible.databinding;

import android.view.View;

import androidx.viewbinding.ViewBinding;

public final class ResourceStoreSeriesEpisodeLayoutBinding implements ViewBinding {
    @Override // androidx.viewbinding.ViewBinding
    public final View getRoot() {
        return null;
    }
}
