/*
 * Holds typed references to the views of the login layout so callers need no per-view lookups.
 * inflate creates the view tree with no parent and passes its root to bind. bind finds each of the
 * fifteen required children by ID, in a fixed order, and builds the binding only once all of them
 * are found. The root becomes rootLayout, which getRoot returns, and every field is final and set
 * once in the constructor, so a binding always describes a single inflated tree. When a child is
 * absent, bind stops at it and hands its resource name to reportMissingView instead of producing a
 * partial binding.
 */
package com.jalrafen.audiobible.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.dortefen.lcmbible.R;

import unnamed.ViewBindingErrors;

/**
 * Views of identity_activity_login.xml, as its callers use them; getRoot returns the root RelativeLayout.
 */
public final class IdentityActivityLoginBinding implements ViewBinding {
    /**
     * The inflated root itself, not found by ID. bind fills it by casting the root view, so the
     * layout's top element must be a RelativeLayout or that cast throws ClassCastException.
     */
    @NonNull
    public final RelativeLayout rootLayout;

    @NonNull
    public final LinearLayout authContainer;

    @NonNull
    public final Button buttonPrivacyAndTerms;

    @NonNull
    public final Button buttonContactUs;

    @NonNull
    public final Button buttonSkipLogin;

    @NonNull
    public final LinearLayout errorContainer;

    @NonNull
    public final TextView errorDescription;

    @NonNull
    public final ScrollView identityLoginScrollView;

    @NonNull
    public final LinearLayout loadingContainer;

    @NonNull
    public final TextView loadingDescription;

    @NonNull
    public final Button retry;

    @NonNull
    public final Button startAuth;

    @NonNull
    public final Button startAuthApple;

    @NonNull
    public final Button startAuthFacebook;

    @NonNull
    public final Button startAuthGoogle;

    @NonNull
    public final Button startAuthNaver;

    public IdentityActivityLoginBinding(
            @NonNull RelativeLayout rootLayout,
            @NonNull LinearLayout authContainer,
            @NonNull Button buttonPrivacyAndTerms,
            @NonNull Button buttonContactUs,
            @NonNull Button buttonSkipLogin,
            @NonNull LinearLayout errorContainer,
            @NonNull TextView errorDescription,
            @NonNull ScrollView identityLoginScrollView,
            @NonNull LinearLayout loadingContainer,
            @NonNull TextView loadingDescription,
            @NonNull Button retry,
            @NonNull Button startAuth,
            @NonNull Button startAuthApple,
            @NonNull Button startAuthFacebook,
            @NonNull Button startAuthGoogle,
            @NonNull Button startAuthNaver
    ) {
        this.rootLayout = rootLayout;
        this.authContainer = authContainer;
        this.buttonPrivacyAndTerms = buttonPrivacyAndTerms;
        this.buttonContactUs = buttonContactUs;
        this.buttonSkipLogin = buttonSkipLogin;
        this.errorContainer = errorContainer;
        this.errorDescription = errorDescription;
        this.identityLoginScrollView = identityLoginScrollView;
        this.loadingContainer = loadingContainer;
        this.loadingDescription = loadingDescription;
        this.retry = retry;
        this.startAuth = startAuth;
        this.startAuthApple = startAuthApple;
        this.startAuthFacebook = startAuthFacebook;
        this.startAuthGoogle = startAuthGoogle;
        this.startAuthNaver = startAuthNaver;
    }

    /**
     * Returns the same root object on every call; it is the top of the tree that holds every other
     * field's view.
     */
    @Override
    @NonNull
    public View getRoot() {
        return rootLayout;
    }

    /**
     * Inflates with a null parent and attachToRoot false. LayoutInflater therefore resolves no
     * layout params for the root and attaches nothing, so the caller places the returned root
     * itself. The result is null whenever bind finds a child missing and reportMissingView
     * returns, so it must be checked before use.
     */
    public static IdentityActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
        return bind(inflater.inflate(R.layout.identity_activity_login, null, false));
    }

    /**
     * Looks up each required child in turn; the first absent one is reported by its resource
     * name and null is returned.
     */
    private static IdentityActivityLoginBinding bind(@NonNull View root) {
        // Set before each search, so that after a break it still holds the ID of the view that was
        // not found.
        int id;
        // Any failed lookup breaks out of this labeled block, skipping the constructor call and
        // landing at the report below. The block's end is never reached by falling through, only
        // left by return or break.
        missingId: {
            // Lookups run in field order, so if several children are absent only the first one in
            // this order is reported. For example, with both retry and startAuth missing, id is
            // left as R.id.retry.
            id = R.id.auth_container;
            // Each cast assumes the layout declares that view class. A view with this ID but of
            // another class throws ClassCastException here rather than yielding null.
            LinearLayout authContainer = (LinearLayout) ViewBindings.findChildViewById(root, id);
            if (authContainer == null) {
                break missingId;
            }

            id = R.id.buttonPrivacyAndTerms;
            Button buttonPrivacyAndTerms = (Button) ViewBindings.findChildViewById(root, id);
            if (buttonPrivacyAndTerms == null) {
                break missingId;
            }

            id = R.id.button_contact_us;
            Button buttonContactUs = (Button) ViewBindings.findChildViewById(root, id);
            if (buttonContactUs == null) {
                break missingId;
            }

            id = R.id.button_skip_login;
            Button buttonSkipLogin = (Button) ViewBindings.findChildViewById(root, id);
            if (buttonSkipLogin == null) {
                break missingId;
            }

            id = R.id.error_container;
            LinearLayout errorContainer = (LinearLayout) ViewBindings.findChildViewById(root, id);
            if (errorContainer == null) {
                break missingId;
            }

            id = R.id.error_description;
            TextView errorDescription = (TextView) ViewBindings.findChildViewById(root, id);
            if (errorDescription == null) {
                break missingId;
            }

            id = R.id.identity_login_scroll_view;
            ScrollView identityLoginScrollView = (ScrollView) ViewBindings.findChildViewById(root, id);
            if (identityLoginScrollView == null) {
                break missingId;
            }

            id = R.id.loading_container;
            LinearLayout loadingContainer = (LinearLayout) ViewBindings.findChildViewById(root, id);
            if (loadingContainer == null) {
                break missingId;
            }

            id = R.id.loading_description;
            TextView loadingDescription = (TextView) ViewBindings.findChildViewById(root, id);
            if (loadingDescription == null) {
                break missingId;
            }

            id = R.id.retry;
            Button retry = (Button) ViewBindings.findChildViewById(root, id);
            if (retry == null) {
                break missingId;
            }

            id = R.id.start_auth;
            Button startAuth = (Button) ViewBindings.findChildViewById(root, id);
            if (startAuth == null) {
                break missingId;
            }

            id = R.id.start_auth_apple;
            Button startAuthApple = (Button) ViewBindings.findChildViewById(root, id);
            if (startAuthApple == null) {
                break missingId;
            }

            id = R.id.start_auth_facebook;
            Button startAuthFacebook = (Button) ViewBindings.findChildViewById(root, id);
            if (startAuthFacebook == null) {
                break missingId;
            }

            id = R.id.start_auth_google;
            Button startAuthGoogle = (Button) ViewBindings.findChildViewById(root, id);
            if (startAuthGoogle == null) {
                break missingId;
            }

            id = R.id.start_auth_naver;
            Button startAuthNaver = (Button) ViewBindings.findChildViewById(root, id);
            if (startAuthNaver == null) {
                break missingId;
            }

            // Reached only after all fifteen lookups succeed. The root is cast rather than
            // searched because it is the tree's top view, not one of its children.
            return new IdentityActivityLoginBinding((RelativeLayout) root, authContainer, buttonPrivacyAndTerms, buttonContactUs, buttonSkipLogin, errorContainer, errorDescription, identityLoginScrollView, loadingContainer, loadingDescription, retry, startAuth, startAuthApple, startAuthFacebook, startAuthGoogle, startAuthNaver);
        }
        // Turns the numeric ID left by the failed step into its full resource name, of the form
        // package:id/entry, such as one ending in id/retry, so the message names the view.
        String missingId = root.getResources().getResourceName(id);
        // If this call returns rather than throwing, control falls through to the null result.
        ViewBindingErrors.reportMissingView("Missing required view with ID: ".concat(missingId));
        return null;
    }
}
