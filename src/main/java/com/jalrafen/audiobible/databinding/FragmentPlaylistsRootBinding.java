/*
 * Creates and holds the playlists root screen's views: a tab strip and a ViewPager2 inside a
 * LinearLayout. inflate builds the layout detached, attaches it to the parent if asked, and passes
 * the root to bind. bind looks up the two children by id and builds the binding, or reports the
 * missing one and returns null.
 */
package com.jalrafen.audiobible.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;
import com.google.android.material.tabs.TabLayout;

import org.dortefen.lcmbible.R;

import unnamed.ViewBindingErrors;

/**
 * Views of fragment_playlists_root.xml, as its callers use them; getRoot returns the root LinearLayout.
 */
public final class FragmentPlaylistsRootBinding implements ViewBinding {
    @NonNull
    public final LinearLayout rootLayout;

    @NonNull
    public final TabLayout tabs;

    @NonNull
    public final ViewPager2 viewPager;

    public FragmentPlaylistsRootBinding(
            @NonNull LinearLayout rootLayout,
            @NonNull TabLayout tabs,
            @NonNull ViewPager2 viewPager
    ) {
        this.rootLayout = rootLayout;
        this.tabs = tabs;
        this.viewPager = viewPager;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootLayout;
    }

    public static FragmentPlaylistsRootBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // Passing false makes inflate return the new LinearLayout itself, which bind needs for its
        // cast. Attaching is done afterwards with addView.
        View root = inflater.inflate(R.layout.fragment_playlists_root, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks up each required child in turn; the first absent one is reported by its resource
     * name and null is returned.
     */
    private static FragmentPlaylistsRootBinding bind(@NonNull View root) {
        int id;
        // Each failed lookup breaks out of this block, and only a full set of found views reaches
        // the constructor call inside it.
        missingId: {
            id = R.id.tabs;
            TabLayout tabs = (TabLayout) ViewBindings.findChildViewById(root, id);
            if (tabs == null) {
                break missingId;
            }

            id = R.id.view_pager;
            ViewPager2 viewPager = (ViewPager2) ViewBindings.findChildViewById(root, id);
            if (viewPager == null) {
                break missingId;
            }

            return new FragmentPlaylistsRootBinding((LinearLayout) root, tabs, viewPager);
        }
        // With tabs missing, id is still R.id.tabs, so view_pager is never checked and only tabs
        // is named in the message.
        String missingId = root.getResources().getResourceName(id);
        ViewBindingErrors.reportMissingView("Missing required view with ID: ".concat(missingId));
        return null;
    }
}
