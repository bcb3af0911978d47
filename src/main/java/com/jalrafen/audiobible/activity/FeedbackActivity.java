/*
 * Collects a feedback message, a contact address and an optional log archive, and submits them
 * through LoginManager on a background thread. onCreate builds the view, prefills the address from
 * the signed-in account, and registers a back callback that asks for confirmation before leaving
 * while there is unsent input. sendFeedback checks both fields, opening a dialog that focuses
 * whichever field is empty, then builds a Feedback, shows progress and sets the sending flag. The
 * request's callback either restores the form and shows the error, or toasts and finishes. The
 * sending flag blocks repeat submissions and swallows back presses while a request runs.
 */
package com.jalrafen.audiobible.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.databinding.FeedbackActivityBinding;
import com.jalrafen.audiobible.login.Feedback;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.AnalyticsTracker;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.audiobible.util.InsetsHelper;
import com.jalrafen.audiobible.util.NetworkUtils;

import org.dortefen.lcmbible.R;

public class FeedbackActivity extends BaseActivity
{
    /**
     * Enabled from the start, so it consumes every back press; the screen closes only through
     * finish() or by disabling this callback and dispatching the press again.
     */
    public final OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true)
    {
        @Override
        public final void handleOnBackPressed()
        {
            // While a submission is running, the press is swallowed and nothing happens.
            if (!sending)
            {
                if (binding != null)
                {
                    boolean sendLogs = binding.sendLogsCheckbox.isChecked();
                    String feedback = binding.userFeedback.getText().toString();

                    // The message is not trimmed here, so whitespace-only text still counts as
                    // input: a message of two spaces has length 2 and brings up the confirmation
                    // dialog.
                    if (!sendLogs && feedback.length() <= 0)
                    {
                        finish();
                    }
                    else
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(FeedbackActivity.this);

                        builder.setTitle(getString(R.string.send_feedback_alert_title));
                        builder.setMessage(getString(R.string.send_feedback_alert_msg));
                        // "No" keeps the user on the screen because its listener does nothing when
                        // action is false; passing this callback lets the "Yes" listener disable
                        // it.
                        builder.setNegativeButton(getString(R.string.no), new LeaveDialogListener(this, false));
                        builder.setPositiveButton(getString(R.string.yes), new LeaveDialogListener(this, true));
                        builder.create().show();
                    }
                }
            }
        }

        // Dialog button handler that leaves the screen only when built with action set to true.
        final class LeaveDialogListener implements DialogInterface.OnClickListener
        {
            private final OnBackPressedCallback parent;
            private final boolean action;

            LeaveDialogListener(OnBackPressedCallback parent, boolean action)
            {
                this.parent = parent;
                this.action = action;
            }

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (action)
                {
                    // Disabling first is required; with the callback still enabled, the
                    // re-dispatched press would come back into handleOnBackPressed and show the
                    // dialog again instead of leaving.
                    parent.setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                }
            }
        }
    };

    /**
     * Stays null when onCreate skips setup, which is why the handlers check it before use.
     */
    public FeedbackActivityBinding binding;
    /**
     * Set once a request starts and cleared only in onError; onSuccess finishes the activity
     * instead.
     */
    public boolean sending;

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // When the activity is already finishing after super.onCreate, all setup is skipped and
        // binding stays null.
        if (!isFinishing())
        {
            binding = FeedbackActivityBinding.inflate(getLayoutInflater());
            setContentView(binding.getRoot());

            InsetsHelper.applyPaddingInsets(binding.toolbar, true, false);
            InsetsHelper.applyMarginInsets(binding.sendFeedbackButton);
            InsetsHelper.setLightStatusBarIcons(getWindow(), getColor(R.color.app_bar_color));

            setHomeUpEnabled(true);
            setTitle(R.string.feedback_activity_title);

            screenName = "Feedback";

            // Registered with this activity as lifecycle owner, so the dispatcher drops the
            // callback when the activity is destroyed.
            getOnBackPressedDispatcher().addCallback(this, backPressedCallback);

            LoginManager lm = Managers.get(LoginManager.class);

            // Prefill the address of the signed-in account.
            binding.feedbackEmailAddress.setText(lm.getAccount().email);
            // The toolbar send action in onOptionsItemSelected leads to the same method.
            binding.sendFeedbackButton.setOnClickListener(v -> sendFeedback());
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.feedback_actions, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.feedback_send_action_select)
        {
            sendFeedback();

            return true;
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Positive-button handler for the validation dialogs: addressClick true focuses the address
     * field, false focuses the message field, and either way asks for the soft keyboard.
     */
    private class AlertDialogClickListener implements DialogInterface.OnClickListener
    {
        private final FeedbackActivity parent;
        private final boolean addressClick;

        AlertDialogClickListener(FeedbackActivity parent, boolean addressClick)
        {
            this.parent = parent;
            this.addressClick = addressClick;
        }

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            if (addressClick)
            {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if ((imm != null) && (binding != null))
                {
                    binding.feedbackEmailAddress.requestFocus();
                    // SHOW_IMPLICIT is only a request, which the input method may ignore.
                    imm.showSoftInput(binding.feedbackEmailAddress, InputMethodManager.SHOW_IMPLICIT);
                }
            }
            else
            {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if ((imm != null) && (binding != null))
                {
                    binding.userFeedback.requestFocus();
                    imm.showSoftInput(binding.userFeedback, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        }
    }

    public final void sendFeedback()
    {
        // Guard against a second tap on the button or menu action while a request is running.
        if (sending)
        {
            return;
        }

        if (binding != null)
        {
            String address = binding.feedbackEmailAddress.getText().toString().trim();
            String feedback = binding.userFeedback.getText().toString().trim();

            // Both fields are checked after trimming, and the address is reported first: with both
            // empty, only the address prompt appears.
            if ((address.length() <= 0) || (feedback.length() <= 0))
            {
                if (address.isEmpty())
                {
                    new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.feedback_activity_title))
                        .setMessage(getString(R.string.feedback_email_address_prompt))
                        .setNegativeButton(getString(R.string.cancel), null)
                        .setPositiveButton(getString(R.string.feedback_add_email_address), new AlertDialogClickListener(this, true))
                        .create()
                        .show();
                }
                else
                {
                    new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.feedback_activity_title))
                        .setMessage(R.string.feedback_message_required)
                        .setNegativeButton(getString(R.string.cancel), null)
                        .setPositiveButton(R.string.add_feedback_message_button_text, new AlertDialogClickListener(this, false))
                        .create()
                        .show();
                }

                return;
            }

            Feedback send = new Feedback();

            if (address.length() > 0)
            {
                send.email = address;
            }

            if (binding != null)
            {
                // The message is read again without trimming, so notes keep their surrounding
                // whitespace. For example, " hi " passes the check as "hi" but is sent as " hi ".
                feedback = binding.userFeedback.getText().toString();
                if (feedback.length() > 0)
                {
                    send.notes = feedback;
                }

                if (binding.sendLogsCheckbox.isChecked())
                {
                    // Archives the files found under "app_logs" in the app's files directory; any
                    // exception drops the logs and the feedback is still sent.
                    try
                    {
                        send.createLogArchive(FileUtils.listPaths(
                            FileUtils.resolvePath(BibleApplication.getAppContext().getFilesDir().getAbsolutePath(),
                                "app_logs")));
                    }
                    catch (Exception e)
                    {
                        // Send without the logs.
                    }
                }
            }

            // Set only after validation passes, so a rejected attempt leaves the form ready for
            // another try.
            sending = true;

            if (binding != null)
            {
                binding.sendingProgress.setVisibility(View.VISIBLE);
                binding.sendFeedbackButton.setEnabled(false);
            }

            LoginManager lm = Managers.get(LoginManager.class);
            // Both outcomes hide the progress and re-enable the button; onError also clears
            // sending so the user can retry.
            ManagerHelper.CallbackUIWithResult<String> callback = new ManagerHelper.CallbackUIWithResult<String>()
            {
                @Override
                public final void onError(int statusCode, String msg)
                {
                    if (binding != null)
                    {
                        binding.sendingProgress.setVisibility(View.GONE);
                        binding.sendFeedbackButton.setEnabled(true);
                    }

                    sending = false;

                    new AlertDialog.Builder(FeedbackActivity.this)
                        .setTitle(getString(R.string.feedback_not_sent_error_title))
                        .setMessage(msg)
                        .setPositiveButton(getString(R.string.ok), null)
                        .show();
                }

                @Override
                public final void onSuccess(String result)
                {
                    if (binding != null)
                    {
                        binding.sendingProgress.setVisibility(View.GONE);
                        binding.sendFeedbackButton.setEnabled(true);
                    }

                    AnalyticsTracker.getInstance().logEvent(0L, "feedback", "sent", null);

                    String kUserFeedbackSuccessfullySentMessage = getString(R.string.user_feedback_successfully_sent_toast);
                    Toast.makeText(FeedbackActivity.this, kUserFeedbackSuccessfullySentMessage, Toast.LENGTH_SHORT).show();
                    finish();
                }
            };

            // When the network is unavailable, no request is started; the failure is passed to the
            // same callback through notifyError with code 1000 and a network message.
            if (NetworkUtils.isNetworkAvailable())
            {
                ManagerHelper.runInBackground(() -> lm.submitFeedback(send, callback), false);
            }
            else
            {
                lm.notifyError(callback, 1000, BibleApplication.getAppContext().getString(R.string.network_not_available));
            }
        }
    }
}
