/*
 * Binds the four required children of the message topic row layout, plus its LinearLayout root, to
 * final fields. inflate builds the row against an optional parent, attaches it only when asked,
 * and passes the root to bind. bind looks up each child by ID in a fixed order and constructs the
 * binding only when all four are present. A missing child stops the lookups, and its resource name
 * goes to reportMissingView in place of a binding.
 */
package com.jalrafen.audiobible.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.dortefen.lcmbible.R;

import unnamed.ViewBindingErrors;

/**
 * Views of message_topic_row.xml, as its callers use them; getRoot returns the root LinearLayout.
 */
public final class MessageTopicRowBinding implements ViewBinding {
    @NonNull
    public final LinearLayout rootLayout;

    @NonNull
    public final TextView optionDescription;

    @NonNull
    public final SwitchCompat optionSwitch;

    @NonNull
    public final TextView optiontitle;

    @NonNull
    public final TextView topicLanguageTextView;

    public MessageTopicRowBinding(
            @NonNull LinearLayout rootLayout,
            @NonNull TextView optionDescription,
            @NonNull SwitchCompat optionSwitch,
            @NonNull TextView optiontitle,
            @NonNull TextView topicLanguageTextView
    ) {
        this.rootLayout = rootLayout;
        this.optionDescription = optionDescription;
        this.optionSwitch = optionSwitch;
        this.optiontitle = optiontitle;
        this.topicLanguageTextView = topicLanguageTextView;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootLayout;
    }

    public static MessageTopicRowBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // Passing parent while keeping attachToRoot false lets LayoutInflater build the root's
        // layout params from the parent without adding it, so attachment stays under
        // attachToParent's control.
        View root = inflater.inflate(R.layout.message_topic_row, parent, false);
        // A true attachToParent needs a non-null parent, since addView is called on it; with a
        // null parent only false is usable.
        if (attachToParent) {
            parent.addView(root);
        }
        // The row is already attached when bind runs, so a missing child is reported while the row
        // sits in parent.
        return bind(root);
    }

    /**
     * Looks up each required child in turn; the first absent one is reported by its resource
     * name and null is returned.
     */
    private static MessageTopicRowBinding bind(@NonNull View root) {
        // Holds the ID of the search in progress, so after a break it names the absent view.
        int id;
        missingId: {
            id = R.id.option_description;
            TextView optionDescription = (TextView) ViewBindings.findChildViewById(root, id);
            if (optionDescription == null) {
                break missingId;
            }

            id = R.id.option_switch;
            // The layout must declare this view as a SwitchCompat; a view of another class with
            // this ID fails the cast with ClassCastException.
            SwitchCompat optionSwitch = (SwitchCompat) ViewBindings.findChildViewById(root, id);
            if (optionSwitch == null) {
                break missingId;
            }

            id = R.id.optiontitle;
            TextView optiontitle = (TextView) ViewBindings.findChildViewById(root, id);
            if (optiontitle == null) {
                break missingId;
            }

            id = R.id.topic_language_text_view;
            TextView topicLanguageTextView = (TextView) ViewBindings.findChildViewById(root, id);
            if (topicLanguageTextView == null) {
                break missingId;
            }

            // All four were found. The root is cast to LinearLayout, which the layout's top
            // element must be.
            return new MessageTopicRowBinding((LinearLayout) root, optionDescription, optionSwitch, optiontitle, topicLanguageTextView);
        }
        // Converts the ID left by the failed step into its resource name for the message.
        String missingId = root.getResources().getResourceName(id);
        ViewBindingErrors.reportMissingView("Missing required view with ID: ".concat(missingId));
        return null;
    }
}
