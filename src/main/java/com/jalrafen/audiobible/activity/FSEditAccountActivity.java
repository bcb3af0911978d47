/*
 * Lets the user edit the account's email, first and last name, password and, when
 * OrganizationSettings allows it, the organization. onCreate builds the view binding and calls
 * loadAccountInfo, which fills the saved fields; onResume then copies those values into the inputs
 * once. updateAccount compares the inputs with the saved fields and sends up to three separate
 * requests through LoginManager: a password change, a profile update and an org update. Each
 * request has its own callback that hides the loading dialog, reloads the saved fields and reports
 * through onAccountUpdated. A pick from the org picker only sets selectedOrgId and the card until
 * updateAccount sends it, and the back handler asks before leaving while any difference is still
 * unsent.
 */
package com.jalrafen.audiobible.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.viewbinding.ViewBindings;

import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.settings.OrganizationSettings;
import com.jalrafen.audiobible.databinding.AccountEditBinding;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.NetworkUtils;
import com.jalrafen.audiobible.widget.FSImageView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.nulabinc.zxcvbn.Zxcvbn;

import java.util.regex.Pattern;

import org.dortefen.lcmbible.R;

import unnamed.ChangePasswordTask;
import unnamed.DialogButtonListener;
import unnamed.UpdateAccountTask;
import unnamed.ViewBindingErrors;

/**
 * Also acts as the result callback for the org picker launcher registered in onCreate, so picker
 * results arrive in onActivityResult.
 */
public final class FSEditAccountActivity extends BaseLoginActivity implements ActivityResultCallback<ActivityResult> {
    /**
     * Set in onCreate only after every required view is found, and every other method reads it
     * without a null check.
     */
    public AccountEditBinding binding;
    /**
     * Lets onResume fill the inputs and show the instructions dialog on the first resume only.
     * Later resumes, such as coming back from the org picker, keep what the user has typed.
     */
    public boolean isFirstResume = true;
    /**
     * Registered in onCreate. Launching it opens FSLoginOrgPickerActivity, and the result is
     * delivered to onActivityResult.
     */
    public ActivityResultLauncher<Intent> orgPickerLauncher;
    /**
     * Scores only new passwords that already match the pattern. Its scores run from 0 to 4, which
     * matches the thresholds in updatePasswordStrength.
     */
    public final Zxcvbn passwordStrengthChecker = new Zxcvbn();
    /**
     * Values stored at the last loadAccountInfo call. hasAccountChanges compares the inputs
     * against these without regard to case.
     */
    public String savedEmail;
    public String savedFirstName;
    public String savedLastName;
    /**
     * Org id read from settings at the last load. It is only refreshed and compared when the user
     * may change the org.
     */
    public String savedOrgId;
    /**
     * Org chosen in the picker but not yet sent, with null meaning there is no pending choice.
     * loadAccountInfo clears it after each reload, so a finished update stops counting it as a
     * change.
     */
    public String selectedOrgId;

    @Override
    public final void onLoginSelected() {
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // When the activity is already finishing after the base class's onCreate, nothing is built
        // and binding stays null.
        if (!isFinishing()) {
            String name = "User Account Update";
            this.screenName = name;
            View view = getLayoutInflater().inflate(R.layout.account_edit, null, false);
            RelativeLayout root = (RelativeLayout) view;
            // Tracks the view looked up last, for the error message if it is missing
            int i = R.id.buttonUpdateAccount;
            // Required views are looked up one by one in this nesting. The first missing one drops
            // out to the failure at the end, with i naming it. The toolbar, the labels, the scroll
            // view and the update button are only checked and are not kept in the binding.
            if (ViewBindings.findChildViewById(view, R.id.buttonUpdateAccount) != null) {
                i = R.id.editCurrentPassword;
                TextInputEditText editCurrentPassword = ViewBindings.findChildViewById(view, R.id.editCurrentPassword);
                if (editCurrentPassword != null) {
                    i = R.id.editEmailAddress;
                    TextInputEditText editEmailAddress = ViewBindings.findChildViewById(view, R.id.editEmailAddress);
                    if (editEmailAddress != null) {
                        i = R.id.editEmailAddress_layout;
                        TextInputLayout editEmailAddressLayout = ViewBindings.findChildViewById(view, R.id.editEmailAddress_layout);
                        if (editEmailAddressLayout != null) {
                            i = R.id.editFirstName;
                            TextInputEditText editFirstName = ViewBindings.findChildViewById(view, R.id.editFirstName);
                            if (editFirstName != null) {
                                i = R.id.editLastname;
                                TextInputEditText editLastname = ViewBindings.findChildViewById(view, R.id.editLastname);
                                if (editLastname != null) {
                                    i = R.id.editNewPassword;
                                    TextInputEditText editNewPassword = ViewBindings.findChildViewById(view, R.id.editNewPassword);
                                    if (editNewPassword != null) {
                                        i = R.id.imageOrganization;
                                        FSImageView imageOrganization = ViewBindings.findChildViewById(view, R.id.imageOrganization);
                                        if (imageOrganization != null) {
                                            i = R.id.labelAffiliation;
                                            if (ViewBindings.findChildViewById(view, R.id.labelAffiliation) != null) {
                                                i = R.id.labelOptional;
                                                if (ViewBindings.findChildViewById(view, R.id.labelOptional) != null) {
                                                    i = R.id.labelRequired;
                                                    if (ViewBindings.findChildViewById(view, R.id.labelRequired) != null) {
                                                        i = R.id.organizationDetails;
                                                        MaterialCardView organizationDetails = ViewBindings.findChildViewById(view, R.id.organizationDetails);
                                                        if (organizationDetails != null) {
                                                            i = R.id.password_strength_bad;
                                                            View passwordStrengthBad = ViewBindings.findChildViewById(view, R.id.password_strength_bad);
                                                            if (passwordStrengthBad != null) {
                                                                i = R.id.password_strength_good;
                                                                View passwordStrengthGood = ViewBindings.findChildViewById(view, R.id.password_strength_good);
                                                                if (passwordStrengthGood != null) {
                                                                    i = R.id.password_strength_strong;
                                                                    View passwordStrengthStrong = ViewBindings.findChildViewById(view, R.id.password_strength_strong);
                                                                    if (passwordStrengthStrong != null) {
                                                                        i = R.id.password_strength_weak;
                                                                        View passwordStrengthWeak = ViewBindings.findChildViewById(view, R.id.password_strength_weak);
                                                                        if (passwordStrengthWeak != null) {
                                                                            i = R.id.scrollView;
                                                                            if (ViewBindings.findChildViewById(view, R.id.scrollView) != null) {
                                                                                i = R.id.textOrganization;
                                                                                MaterialButton textOrganization = ViewBindings.findChildViewById(view, R.id.textOrganization);
                                                                                if (textOrganization != null) {
                                                                                    i = R.id.toolbar;
                                                                                    if (ViewBindings.findChildViewById(view, R.id.toolbar) != null) {
                                                                                        this.binding = new AccountEditBinding(root, editCurrentPassword, editEmailAddress, editEmailAddressLayout, editFirstName, editLastname, editNewPassword, imageOrganization, organizationDetails, passwordStrengthBad, passwordStrengthGood, passwordStrengthStrong, passwordStrengthWeak, textOrganization);
                                                                                        setContentView(root);
                                                                                        setTitle(getString(R.string.update_account_title));
                                                                                        // The saved values must be loaded before onResume
                                                                                        // copies them into the inputs and before any
                                                                                        // comparison in hasAccountChanges or the org checks.
                                                                                        loadAccountInfo();
                                                                                        if (!OrganizationSettings.canUserChangeOrg()) {
                                                                                            // GONE removes the organization card and its
                                                                                            // space when the user may not change the org.
                                                                                            this.binding.organizationDetails.setVisibility(View.GONE);
                                                                                        } else {
                                                                                            // Shows the org name and small image currently
                                                                                            // stored in settings; a later pick replaces them on
                                                                                            // the card through onActivityResult.
                                                                                            showOrganization(OrganizationSettings.Companion.getOrgSetting("OrgSettingsOrgName"), OrganizationSettings.Companion.getOrgSetting("OrgSettingsOrgSmallImage"));
                                                                                        }
                                                                                        // AndroidX requires result launchers to be
                                                                                        // registered before the activity is started, so this
                                                                                        // has to happen here and not in the click handler.
                                                                                        this.orgPickerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this);
                                                                                        // Rates the new password again after every edit, so
                                                                                        // the strength bars follow the typing.
                                                                                        this.binding.editNewPassword.addTextChangedListener(new TextWatcher() {
                                                                                            @Override
                                                                                            public void afterTextChanged(Editable editable) {
                                                                                                FSEditAccountActivity activity = FSEditAccountActivity.this;
                                                                                                String password = activity.binding.editNewPassword.getText().toString();
                                                                                                if (password.isEmpty()) {
                                                                                                    activity.updatePasswordStrength(-1);
                                                                                                } else if (!Pattern.compile("^(?=.*?[A-Z])(?=.*?[a-z])(?=.*?[0-9])(?=.*?([^\\w\\s]|[_])).{8,}$").matcher(password).matches()) {
                                                                                                    activity.updatePasswordStrength(0);
                                                                                                } else {
                                                                                                    // Only a password that matches the pattern reaches
                                                                                                    // zxcvbn. "Abcdef1!" matches, so its bars depend on
                                                                                                    // the score the library returns.
                                                                                                    activity.updatePasswordStrength(activity.passwordStrengthChecker.measure(password).getScore());
                                                                                                }
                                                                                            }

                                                                                            @Override
                                                                                            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                                                                                            }

                                                                                            @Override
                                                                                            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                                                                                            }
                                                                                        });
                                                                                        // All bars start hidden because the new password
                                                                                        // field starts empty and the watcher has not run
                                                                                        // yet.
                                                                                        updatePasswordStrength(-1);
                                                                                        // The activity closes without asking only when
                                                                                        // nothing would be sent: the new password is empty,
                                                                                        // there is no profile change, and no pending org
                                                                                        // differs from the saved one. Every other case falls
                                                                                        // through to the save prompt.
                                                                                        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
                                                                                            @Override
                                                                                            public final void handleOnBackPressed() {
                                                                                                FSEditAccountActivity activity = FSEditAccountActivity.this;
                                                                                                // Calling hasAccountChanges here can also set the
                                                                                                // invalid email error on the layout as a side
                                                                                                // effect.
                                                                                                if (activity.binding.editNewPassword.getText().toString().isEmpty() && !activity.hasAccountChanges()) {
                                                                                                    if (!OrganizationSettings.canUserChangeOrg()) {
                                                                                                        activity.finish();
                                                                                                        return;
                                                                                                    }
                                                                                                    String selectedOrgId = activity.selectedOrgId;
                                                                                                    if (selectedOrgId == null) {
                                                                                                        activity.finish();
                                                                                                        return;
                                                                                                    }
                                                                                                    String savedOrgId = activity.savedOrgId;
                                                                                                    // When savedOrgId is null and an org has been
                                                                                                    // picked, the pick counts as a change and the prompt
                                                                                                    // is shown.
                                                                                                    if (savedOrgId != null && savedOrgId.equals(selectedOrgId)) {
                                                                                                        activity.finish();
                                                                                                        return;
                                                                                                    }
                                                                                                }
                                                                                                // Both buttons use DialogButtonListener with this
                                                                                                // activity and differ only by the byte argument, 0
                                                                                                // for yes and 1 for no.
                                                                                                new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.save_changes_dlg_title)).setMessage(activity.getString(R.string.save_account_changes_prompt)).setPositiveButton(activity.getString(R.string.yes), new DialogButtonListener(activity, (byte) 0)).setNegativeButton(activity.getString(R.string.no), new DialogButtonListener(activity, (byte) 1)).show();
                                                                                            }
                                                                                        });
                                                                                        return;
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Reached only when a lookup failed. i still holds that view's id, which is turned
            // into its resource name for the message.
            ViewBindingErrors.fail("Missing required view with ID: ".concat(view.getResources().getResourceName(i)));
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Without this flag each resume would overwrite the user's edits with the saved values,
        // for example after the org picker closes.
        if (this.isFirstResume) {
            this.binding.editEmailAddress.setText(this.savedEmail);
            this.binding.editFirstName.setText(this.savedFirstName);
            this.binding.editLastname.setText(this.savedLastName);
            // Shows the instructions through the same dialog helper that reports errors, once per
            // activity instance.
            showErrorDialog(getString(R.string.change_account_settings_dlg_title), getString(R.string.update_login_settings_instructions), false);
            this.isFirstResume = false;
        }
    }

    /**
     * The View argument is unused. The picked org comes back in onActivityResult.
     */
    public void showOrganizations(View view) {
        this.orgPickerLauncher.launch(new Intent(this, FSLoginOrgPickerActivity.class), null);
    }

    /**
     * Sends each pending kind of change as its own request with its own callback, so a password
     * change, a profile update and an org update can all be in flight at once. When none is
     * pending it returns without showing anything.
     */
    public void updateAccount(View view) {
        boolean isEmpty = this.binding.editNewPassword.getText().toString().isEmpty();
        boolean hasAccountChanges = hasAccountChanges();
        boolean orgChanged = false;
        // The org counts as changed only when the user may change it and a picked id differs from
        // the saved one. A picked id with a null saved id also counts.
        if (OrganizationSettings.canUserChangeOrg()) {
            String selectedOrgId = this.selectedOrgId;
            if (selectedOrgId != null) {
                String savedOrgId = this.savedOrgId;
                if (savedOrgId == null || !savedOrgId.equals(selectedOrgId)) {
                    orgChanged = true;
                }
            }
        }
        if (!isEmpty || hasAccountChanges || orgChanged) {
            // The loading dialog is shown before the password checks, and those checks report
            // their errors through showErrorDialog and then return.
            showLoadingDialog(getString(R.string.updating_account_msg));
            if (!isEmpty) {
                String currentPassword = this.binding.editCurrentPassword.getText().toString();
                String newPassword = this.binding.editNewPassword.getText().toString();
                if (currentPassword == null || currentPassword.isEmpty()) {
                    showErrorDialog(getString(R.string.password_error), getString(R.string.provide_password), false);
                    // This return, like the one after the pattern check, also skips the profile
                    // and org requests in the same call.
                    return;
                }
                if (currentPassword != null && !currentPassword.isEmpty()) {
                    // Repeats the pattern used by the strength watcher, so a password that failed
                    // it there, and showed only the bad bar, is rejected here too.
                    if (newPassword == null || newPassword.length() < 8 || !Pattern.compile("^(?=.*?[A-Z])(?=.*?[a-z])(?=.*?[0-9])(?=.*?([^\\w\\s]|[_])).{8,}$").matcher(newPassword).matches()) {
                        showErrorDialog(getString(R.string.password_error), getString(R.string.password_required_msg), false);
                        return;
                    }
                    LoginManager loginManager = Managers.get(LoginManager.class);
                    // On success both password inputs are cleared, so a later updateAccount call
                    // does not send the password change again and the back handler no longer sees
                    // a new password.
                    ManagerHelper.CallbackUIWithResult<String> passwordCallback = new ManagerHelper.CallbackUIWithResult<String>() {
                        @Override
                        public final void onError(int code, String message) {
                            FSEditAccountActivity activity = FSEditAccountActivity.this;
                            activity.showErrorDialog(activity.getString(R.string.account_error), message, false);
                        }

                        @Override
                        public final void onSuccess(String result) {
                            FSEditAccountActivity activity = FSEditAccountActivity.this;
                            activity.hideLoadingDialog();
                            activity.loadAccountInfo();
                            activity.binding.editCurrentPassword.setText("");
                            activity.binding.editNewPassword.setText("");
                            String text = activity.getString(R.string.password_updated);
                            activity.onAccountUpdated();
                            Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
                        }
                    };
                    // prepareRequest is called before the network check, so it also runs on the
                    // offline path.
                    loginManager.prepareRequest();
                    // When offline, the callback's onError gets code 1000 with the network
                    // message, so the user sees the account error dialog and no task is started.
                    if (NetworkUtils.isNetworkAvailable()) {
                        ManagerHelper.runWorker(new ChangePasswordTask(loginManager, currentPassword, newPassword, passwordCallback, (byte) 2), false);
                    } else {
                        loginManager.notifyError(passwordCallback, 1000, BibleApplication.getInstance().getString(R.string.network_not_available));
                    }
                }
            }
            // An email that differs from the saved one and has no "@" already made
            // hasAccountChanges return false, so this branch does not run for it.
            if (hasAccountChanges) {
                String email = this.binding.editEmailAddress.getText().toString();
                String firstName = this.binding.editFirstName.getText().toString();
                String lastName = this.binding.editLastname.getText().toString();
                LoginManager loginManager2 = Managers.get(LoginManager.class);
                ManagerHelper.CallbackUI accountCallback = new ManagerHelper.CallbackUI() {
                    @Override
                    public final void onComplete() {
                        FSEditAccountActivity activity = FSEditAccountActivity.this;
                        activity.hideLoadingDialog();
                        activity.loadAccountInfo();
                        String text = activity.getString(R.string.account_updated_msg);
                        activity.onAccountUpdated();
                        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public final void onError(int code, String message) {
                        FSEditAccountActivity activity = FSEditAccountActivity.this;
                        activity.showErrorDialog(activity.getString(R.string.account_error), message, false);
                    }
                };
                loginManager2.prepareRequest();
                if (NetworkUtils.isNetworkAvailable()) {
                    // The email input is passed as both of the first two text arguments, followed
                    // by the first and last names.
                    ManagerHelper.runWorker(new UpdateAccountTask(loginManager2, email, email, firstName, lastName, accountCallback, (byte) 1), false);
                } else {
                    loginManager2.notifyError(accountCallback, 1000, BibleApplication.getInstance().getString(R.string.network_not_available));
                }
            }
            if (orgChanged) {
                // Sends the picked id. On success the reload clears selectedOrgId and
                // onAccountUpdated redraws the card from settings.
                Managers.get(LoginManager.class).requestOrgUpdate(this.selectedOrgId, new ManagerHelper.CallbackUIWithResult<Boolean>() {
                    @Override
                    public final void onError(int code, String message) {
                        FSEditAccountActivity activity = FSEditAccountActivity.this;
                        activity.showErrorDialog(activity.getString(R.string.account_error), message, false);
                    }

                    @Override
                    public final void onSuccess(Boolean result) {
                        FSEditAccountActivity activity = FSEditAccountActivity.this;
                        activity.hideLoadingDialog();
                        activity.loadAccountInfo();
                        String text = activity.getString(R.string.org_updated);
                        activity.onAccountUpdated();
                        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Compares the inputs with the saved values without regard to case, so "Ann" against "ann" is
     * no change. If the email matches, only the names decide the result. If the email differs, the
     * names are not checked and the result is true only when the new email contains "@". For
     * example, typing "ann.example.com" sets the invalid email error and returns false even if a
     * name was also changed.
     */
    public final boolean hasAccountChanges() {
        String email = this.binding.editEmailAddress.getText().toString();
        String firstName = this.binding.editFirstName.getText().toString();
        String lastName = this.binding.editLastname.getText().toString();
        if (email == null || email.compareToIgnoreCase(this.savedEmail) == 0) {
            return (firstName != null && firstName.compareToIgnoreCase(this.savedFirstName) != 0) || (lastName != null && lastName.compareToIgnoreCase(this.savedLastName) != 0);
        }
        if (email.contains("@")) {
            return true;
        }
        this.binding.editEmailAddressLayout.setError(getString(R.string.error_invalid_email));
        return false;
    }

    /**
     * Reads all three values from LoginManager's account info. Each success callback calls this so
     * that hasAccountChanges compares against the values just saved.
     */
    public final void loadAccountInfo() {
        this.savedEmail = Managers.get(LoginManager.class).getAccountInfo().email;
        this.savedFirstName = Managers.get(LoginManager.class).getAccountInfo().firstName;
        this.savedLastName = Managers.get(LoginManager.class).getAccountInfo().lastName;
        if (OrganizationSettings.canUserChangeOrg()) {
            // Clearing the pending pick makes the org no longer count as changed. When the user
            // may not change the org, both org fields are left untouched.
            this.selectedOrgId = null;
            this.savedOrgId = OrganizationSettings.Companion.getOrgSetting("OrgSettingsOrgID");
        }
    }

    /**
     * After a successful change: the caller gets RESULT_OK and the card shows the stored
     * organization again.
     */
    public final void onAccountUpdated() {
        // RESULT_OK stays set as this activity's result for whenever it finishes, even if later
        // requests fail.
        setResult(RESULT_OK);
        if (OrganizationSettings.canUserChangeOrg()) {
            showOrganization(OrganizationSettings.Companion.getOrgSetting("OrgSettingsOrgName"), OrganizationSettings.Companion.getOrgSetting("OrgSettingsOrgSmallImage"));
        }
    }

    public final void showOrganization(String name, String smallImageUrl) {
        this.binding.textOrganization.setText(name);
        // When the value is not an HTTP URL according to OrganizationSettings.isHttpUrl, a
        // drawable from the app's resources is shown, so the card always has an image.
        if (OrganizationSettings.isHttpUrl(smallImageUrl)) {
            this.binding.imageOrganization.setImageURI(Uri.parse(smallImageUrl));
        } else {
            this.binding.imageOrganization.setImageResource(2131231368);
        }
    }

    // Shows the strength bars up to the given score; -1 hides them all
    public final void updatePasswordStrength(int i) {
        // 0 is VISIBLE and 4 is INVISIBLE, so hidden bars keep their space. A score of 0 or 1
        // shows only the bad bar, 2 adds weak, 3 adds good and 4 shows all four.
        this.binding.passwordStrengthBad.setVisibility(i >= 0 ? 0 : 4);
        this.binding.passwordStrengthWeak.setVisibility(i >= 2 ? 0 : 4);
        this.binding.passwordStrengthGood.setVisibility(i >= 3 ? 0 : 4);
        View view = this.binding.passwordStrengthStrong;
        int visibility = 0;
        if (i < 4) {
            visibility = 4;
        }
        view.setVisibility(visibility);
    }

    @Override
    public final void onActivityResult(ActivityResult activityResult) {
        // -1 is Activity.RESULT_OK. A cancelled picker leaves the card and the pending org
        // unchanged.
        if (activityResult.getResultCode() == -1) {
            Intent intent = activityResult.getData();
            if (intent != null) {
                showOrganization(intent.getStringExtra("name"), intent.getStringExtra("smallImageUrl"));
                // The pick is only shown and remembered here. It is sent when updateAccount runs,
                // and until then the back handler treats it as an unsaved change.
                this.selectedOrgId = intent.getStringExtra("orgID");
            }
        }
    }
}
