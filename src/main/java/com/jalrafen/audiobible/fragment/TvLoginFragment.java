/*
 * Provides the TV sign-in screen: it looks up the layout's views by hand into an
 * ActivityTvLoginBinding, then switches between an email/password entry form and a signed-in
 * details panel according to LoginManager.isLoggedIn(). Sign-in, sign-out, account deletion and
 * language change each start an asynchronous request whose result comes back through one of the
 * nested callback classes, which update the screen through showSignedInState,
 * showCreateAccountPrompt or setLoadingState. All of those methods read the shared binding field,
 * which exists only between onCreateView and onDestroyView. A language picked in
 * TvChangeLanguageActivity is saved as the preferred locale and the application is then restarted.
 */
package com.jalrafen.audiobible.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.IntentCompat;
import androidx.fragment.app.Fragment;
import androidx.viewbinding.ViewBindings;

import com.jalrafen.audiobible.activity.TvActivity;
import com.jalrafen.audiobible.activity.TvChangeLanguageActivity;
import com.jalrafen.audiobible.activity.TvLoginActivity;
import com.jalrafen.audiobible.activity.TvMainActivity;
import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.databinding.ActivityTvLoginBinding;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.widget.TvFocusHelper;

import java.util.List;
import java.util.Locale;

import org.dortefen.lcmbible.R;

import unnamed.DialogOkListener;
import unnamed.LoginEditorActionListener;
import unnamed.ViewBindingErrors;

public class TvLoginFragment extends Fragment implements ActivityResultCallback<ActivityResult>, TvFocusHelper {

    /**
     * Views of the current layout; set at the end of a successful onCreateView and cleared in
     * onDestroyView, so it is null whenever the fragment has no view.
     */
    public ActivityTvLoginBinding binding;
    /**
     * Starts TvChangeLanguageActivity and sends its result to this fragment's onActivityResult.
     */
    public ActivityResultLauncher languageLauncher;

    @Override
    public final void onResume() {
        super.onResume();

        // The screen is chosen again on every resume, so a login or logout made while the fragment
        // was paused shows up when it returns.
        if (Managers.get(LoginManager.class).isLoggedIn())
            showSignedInState();
        else
            showCreateAccountPrompt();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached here; the fragment manager attaches whatever this method
        // returns.
        View view = inflater.inflate(R.layout.activity_tv_login, container, false);

        // Id of the first required view that could not be found
        int missingId = R.id.tv_login_account_email_text_view;
        // Each required lookup first stores its id in missingId, so breaking out of this block
        // reports exactly the view that was absent; accountNameTextView, infoPanel and
        // panelSeparator are looked up without a check.
        bind:
        {
            TextView accountEmailTextView = (TextView) ViewBindings.findChildViewById(view, R.id.tv_login_account_email_text_view);
            if (accountEmailTextView == null)
                break bind;
            TextView accountNameTextView = (TextView) ViewBindings.findChildViewById(view, R.id.tv_login_account_name_text_view);
            missingId = R.id.tv_login_change_language;
            Button changeLanguageButton = (Button) ViewBindings.findChildViewById(view, R.id.tv_login_change_language);
            if (changeLanguageButton == null)
                break bind;
            missingId = R.id.tv_login_create_hint_text_view;
            TextView createHintTextView = (TextView) ViewBindings.findChildViewById(view, R.id.tv_login_create_hint_text_view);
            if (createHintTextView == null)
                break bind;
            missingId = R.id.tv_login_delete_account_button;
            Button deleteAccountButton = (Button) ViewBindings.findChildViewById(view, R.id.tv_login_delete_account_button);
            if (deleteAccountButton == null)
                break bind;
            missingId = R.id.tv_login_details_container;
            LinearLayout detailsContainer = (LinearLayout) ViewBindings.findChildViewById(view, R.id.tv_login_details_container);
            if (detailsContainer == null)
                break bind;
            missingId = R.id.tv_login_email_edit_text;
            EditText emailEditText = (EditText) ViewBindings.findChildViewById(view, R.id.tv_login_email_edit_text);
            if (emailEditText == null)
                break bind;
            LinearLayout infoPanel = (LinearLayout) ViewBindings.findChildViewById(view, R.id.tv_login_info_panel);
            missingId = R.id.tv_login_input_container;
            LinearLayout inputContainer = (LinearLayout) ViewBindings.findChildViewById(view, R.id.tv_login_input_container);
            if (inputContainer == null)
                break bind;
            View panelSeparator = ViewBindings.findChildViewById(view, R.id.tv_login_panel_separator);
            missingId = R.id.tv_login_password_edit_text;
            EditText passwordEditText = (EditText) ViewBindings.findChildViewById(view, R.id.tv_login_password_edit_text);
            if (passwordEditText == null)
                break bind;
            missingId = R.id.tv_login_sign_in_button;
            Button signInButton = (Button) ViewBindings.findChildViewById(view, R.id.tv_login_sign_in_button);
            if (signInButton == null)
                break bind;
            missingId = R.id.tv_login_sign_out_button;
            Button signOutButton = (Button) ViewBindings.findChildViewById(view, R.id.tv_login_sign_out_button);
            if (signOutButton == null)
                break bind;
            missingId = R.id.tv_login_version_text_view;
            TextView versionTextView = (TextView) ViewBindings.findChildViewById(view, R.id.tv_login_version_text_view);
            if (versionTextView == null)
                break bind;

            // Built only after every required view was found, so the binding holds non-null
            // references for those views.
            binding = new ActivityTvLoginBinding(view, accountEmailTextView, changeLanguageButton, createHintTextView,
                    deleteAccountButton, detailsContainer, emailEditText, inputContainer, panelSeparator,
                    passwordEditText, signInButton, signOutButton, versionTextView);

            // Registration has to happen before the fragment is started, which onCreateView
            // satisfies; the fragment itself is the result callback.
            languageLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this);

            binding.tvLoginEmailEditText.setVisibility(View.VISIBLE);
            binding.tvLoginPasswordEditText.setVisibility(View.VISIBLE);
            // Handles editor actions on the password field, such as the keyboard's done key.
            binding.tvLoginPasswordEditText.setOnEditorActionListener(new LoginEditorActionListener(this, (byte) 2));

            // Button sign-in never asks for a server data refresh; refreshDataFromServer is false
            // here.
            binding.tvLoginSignInButton.setOnClickListener(v -> attemptLogin(false));
            binding.tvLoginSignOutButton.setOnClickListener(v ->
                    Managers.get(LoginManager.class).logout(new LogoutCallback(this)));
            // The delete dialog receives the email currently typed as the account name and no
            // username.
            binding.tvLoginDeleteAccountButton.setOnClickListener(v -> showDeleteAccountDialog(binding.tvLoginEmailEditText.getText().toString(), null));
            binding.tvLoginChangeLanguage.setOnClickListener(v -> {
                languageLauncher.launch(new Intent(getContext(), TvChangeLanguageActivity.class));
            });

            binding.tvLoginVersionTextView.setText(BibleApplication.getVersionName());

            return binding.getRoot();
        }
        // Reached only through a break; missingId names the first required view that was absent,
        // and returning null leaves the fragment without a view.
        ViewBindingErrors.reportMissingView("Missing required view with ID: ".concat(view.getResources().getResourceName(missingId)));
        return null;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Dropping the binding stops callbacks from touching views that no longer exist; code that
        // runs later checks getView() or binding for null first.
        binding = null;
    }
    
    // Set focus on the main view
    @Override
    public final void requestInitialFocus() {
        // May be called while no view exists, for example after onDestroyView.
        if(binding == null)
            return;
        if(Managers.get(LoginManager.class).isLoggedIn())
            binding.tvLoginSignOutButton.requestFocus();
        else
            binding.tvLoginEmailEditText.requestFocus();
    }

    @Override
    public final void onActivityResult(ActivityResult result) {
        // Only an OK result carrying a Locale under "selectedLanguage" changes anything;
        // cancelling or a result without data leaves the settings untouched.
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            if (null != data) {
                Locale locale = IntentCompat.getSerializableExtra(data, "selectedLanguage", Locale.class);
                if(locale != null) {
                    // The locale is saved before the restart, so it is already stored when the
                    // restart happens.
                    UserSettings.setPreferredLocale(locale);
                    BibleApplication.restart();
                }
            }
        }
    }

    /**
     * The arguments reach DeleteAccountListener in swapped order (username before appAccountName),
     * with mode 0 and this fragment; the cancel button has no listener and just closes the dialog.
     */
    public final void showDeleteAccountDialog(String appAccountName, String username) {
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.delete_account)
                .setMessage(R.string.delete_extra_warning)
                .setPositiveButton(getString(R.string.ok), new DeleteAccountListener((byte) 0, this, username, appAccountName))
                .setNegativeButton(getString(R.string.cancel), null)
                .create().show();
    }

    /**
     * Reads both fields and checks them in order, so when both are empty only the missing-email
     * message appears; a request is sent only when both fields hold text.
     */
    public final void attemptLogin(boolean refreshDataFromServer) {
        String username = binding.tvLoginEmailEditText.getText().toString();
        String password = binding.tvLoginPasswordEditText.getText().toString();

        if (TextUtils.isEmpty(username)) {
            ((TvActivity) requireActivity()).showMessage(getString(R.string.tv_login_missing_email_error), null);
            return;
        } else if (TextUtils.isEmpty(password)) {
            ((TvActivity) requireActivity()).showMessage(getString(R.string.provide_password), null);
            return;
        }

        // The login result arrives later through LoginCallback, which holds this fragment.
        Managers.get(LoginManager.class).login(username, password, refreshDataFromServer, new LoginCallback(this));
    }

    /**
     * Shows the input form and hides the account details; the hint text has the full app name put
     * into it.
     */
    public final void showCreateAccountPrompt() {
        binding.tvLoginInputContainer.setVisibility(View.VISIBLE);
        binding.tvLoginCreateHintTextView.setText(getString(R.string.tv_login_create_hint, getString(R.string.app_name_full)));
        binding.tvLoginDetailsContainer.setVisibility(View.GONE);
    }

    /**
     * Any pending operation on the login manager's cancellation signal is cancelled before the
     * signed-in details are shown.
     */
    public final void showSignedInState() {
        LoginManager loginManager = Managers.get(LoginManager.class);
        if(loginManager.cancellationSignal != null) {
            loginManager.cancellationSignal.cancel();
        }
        binding.tvLoginCreateHintTextView.setText(null);
        // Requires getUser() to return a user here, since its email is read without a null check.
        binding.tvLoginAccountEmailTextView.setText(loginManager.getUser().email);
        binding.tvLoginInputContainer.setVisibility(View.GONE);
        binding.tvLoginDetailsContainer.setVisibility(View.VISIBLE);
    }

    /**
     * The host must be a TvMainActivity, since its loading overlay is used. With deleting true the
     * overlay shows the message and the inputs are disabled; setLoadingState(null, false) hides
     * the overlay, empties its text and re-enables the inputs, which each delete callback does on
     * both success and error.
     */
    public final void setLoadingState(String message, boolean deleting) {
        TvMainActivity activity = (TvMainActivity)requireActivity();
        activity.binding.loadingView.setVisibility(deleting ? View.VISIBLE : View.GONE);
        activity.binding.loadingTextView.setText(message);
        binding.tvLoginEmailEditText.setEnabled(!deleting);
        binding.tvLoginPasswordEditText.setEnabled(!deleting);
        binding.tvLoginSignInButton.setEnabled(!deleting);
        binding.tvLoginSignOutButton.setEnabled(!deleting);
    }

    /**
     * Runs after a sign-out requested from this screen or after an account deletion.
     */
    static class LogoutCallback implements ManagerHelper.CallbackUI {
        public final TvLoginFragment fragment;

        public LogoutCallback(TvLoginFragment fragment){
            this.fragment = fragment;
        }

        @Override
        public void onError(int messageCode, String message) {

        }

        @Override
        public void onComplete() {
            // When the app may be used without an account, the entry form is shown again;
            // otherwise the screen stays as it is.
            if(!AppSettings.Companion.getBoolean("loginrequiretouseapp"))
                fragment.showCreateAccountPrompt();
        }
    }

    static class LoginCallback implements ManagerHelper.CallbackUIWithResult<Boolean> {
        public final TvLoginFragment fragment;

        public LoginCallback(TvLoginFragment fragment){
            this.fragment = fragment;
        }

        @Override
        public void onError(int errorCode, String message) {
            // Returns without action when the fragment's view is gone, because the dialog and
            // message below need an attached UI.
            if (fragment.getView() == null)
                return;
            // Too many logins
            if (errorCode == 27) {
                // This dialog offers yes and no; yes is handled by DialogOkListener with mode 8
                // and this fragment.
                new AlertDialog.Builder(fragment.getContext())
                        .setTitle(R.string.error_too_many_logins)
                        .setMessage(R.string.error_too_many_logins_msg)
                        .setPositiveButton(R.string.yes, new DialogOkListener(fragment, (byte) 8))
                        .setNegativeButton(R.string.no, null)
                        .show();
            } else {
                ((TvActivity) fragment.requireActivity()).showMessage(fragment.getString(R.string.tv_login_error), null);
            }
        }

        @Override
        public void onSuccess(Boolean isPremium) {
            // Purchases are restored after every successful login, before the screen is updated.
            Managers.get(BillingManager.class).restorePurchases(true);

            // If an account is required to use the app and this screen is hosted by
            // TvLoginActivity, login opens TvMainActivity and closes the login activity instead of
            // updating this screen.
            if(AppSettings.Companion.getBoolean("loginrequiretouseapp") && fragment.requireActivity() instanceof TvLoginActivity) {
                fragment.startActivity(new Intent(fragment.requireContext(), TvMainActivity.class));
                fragment.requireActivity().finish();
            } else if (fragment.getView() != null)
                fragment.showSignedInState();
        }
    }

    /**
     * The result pairs a list of app names with a string that becomes the username passed to
     * showDeleteAccountDialog when the list is short.
     */
    static class AppListCallback implements ManagerHelper.CallbackUIWithResult<Pair<List<String>, String>> {
        public final TvLoginFragment fragment;
        public final String email;

        public AppListCallback(TvLoginFragment fragment, String email) {
            this.email = email;
            this.fragment = fragment;
        }

        @Override
        public void onError(int messageCode, String message) {
            // The loading overlay is cleared before the error message is shown, so the inputs are
            // usable again.
            fragment.setLoadingState(null, false);
            ((TvActivity) fragment.requireActivity()).showMessage(message, null);
        }

        @Override
        public void onSuccess(Pair<List<String>, String> result) {
            fragment.setLoadingState(null, false);
            // A list of two or more apps gets an extra warning first: for ["A", "B"] the message
            // ends with a line reading "A, B". A list of one or none goes straight to the standard
            // delete dialog.
            if (result.first.size() > 1) {
                String appList = TextUtils.join(", ", result.first);
                // Confirming hands this callback, the full result and the email to
                // DeleteAccountListener with mode 1.
                new AlertDialog.Builder(fragment.getContext())
                        .setTitle(R.string.delete_account)
                        .setMessage(fragment.getString(R.string.delete_account_app_list) + "\n" + appList)
                        .setPositiveButton(fragment.getString(R.string.ok), new DeleteAccountListener((byte) 1, this, result, email))
                        .setNegativeButton(fragment.getString(R.string.cancel), null)
                        .create().show();
            } else {
                fragment.showDeleteAccountDialog(email, result.second);
            }
        }
    }

    /**
     * Handles the final result of an account deletion request.
     */
    static class DeleteAccountCallback implements ManagerHelper.CallbackUIWithResult<Boolean> {
        public final TvLoginFragment fragment;

        public DeleteAccountCallback(TvLoginFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onError(int messageCode, String message) {
            fragment.setLoadingState(null, false);
            ((TvActivity) fragment.requireActivity()).showMessage(message, null);
        }

        @Override
        public void onSuccess(Boolean result) {
            fragment.setLoadingState(null, false);
            // After a deletion succeeds, the user is signed out, and LogoutCallback then decides
            // whether to show the entry form.
            Managers.get(LoginManager.class).logout(new LogoutCallback(fragment));
        }
    }
}
