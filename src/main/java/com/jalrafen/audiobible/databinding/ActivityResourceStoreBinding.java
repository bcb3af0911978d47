/*
 * Holds the three views of the resource store layout in final fields that the constructor sets
 * once: a root LinearLayout, a TabLayout and a ViewPager2. The calling screen reaches the tabs and
 * the pager through these fields without lookups. The constructor stores its arguments as given,
 * and no view is searched for or created here.
 */
package com.jalrafen.audiobible.databinding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewpager2.widget.ViewPager2;
import com.google.android.material.tabs.TabLayout;

/**
 * Views of activity_resource_store.xml, as its callers use them; getRoot returns the root LinearLayout.
 */
public final class ActivityResourceStoreBinding implements ViewBinding {
    @NonNull
    public final LinearLayout rootLayout;

    @NonNull
    public final TabLayout episodesTabLayout;

    @NonNull
    public final ViewPager2 resourceStoreViewPager;

    public ActivityResourceStoreBinding(
            @NonNull LinearLayout rootLayout,
            @NonNull TabLayout episodesTabLayout,
            @NonNull ViewPager2 resourceStoreViewPager
    ) {
        this.rootLayout = rootLayout;
        this.episodesTabLayout = episodesTabLayout;
        this.resourceStoreViewPager = resourceStoreViewPager;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootLayout;
    }
}
