/*
 * Holds typed references to the account editing views: the text inputs, the four password-strength
 * views and the organization views. The constructor only stores what it is given; nothing here
 * finds or inflates views, so the caller supplies all fourteen, none of them null.
 */
package com.jalrafen.audiobible.databinding;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import com.jalrafen.audiobible.widget.FSImageView;

/**
 * Views of account_edit.xml, as its callers use them; getRoot returns the root RelativeLayout.
 */
public final class AccountEditBinding implements ViewBinding {
    @NonNull
    public final RelativeLayout rootLayout;

    @NonNull
    public final TextInputEditText editCurrentPassword;

    @NonNull
    public final TextInputEditText editEmailAddress;

    /**
     * The only TextInputLayout here; every other input is exposed only as its TextInputEditText.
     */
    @NonNull
    public final TextInputLayout editEmailAddressLayout;

    @NonNull
    public final TextInputEditText editFirstName;

    @NonNull
    public final TextInputEditText editLastname;

    @NonNull
    public final TextInputEditText editNewPassword;

    @NonNull
    public final FSImageView imageOrganization;

    /**
     * A MaterialCardView here, where AccountDetailsBinding holds a LinearLayout under the same
     * name.
     */
    @NonNull
    public final MaterialCardView organizationDetails;

    /**
     * The four strength views are plain Views, so callers reach them only through View members
     * such as visibility or background.
     */
    @NonNull
    public final View passwordStrengthBad;

    @NonNull
    public final View passwordStrengthGood;

    @NonNull
    public final View passwordStrengthStrong;

    @NonNull
    public final View passwordStrengthWeak;

    /**
     * Despite its name this is a MaterialButton, not a TextView as in AccountDetailsBinding, so
     * button members apply.
     */
    @NonNull
    public final MaterialButton textOrganization;

    public AccountEditBinding(
            @NonNull RelativeLayout rootLayout,
            @NonNull TextInputEditText editCurrentPassword,
            @NonNull TextInputEditText editEmailAddress,
            @NonNull TextInputLayout editEmailAddressLayout,
            @NonNull TextInputEditText editFirstName,
            @NonNull TextInputEditText editLastname,
            @NonNull TextInputEditText editNewPassword,
            @NonNull FSImageView imageOrganization,
            @NonNull MaterialCardView organizationDetails,
            @NonNull View passwordStrengthBad,
            @NonNull View passwordStrengthGood,
            @NonNull View passwordStrengthStrong,
            @NonNull View passwordStrengthWeak,
            @NonNull MaterialButton textOrganization
    ) {
        this.rootLayout = rootLayout;
        this.editCurrentPassword = editCurrentPassword;
        this.editEmailAddress = editEmailAddress;
        this.editEmailAddressLayout = editEmailAddressLayout;
        this.editFirstName = editFirstName;
        this.editLastname = editLastname;
        this.editNewPassword = editNewPassword;
        this.imageOrganization = imageOrganization;
        this.organizationDetails = organizationDetails;
        this.passwordStrengthBad = passwordStrengthBad;
        this.passwordStrengthGood = passwordStrengthGood;
        this.passwordStrengthStrong = passwordStrengthStrong;
        this.passwordStrengthWeak = passwordStrengthWeak;
        this.textOrganization = textOrganization;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootLayout;
    }
}
