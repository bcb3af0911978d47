/*
 * Inflates the study tree layout into a StudyTreeView and exposes its navigation bar, back,
 * forward and close buttons, title views, splitter and styleable web view. inflate adds the root
 * to the parent first, then finds each child by id in a fixed nested order, keeping id on the
 * current lookup so a miss reports that view's name. A binding is built only when all nine lookups
 * succeed, the shadow included.
 */
package com.jalrafen.audiobible.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalrafen.audiobible.view.StudyTreeView;
import com.jalrafen.audiobible.view.StyleableWebView;

import org.dortefen.lcmbible.R;

import unnamed.ViewBindingErrors;

/**
 * Each field is set once in the constructor and refers to a view inside rootView.
 */
public final class StudyTreeBinding implements ViewBinding {
    public final ImageButton backButton;
    public final ImageButton closeButton;
    public final ImageButton forwardButton;
    public final RelativeLayout navBar;
    public final LinearLayout navTitleLayout;
    public final TextView navTitleTextView;
    public final LinearLayout rootView;
    public final RelativeLayout splitter;
    public final StyleableWebView webView;

    public StudyTreeBinding(LinearLayout rootView, ImageButton backButton, RelativeLayout navBar, ImageButton closeButton, ImageButton forwardButton, LinearLayout navTitleLayout, TextView navTitleTextView, RelativeLayout splitter, StyleableWebView webView) {
        this.rootView = rootView;
        this.backButton = backButton;
        this.navBar = navBar;
        this.closeButton = closeButton;
        this.forwardButton = forwardButton;
        this.navTitleLayout = navTitleLayout;
        this.navTitleTextView = navTitleTextView;
        this.splitter = splitter;
        this.webView = webView;
    }

    @Override // androidx.viewbinding.ViewBinding
    public final View getRoot() {
        return this.rootView;
    }

    public static StudyTreeBinding inflate(LayoutInflater inflater, StudyTreeView parent) {
        // attachToRoot is false, so inflation only uses parent for layout parameters; the explicit
        // addView that follows does the attaching.
        View rootView = inflater.inflate(R.layout.study_tree, parent, false);
        // The root is added before any lookup, so it stays in the parent even when a required
        // child is missing and no binding is built.
        parent.addView(rootView);
        // id tracks the lookup in progress; if, say, the close button is absent, id is
        // tree_nav_close_button when the chain falls through.
        int id = R.id.tree_nav_back_button;
        ImageButton backButton = (ImageButton) ViewBindings.findChildViewById(rootView, R.id.tree_nav_back_button);
        if (backButton != null) {
            id = R.id.tree_nav_bar;
            RelativeLayout navBar = (RelativeLayout) ViewBindings.findChildViewById(rootView, R.id.tree_nav_bar);
            if (navBar != null) {
                id = R.id.tree_nav_bottom_shadow;
                // The shadow view is required but not kept in the binding.
                if ((ImageView) ViewBindings.findChildViewById(rootView, R.id.tree_nav_bottom_shadow) != null) {
                    id = R.id.tree_nav_close_button;
                    ImageButton closeButton = (ImageButton) ViewBindings.findChildViewById(rootView, R.id.tree_nav_close_button);
                    if (closeButton != null) {
                        id = R.id.tree_nav_forward_button;
                        ImageButton forwardButton = (ImageButton) ViewBindings.findChildViewById(rootView, R.id.tree_nav_forward_button);
                        if (forwardButton != null) {
                            id = R.id.tree_nav_title;
                            LinearLayout navTitleLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.tree_nav_title);
                            if (navTitleLayout != null) {
                                id = R.id.tree_nav_title_textview;
                                TextView navTitleTextView = (TextView) ViewBindings.findChildViewById(rootView, R.id.tree_nav_title_textview);
                                if (navTitleTextView != null) {
                                    id = R.id.tree_splitter;
                                    RelativeLayout splitter = (RelativeLayout) ViewBindings.findChildViewById(rootView, R.id.tree_splitter);
                                    if (splitter != null) {
                                        id = R.id.tree_webview;
                                        StyleableWebView webView = (StyleableWebView) ViewBindings.findChildViewById(rootView, R.id.tree_webview);
                                        if (webView != null) {
                                            // Casting the root to LinearLayout relies on the
                                            // layout's top-level element being one.
                                            return new StudyTreeBinding((LinearLayout) rootView, backButton, navBar, closeButton, forwardButton, navTitleLayout, navTitleTextView, splitter, webView);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Only reached after a null lookup; the null below is returned only if fail comes back.
        ViewBindingErrors.fail("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
        return null;
    }
}
