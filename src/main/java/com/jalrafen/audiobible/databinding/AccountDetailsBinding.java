/*
 * Holds typed references to the account details views so callers use fields instead of looking
 * views up by id. The constructor only stores what it is given and no method here finds or
 * inflates views, so whoever builds an instance supplies every view, none of them null.
 */
package com.jalrafen.audiobible.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.jalrafen.audiobible.widget.FSImageView;

/**
 * Views of account_details.xml, as its callers use them; getRoot returns the root RelativeLayout.
 */
public final class AccountDetailsBinding implements ViewBinding {
    @NonNull
    public final RelativeLayout rootLayout;

    @NonNull
    public final FSImageView imageOrganization;

    /**
     * Both separators are plain Views; only View members such as visibility apply to them.
     */
    @NonNull
    public final View labelOptionsLeftSeparator;

    @NonNull
    public final View labelOptionsRightSeparator;

    @NonNull
    public final LinearLayout loginBottomButtons;

    @NonNull
    public final LinearLayout organizationDetails;

    @NonNull
    public final TextView textOrganization;

    /**
     * Typed as a plain View, so only View methods are reachable without a cast.
     */
    @NonNull
    public final View textView;

    @NonNull
    public final TextView textViewEmailAddress;

    @NonNull
    public final TextView textViewName;

    public AccountDetailsBinding(
            @NonNull RelativeLayout rootLayout,
            @NonNull FSImageView imageOrganization,
            @NonNull View labelOptionsLeftSeparator,
            @NonNull View labelOptionsRightSeparator,
            @NonNull LinearLayout loginBottomButtons,
            @NonNull LinearLayout organizationDetails,
            @NonNull TextView textOrganization,
            @NonNull View textView,
            @NonNull TextView textViewEmailAddress,
            @NonNull TextView textViewName
    ) {
        // Fields are final and set once here, so a binding keeps pointing at the same views.
        this.rootLayout = rootLayout;
        this.imageOrganization = imageOrganization;
        this.labelOptionsLeftSeparator = labelOptionsLeftSeparator;
        this.labelOptionsRightSeparator = labelOptionsRightSeparator;
        this.loginBottomButtons = loginBottomButtons;
        this.organizationDetails = organizationDetails;
        this.textOrganization = textOrganization;
        this.textView = textView;
        this.textViewEmailAddress = textViewEmailAddress;
        this.textViewName = textViewName;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootLayout;
    }
}
