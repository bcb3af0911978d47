/*
 * Inflates the messaging-options screen and holds its toolbar and topic list. inflate builds the
 * view tree with no parent and hands it to bind, which finds each child by id and wraps them in
 * one object. When a child is missing, the caller gets null instead of a binding, so the result of
 * inflate needs a null check.
 */
package com.jalrafen.audiobible.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.dortefen.lcmbible.R;

import unnamed.ViewBindingErrors;

/**
 * Views of remote_messaging_options.xml, as its callers use them; getRoot returns the root LinearLayout.
 */
public final class RemoteMessagingOptionsBinding implements ViewBinding {
    @NonNull
    public final LinearLayout rootLayout;

    @NonNull
    public final RecyclerView messageTopicsRecyclerView;

    @NonNull
    public final Toolbar toolbar;

    public RemoteMessagingOptionsBinding(
            @NonNull LinearLayout rootLayout,
            @NonNull RecyclerView messageTopicsRecyclerView,
            @NonNull Toolbar toolbar
    ) {
        this.rootLayout = rootLayout;
        this.messageTopicsRecyclerView = messageTopicsRecyclerView;
        this.toolbar = toolbar;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootLayout;
    }

    public static RemoteMessagingOptionsBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent the inflater has nothing to build layout params from, so the root's
        // layout_ attributes are dropped. Whoever attaches the returned root sets its params.
        return bind(inflater.inflate(R.layout.remote_messaging_options, null, false));
    }

    /**
     * Looks up each required child in turn; the first absent one is reported by its resource
     * name and null is returned.
     */
    private static RemoteMessagingOptionsBinding bind(@NonNull View root) {
        int id;
        // id is declared outside the labelled block so that after a break it still holds the id
        // whose lookup failed. For example, a missing toolbar leaves R.id.toolbar for the report.
        missingId: {
            id = R.id.message_topics_recycler_view;
            RecyclerView messageTopicsRecyclerView = (RecyclerView) ViewBindings.findChildViewById(root, id);
            if (messageTopicsRecyclerView == null) {
                break missingId;
            }

            id = R.id.toolbar;
            Toolbar toolbar = (Toolbar) ViewBindings.findChildViewById(root, id);
            if (toolbar == null) {
                break missingId;
            }

            // The root is cast to LinearLayout without a check, so a layout with another root type
            // throws ClassCastException here.
            return new RemoteMessagingOptionsBinding((LinearLayout) root, messageTopicsRecyclerView, toolbar);
        }
        String missingId = root.getResources().getResourceName(id);
        ViewBindingErrors.reportMissingView("Missing required view with ID: ".concat(missingId));
        return null;
    }
}
