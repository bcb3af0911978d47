/*
 * Holds typed references to the login screen views: the email and password inputs with their
 * TextInputLayouts, and two MaterialButtons. The constructor only stores what it is given; no
 * method here finds or inflates views, so the caller supplies all seven.
 */
package com.jalrafen.audiobible.databinding;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Views of activity_login.xml, as its callers use them; getRoot returns the root RelativeLayout.
 */
public final class ActivityLoginBinding implements ViewBinding {
    @NonNull
    public final RelativeLayout rootLayout;

    @NonNull
    public final MaterialButton createAccountButton;

    @NonNull
    public final TextInputEditText email;

    /**
     * Unlike AcountCreatorBinding, both inputs here also have a TextInputLayout field.
     */
    @NonNull
    public final TextInputLayout emailLayout;

    @NonNull
    public final MaterialButton emailSignInButton;

    @NonNull
    public final TextInputEditText password;

    @NonNull
    public final TextInputLayout passwordLayout;

    public ActivityLoginBinding(
            @NonNull RelativeLayout rootLayout,
            @NonNull MaterialButton createAccountButton,
            @NonNull TextInputEditText email,
            @NonNull TextInputLayout emailLayout,
            @NonNull MaterialButton emailSignInButton,
            @NonNull TextInputEditText password,
            @NonNull TextInputLayout passwordLayout
    ) {
        // Final and set once, so each field names the same view for the binding's whole life.
        this.rootLayout = rootLayout;
        this.createAccountButton = createAccountButton;
        this.email = email;
        this.emailLayout = emailLayout;
        this.emailSignInButton = emailSignInButton;
        this.password = password;
        this.passwordLayout = passwordLayout;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootLayout;
    }
}
