/*
 * Inflates the main layout and gathers nine required children under a DrawerLayout root into typed
 * fields. inflate passes the unattached tree to bind, which looks up the bottom tab container, six
 * tab views, the player menu fragment container and a spacer by id, in that order. An absent child
 * ends the lookup, is reported by resource name through ViewBindingErrors and makes bind, and so
 * inflate, return null; otherwise the constructor only stores the views.
 */
package com.jalrafen.audiobible.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Space;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.dortefen.lcmbible.R;

import unnamed.ViewBindingErrors;

/**
 * Views of activity_main.xml, as its callers use them; getRoot returns the root DrawerLayout.
 */
public final class ActivityMainBinding implements ViewBinding {
    @NonNull
    public final DrawerLayout drawerLayout;

    @NonNull
    public final LinearLayout bottomTabs;

    @NonNull
    public final LinearLayout mainTabBible;

    @NonNull
    public final LinearLayout mainTabHome;

    @NonNull
    public final LinearLayout mainTabPlaylists;

    @NonNull
    public final LinearLayout mainTabSchedules;

    @NonNull
    public final LinearLayout mainTabStudy;

    @NonNull
    public final LinearLayout mainTabUserContent;

    @NonNull
    public final FragmentContainerView playerMenuFragment;

    @NonNull
    public final Space tabsMarginSpacer;

    public ActivityMainBinding(
            @NonNull DrawerLayout drawerLayout,
            @NonNull LinearLayout bottomTabs,
            @NonNull LinearLayout mainTabBible,
            @NonNull LinearLayout mainTabHome,
            @NonNull LinearLayout mainTabPlaylists,
            @NonNull LinearLayout mainTabSchedules,
            @NonNull LinearLayout mainTabStudy,
            @NonNull LinearLayout mainTabUserContent,
            @NonNull FragmentContainerView playerMenuFragment,
            @NonNull Space tabsMarginSpacer
    ) {
        this.drawerLayout = drawerLayout;
        this.bottomTabs = bottomTabs;
        this.mainTabBible = mainTabBible;
        this.mainTabHome = mainTabHome;
        this.mainTabPlaylists = mainTabPlaylists;
        this.mainTabSchedules = mainTabSchedules;
        this.mainTabStudy = mainTabStudy;
        this.mainTabUserContent = mainTabUserContent;
        this.playerMenuFragment = playerMenuFragment;
        this.tabsMarginSpacer = tabsMarginSpacer;
    }

    @Override
    @NonNull
    public View getRoot() {
        return drawerLayout;
    }

    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent is given, so the root's own layout parameters are not applied and the tree is
        // not attached anywhere.
        return bind(inflater.inflate(R.layout.activity_main, null, false));
    }

    /**
     * Looks up each required child in turn; the first absent one is reported by its resource
     * name and null is returned.
     */
    private static ActivityMainBinding bind(@NonNull View root) {
        // Set before each lookup, so after a break it names the child that was absent.
        int id;
        // The label and the String declared after the block share a name; Java keeps label names
        // apart from variable names, so both compile. Breaking out skips the return.
        missingId: {
            id = R.id.bottom_tabs;
            LinearLayout bottomTabs = (LinearLayout) ViewBindings.findChildViewById(root, id);
            if (bottomTabs == null) {
                break missingId;
            }

            id = R.id.main_tab_bible;
            LinearLayout mainTabBible = (LinearLayout) ViewBindings.findChildViewById(root, id);
            if (mainTabBible == null) {
                break missingId;
            }

            id = R.id.main_tab_home;
            LinearLayout mainTabHome = (LinearLayout) ViewBindings.findChildViewById(root, id);
            if (mainTabHome == null) {
                break missingId;
            }

            id = R.id.main_tab_playlists;
            LinearLayout mainTabPlaylists = (LinearLayout) ViewBindings.findChildViewById(root, id);
            if (mainTabPlaylists == null) {
                break missingId;
            }

            id = R.id.main_tab_schedules;
            LinearLayout mainTabSchedules = (LinearLayout) ViewBindings.findChildViewById(root, id);
            if (mainTabSchedules == null) {
                break missingId;
            }

            id = R.id.main_tab_study;
            LinearLayout mainTabStudy = (LinearLayout) ViewBindings.findChildViewById(root, id);
            if (mainTabStudy == null) {
                break missingId;
            }

            id = R.id.main_tab_user_content;
            LinearLayout mainTabUserContent = (LinearLayout) ViewBindings.findChildViewById(root, id);
            if (mainTabUserContent == null) {
                break missingId;
            }

            id = R.id.player_menu_fragment;
            // A view of another class under this id makes the cast throw ClassCastException rather
            // than being reported as absent.
            FragmentContainerView playerMenuFragment = (FragmentContainerView) ViewBindings.findChildViewById(root, id);
            if (playerMenuFragment == null) {
                break missingId;
            }

            id = R.id.tabs_margin_spacer;
            Space tabsMarginSpacer = (Space) ViewBindings.findChildViewById(root, id);
            if (tabsMarginSpacer == null) {
                break missingId;
            }

            // Reached only when all nine lookups succeed, and the root must be a DrawerLayout.
            // Example: with main_tab_study absent, bottom_tabs and the four tabs before it are
            // found, the sixth lookup breaks, and the message names main_tab_study.
            return new ActivityMainBinding((DrawerLayout) root, bottomTabs, mainTabBible, mainTabHome, mainTabPlaylists, mainTabSchedules, mainTabStudy, mainTabUserContent, playerMenuFragment, tabsMarginSpacer);
        }
        // getResourceName returns the package:type/entry form of the id for the message.
        String missingId = root.getResources().getResourceName(id);
        ViewBindingErrors.reportMissingView("Missing required view with ID: ".concat(missingId));
        // Callers of inflate receive this null and must check for it.
        return null;
    }
}
