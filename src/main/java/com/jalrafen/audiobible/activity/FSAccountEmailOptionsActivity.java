/*
 * Loads the signed-in user's email options on a worker thread and shows them as a multiple-choice
 * list, with each row checked from its option's enabled flag. Each tap sends that option's new
 * state back to the server. The options field is shared by the load callback and the click
 * listener. The callback replaces the field, and the listener reads it by row position. Positions
 * match rows because the adapter is built over that same list.
 */
package com.jalrafen.audiobible.activity;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jalrafen.audiobible.login.EmailOption;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.login.NetworkHelper;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;

import java.util.ArrayList;

import org.dortefen.lcmbible.R;

/**
 * The signed-in user's email options (opened from FSAccountDetailsActivity): the server's options
 * ("GetEmailOptions", EmailOption list) shown as a checked list; a tap turns one on or off on the
 * server ("SetEmailOption").
 */
public final class FSAccountEmailOptionsActivity extends BaseLoginActivity {

    public ListView listView;
    public ArrayList<EmailOption> options = new ArrayList<>();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stops setup when the base class has already begun finishing the screen.
        if (isFinishing()) {
            return;
        }
        screenName = "User Account Email Options";
        listView = new ListView(this);
        // Multiple-choice mode makes the list keep a checked state for each row, which the click
        // listener reads back.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        setContentView(listView);
        setTitle(R.string.account_email_options_title);

        showLoadingDialog(getString(R.string.please_wait));
        final LoginManager loginManager = Managers.get(LoginManager.class);
        final ManagerHelper.CallbackUIWithResult<ArrayList<EmailOption>> callback = new ManagerHelper.CallbackUIWithResult<ArrayList<EmailOption>>() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                showErrorDialog(getString(R.string.account_error), errorMessage, true);
            }

            @Override
            public void onSuccess(ArrayList<EmailOption> result) {
                hideLoadingDialog();
                // A null result becomes an empty list, so the adapter and the check loop still
                // work. The field is replaced rather than filled, so later taps index into the
                // list the adapter shows.
                options = result == null ? new ArrayList<>() : result;
                listView.setAdapter(new ArrayAdapter<>(FSAccountEmailOptionsActivity.this, android.R.layout.simple_list_item_multiple_choice, options));
                // Checks are set after the adapter is attached, one index at a time, so row i
                // mirrors options.get(i).enabled.
                for (int i = 0; i < options.size(); i++) {
                    listView.setItemChecked(i, options.get(i).enabled);
                }
            }
        };
        ManagerHelper.runWorker(() -> {
            NetworkHelper.ServiceResponse response = loginManager.sendRequest("GetEmailOptions");
            if (response.hasError())
                loginManager.handleCallbackError(callback, response.errorCode, response.errorMessage);
            else
                loginManager.handleCallbackWithResult(callback, EmailOption.parseList(response.response.optJSONArray("options")));
        }, false);

        listView.setOnItemClickListener((parent, view, position, id) -> {
            final EmailOption option = options.get(position);
            // When this listener runs, the list view has already toggled the row, so isItemChecked
            // gives the new state. The option is updated locally before the request is sent, and
            // the response of SetEmailOption is not read.
            option.enabled = listView.isItemChecked(position);
            ManagerHelper.runWorker(() -> loginManager.sendRequest("SetEmailOption", "ID", option.id, "Enabled", option.enabled), false);
        });
    }
}
