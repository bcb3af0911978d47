/*
 * Binds a root view to its four required children: a TextView, a LinearLayout, a Button and a
 * SwitchCompat. bind is the way in. It finds each child by id below the given root. Only when all
 * four exist does it cast the root to LinearLayout and build the binding through the constructor.
 * Otherwise the first missing child ends the search.
 */
package com.jalrafen.audiobible.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.dortefen.lcmbible.R;

import unnamed.ViewBindingErrors;

/**
 * Views of activity_sync_settings.xml, as its callers use them; getRoot returns the root LinearLayout.
 */
public final class ActivitySyncSettingsBinding implements ViewBinding {
    @NonNull
    public final LinearLayout rootLayout;

    @NonNull
    public final TextView statusText;

    @NonNull
    public final LinearLayout syncGroup;

    @NonNull
    public final Button syncNowButton;

    @NonNull
    public final SwitchCompat syncSwitch;

    public ActivitySyncSettingsBinding(
            @NonNull LinearLayout rootLayout,
            @NonNull TextView statusText,
            @NonNull LinearLayout syncGroup,
            @NonNull Button syncNowButton,
            @NonNull SwitchCompat syncSwitch
    ) {
        this.rootLayout = rootLayout;
        this.statusText = statusText;
        this.syncGroup = syncGroup;
        this.syncNowButton = syncNowButton;
        this.syncSwitch = syncSwitch;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootLayout;
    }

    /**
     * Looks up each required child in turn; the first absent one is reported by its resource
     * name and null is returned.
     */
    public static ActivitySyncSettingsBinding bind(@NonNull View root) {
        // Holds the id last tried, so after a break it still names the child that was absent.
        int id;
        // Breaking out of this labeled block skips the constructor call and falls through to the
        // error report, while the success path returns from inside the block. For example, if
        // status_text exists but sync_group does not, id is R.id.sync_group at the break, and the
        // later two checks never run.
        missingId: {
            id = R.id.status_text;
            TextView statusText = (TextView) ViewBindings.findChildViewById(root, id);
            if (statusText == null) {
                break missingId;
            }

            id = R.id.sync_group;
            LinearLayout syncGroup = (LinearLayout) ViewBindings.findChildViewById(root, id);
            if (syncGroup == null) {
                break missingId;
            }

            id = R.id.sync_now_button;
            Button syncNowButton = (Button) ViewBindings.findChildViewById(root, id);
            if (syncNowButton == null) {
                break missingId;
            }

            id = R.id.sync_switch;
            SwitchCompat syncSwitch = (SwitchCompat) ViewBindings.findChildViewById(root, id);
            if (syncSwitch == null) {
                break missingId;
            }

            // The cast throws ClassCastException if root is not a LinearLayout.
            return new ActivitySyncSettingsBinding((LinearLayout) root, statusText, syncGroup, syncNowButton, syncSwitch);
        }
        // getResourceName gives a full name of the form package:id/entry, so the message
        // identifies the exact id rather than a bare number.
        String missingId = root.getResources().getResourceName(id);
        ViewBindingErrors.reportMissingView("Missing required view with ID: ".concat(missingId));
        return null;
    }
}
