/*
 * Keeps the views of the TV login layout in final fields, under a root typed only as View. They
 * are two EditTexts, four Buttons, three TextViews, two LinearLayout containers and a plain View.
 * The constructor stores the root and these twelve views as given, and nothing here finds or
 * inflates views. Callers reach the input fields, the buttons and the text views through these
 * fields.
 */
package com.jalrafen.audiobible.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

/**
 * Views of activity_tv_login.xml, as its callers use them; getRoot returns the root View.
 */
public final class ActivityTvLoginBinding implements ViewBinding {
    /**
     * Typed as View rather than a layout class, so getRoot returns it without a cast, and the root
     * may be any View subclass.
     */
    @NonNull
    public final View rootLayout;

    @NonNull
    public final TextView tvLoginAccountEmailTextView;

    @NonNull
    public final Button tvLoginChangeLanguage;

    @NonNull
    public final TextView tvLoginCreateHintTextView;

    @NonNull
    public final Button tvLoginDeleteAccountButton;

    @NonNull
    public final LinearLayout tvLoginDetailsContainer;

    @NonNull
    public final EditText tvLoginEmailEditText;

    @NonNull
    public final LinearLayout tvLoginInputContainer;

    /**
     * A plain View with no more specific type, so only generic View properties such as visibility
     * and background apply to it.
     */
    @NonNull
    public final View tvLoginPanelSeparator;

    @NonNull
    public final EditText tvLoginPasswordEditText;

    @NonNull
    public final Button tvLoginSignInButton;

    @NonNull
    public final Button tvLoginSignOutButton;

    @NonNull
    public final TextView tvLoginVersionTextView;

    public ActivityTvLoginBinding(
            @NonNull View rootLayout,
            @NonNull TextView tvLoginAccountEmailTextView,
            @NonNull Button tvLoginChangeLanguage,
            @NonNull TextView tvLoginCreateHintTextView,
            @NonNull Button tvLoginDeleteAccountButton,
            @NonNull LinearLayout tvLoginDetailsContainer,
            @NonNull EditText tvLoginEmailEditText,
            @NonNull LinearLayout tvLoginInputContainer,
            @NonNull View tvLoginPanelSeparator,
            @NonNull EditText tvLoginPasswordEditText,
            @NonNull Button tvLoginSignInButton,
            @NonNull Button tvLoginSignOutButton,
            @NonNull TextView tvLoginVersionTextView
    ) {
        this.rootLayout = rootLayout;
        this.tvLoginAccountEmailTextView = tvLoginAccountEmailTextView;
        this.tvLoginChangeLanguage = tvLoginChangeLanguage;
        this.tvLoginCreateHintTextView = tvLoginCreateHintTextView;
        this.tvLoginDeleteAccountButton = tvLoginDeleteAccountButton;
        this.tvLoginDetailsContainer = tvLoginDetailsContainer;
        this.tvLoginEmailEditText = tvLoginEmailEditText;
        this.tvLoginInputContainer = tvLoginInputContainer;
        this.tvLoginPanelSeparator = tvLoginPanelSeparator;
        this.tvLoginPasswordEditText = tvLoginPasswordEditText;
        this.tvLoginSignInButton = tvLoginSignInButton;
        this.tvLoginSignOutButton = tvLoginSignOutButton;
        this.tvLoginVersionTextView = tvLoginVersionTextView;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootLayout;
    }
}
