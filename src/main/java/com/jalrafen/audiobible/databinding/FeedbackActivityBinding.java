/*
 * Binds the feedback screen. inflate builds R.layout.feedback_activity with no parent, and bind
 * finds six required children under the root and passes them, with the root LinearLayout, to the
 * constructor. The children are the email and feedback EditTexts, the send Button, the logs
 * CheckBox, the ProgressBar and the Toolbar. If a child is missing, bind reports it through
 * ViewBindingErrors and does not build the binding, and inflate returns bind's result directly.
 */
package com.jalrafen.audiobible.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.dortefen.lcmbible.R;

import unnamed.ViewBindingErrors;

/**
 * Views of feedback_activity.xml, as its callers use them; getRoot returns the root LinearLayout.
 */
public final class FeedbackActivityBinding implements ViewBinding {
    @NonNull
    public final LinearLayout rootLayout;

    @NonNull
    public final EditText feedbackEmailAddress;

    @NonNull
    public final Button sendFeedbackButton;

    @NonNull
    public final CheckBox sendLogsCheckbox;

    @NonNull
    public final ProgressBar sendingProgress;

    @NonNull
    public final Toolbar toolbar;

    @NonNull
    public final EditText userFeedback;

    public FeedbackActivityBinding(
            @NonNull LinearLayout rootLayout,
            @NonNull EditText feedbackEmailAddress,
            @NonNull Button sendFeedbackButton,
            @NonNull CheckBox sendLogsCheckbox,
            @NonNull ProgressBar sendingProgress,
            @NonNull Toolbar toolbar,
            @NonNull EditText userFeedback
    ) {
        this.rootLayout = rootLayout;
        this.feedbackEmailAddress = feedbackEmailAddress;
        this.sendFeedbackButton = sendFeedbackButton;
        this.sendLogsCheckbox = sendLogsCheckbox;
        this.sendingProgress = sendingProgress;
        this.toolbar = toolbar;
        this.userFeedback = userFeedback;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootLayout;
    }

    /**
     * Takes no parent or attach flag, so the result is a free-standing view tree, such as one
     * handed to an activity as its whole content view.
     */
    public static FeedbackActivityBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent, the inflater has no parent from which to build LayoutParams for the
        // root's layout attributes, and with attachToRoot false it returns the LinearLayout root
        // itself.
        return bind(inflater.inflate(R.layout.feedback_activity, null, false));
    }

    /**
     * Looks up each required child in turn; the first absent one is reported by its resource
     * name and null is returned.
     */
    private static FeedbackActivityBinding bind(@NonNull View root) {
        int id;
        // id is set before every lookup, so after a break it holds the ID of the first child not
        // found. For example, a missing toolbar leaves id at R.id.toolbar, and user_feedback is
        // never looked up.
        missingId: {
            id = R.id.feedback_email_address;
            EditText feedbackEmailAddress = (EditText) ViewBindings.findChildViewById(root, id);
            if (feedbackEmailAddress == null) {
                break missingId;
            }

            id = R.id.send_feedback_button;
            Button sendFeedbackButton = (Button) ViewBindings.findChildViewById(root, id);
            if (sendFeedbackButton == null) {
                break missingId;
            }

            id = R.id.send_logs_checkbox;
            CheckBox sendLogsCheckbox = (CheckBox) ViewBindings.findChildViewById(root, id);
            if (sendLogsCheckbox == null) {
                break missingId;
            }

            id = R.id.sending_progress;
            ProgressBar sendingProgress = (ProgressBar) ViewBindings.findChildViewById(root, id);
            if (sendingProgress == null) {
                break missingId;
            }

            id = R.id.toolbar;
            // This is the androidx appcompat Toolbar type, so a framework Toolbar under this ID
            // fails the cast with ClassCastException.
            Toolbar toolbar = (Toolbar) ViewBindings.findChildViewById(root, id);
            if (toolbar == null) {
                break missingId;
            }

            id = R.id.user_feedback;
            EditText userFeedback = (EditText) ViewBindings.findChildViewById(root, id);
            if (userFeedback == null) {
                break missingId;
            }

            // The root must be a LinearLayout for this cast to succeed, which matches the declared
            // type of rootLayout.
            return new FeedbackActivityBinding((LinearLayout) root, feedbackEmailAddress, sendFeedbackButton, sendLogsCheckbox, sendingProgress, toolbar, userFeedback);
        }
        // Resolves the failed ID to its full package:type/entry name so the report says which of
        // the six children was missing.
        String missingId = root.getResources().getResourceName(id);
        ViewBindingErrors.reportMissingView("Missing required view with ID: ".concat(missingId));
        return null;
    }
}
