/*
 * Binds list_section_header: a RelativeLayout root with a required divider and text view. inflate
 * expands the layout without attaching it, then checks the divider and the text view in turn. On
 * the first missing one it reports the resource name through ViewBindingErrors.reportMissingView
 * and returns null. Only when both exist is the root cast and the binding built.
 */
package com.jalrafen.audiobible.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.dortefen.lcmbible.R;

import unnamed.ViewBindingErrors;

public final class ListSectionHeaderBinding implements ViewBinding {
    public final RelativeLayout rootLayout;

    public final View dividerView;

    public final TextView textView;

    public ListSectionHeaderBinding(
            @NonNull RelativeLayout rootLayout,
            @NonNull View dividerView,
            @NonNull TextView textView
    ) {
        this.rootLayout = rootLayout;
        this.dividerView = dividerView;
        this.textView = textView;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootLayout;
    }

    public static ListSectionHeaderBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent) {
        View root = inflater.inflate(R.layout.list_section_header, parent, false);

        int id;
        missingId: {
            // The divider is taken as a plain View, so any view type under that id satisfies it;
            // the text view is cast to TextView, which throws ClassCastException for another type.
            id = R.id.list_section_header_divider;
            View dividerView = ViewBindings.findChildViewById(root, id);
            if (dividerView == null) {
                break missingId;
            }

            id = R.id.list_section_header_text_view;
            TextView textView = (TextView) ViewBindings.findChildViewById(root, id);
            if (textView == null) {
                break missingId;
            }

            return new ListSectionHeaderBinding((RelativeLayout) root, dividerView, textView);
        }
        String missingId = root.getResources().getResourceName(id);
        ViewBindingErrors.reportMissingView("Missing required view with ID: ".concat(missingId));
        return null;
    }
}
