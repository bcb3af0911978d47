/*
 * Runs the account-creation screen: it builds its view binding after checking each required child
 * view, shows or hides the organization card according to OrganizationSettings, and rates the new
 * password as the user types. showOrganizations launches FSLoginOrgPickerActivity through an
 * activity-result launcher, and this activity is the launcher's callback, so a successful pick
 * updates the organization label, the logo and orgId. PasswordStrengthWatcher maps each edit to a
 * level from -1 to 4, and setPasswordStrength turns that level into a row of visible bars.
 * CreateAccountCallback reports the outcome of the create request through showErrorDialog.
 */
package com.jalrafen.audiobible.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.viewbinding.ViewBindings;

import com.jalrafen.audiobible.data.settings.OrganizationSettings;
import com.jalrafen.audiobible.databinding.AcountCreatorBinding;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.widget.FSImageView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.nulabinc.zxcvbn.Zxcvbn;

import java.util.regex.Pattern;

import org.dortefen.lcmbible.R;

import unnamed.ActivityClickListener;
import unnamed.ViewBindingErrors;

public class FSAccountCreatorActivity extends BaseLoginActivity implements ActivityResultCallback<ActivityResult> {

    /**
     * Set only from a successful organization pick and stays null until one happens.
     */
    public String orgId;
    /**
     * Registered in onCreate; showOrganizations needs it to be non-null before it can launch.
     */
    public ActivityResultLauncher<Intent> launcher;
    public AcountCreatorBinding binding;
    /**
     * A single Zxcvbn instance is reused for every password measurement.
     */
    public final Zxcvbn strengthEstimator = new Zxcvbn();

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isFinishing()) {
            screenName = "User Account Creator";

            // Inflated with no parent so that the root can be cast and set as the content view;
            // missingId below names the first missing view for the failure message.
            View view = getLayoutInflater().inflate(R.layout.acount_creator, null, false);
            RelativeLayout root = (RelativeLayout) view;
            int missingId = R.id.buttonCreateAccount;
            MaterialButton buttonCreateAccount = ViewBindings.findChildViewById(view, R.id.buttonCreateAccount);
            if (buttonCreateAccount != null) {
                missingId = R.id.buttonPrivacyAndTerms;
                // Several views, such as the privacy button, the labels, the promo group, the
                // scroll view and the toolbar, are only checked for presence and are not kept in
                // the binding.
                if (ViewBindings.findChildViewById(view, R.id.buttonPrivacyAndTerms) != null) {
                    missingId = R.id.editEmailAddress;
                    TextInputEditText editEmailAddress = ViewBindings.findChildViewById(view, R.id.editEmailAddress);
                    if (editEmailAddress != null) {
                        missingId = R.id.editFirstName;
                        TextInputEditText editFirstName = ViewBindings.findChildViewById(view, R.id.editFirstName);
                        if (editFirstName != null) {
                            missingId = R.id.editLastname;
                            TextInputEditText editLastname = ViewBindings.findChildViewById(view, R.id.editLastname);
                            if (editLastname != null) {
                                missingId = R.id.editNewPassword;
                                TextInputEditText editNewPassword = ViewBindings.findChildViewById(view, R.id.editNewPassword);
                                if (editNewPassword != null) {
                                    missingId = R.id.editTextPromoCode;
                                    TextInputEditText editTextPromoCode = ViewBindings.findChildViewById(view, R.id.editTextPromoCode);
                                    if (editTextPromoCode != null) {
                                        missingId = R.id.imageOrganization;
                                        FSImageView imageOrganization = ViewBindings.findChildViewById(view, R.id.imageOrganization);
                                        if (imageOrganization != null) {
                                            missingId = R.id.labelAffiliation;
                                            if (ViewBindings.findChildViewById(view, R.id.labelAffiliation) != null) {
                                                missingId = R.id.labelRequired;
                                                if (ViewBindings.findChildViewById(view, R.id.labelRequired) != null) {
                                                    missingId = R.id.organizationDetails;
                                                    MaterialCardView organizationDetails = ViewBindings.findChildViewById(view, R.id.organizationDetails);
                                                    if (organizationDetails != null) {
                                                        missingId = R.id.password_strength_bad;
                                                        View passwordStrengthBad = ViewBindings.findChildViewById(view, R.id.password_strength_bad);
                                                        if (passwordStrengthBad != null) {
                                                            missingId = R.id.password_strength_good;
                                                            View passwordStrengthGood = ViewBindings.findChildViewById(view, R.id.password_strength_good);
                                                            if (passwordStrengthGood != null) {
                                                                missingId = R.id.password_strength_strong;
                                                                View passwordStrengthStrong = ViewBindings.findChildViewById(view, R.id.password_strength_strong);
                                                                if (passwordStrengthStrong != null) {
                                                                    missingId = R.id.password_strength_weak;
                                                                    View passwordStrengthWeak = ViewBindings.findChildViewById(view, R.id.password_strength_weak);
                                                                    if (passwordStrengthWeak != null) {
                                                                        missingId = R.id.promoCodeGroup;
                                                                        if (ViewBindings.findChildViewById(view, R.id.promoCodeGroup) != null) {
                                                                            missingId = R.id.scrollView;
                                                                            if (ViewBindings.findChildViewById(view, R.id.scrollView) != null) {
                                                                                missingId = R.id.textOrganization;
                                                                                MaterialButton textOrganization = ViewBindings.findChildViewById(view, R.id.textOrganization);
                                                                                if (textOrganization != null) {
                                                                                    missingId = R.id.toolbar;
                                                                                    if (ViewBindings.findChildViewById(view, R.id.toolbar) != null) {
                                                                                        binding = new AcountCreatorBinding(root, buttonCreateAccount,
                                                                                                editEmailAddress, editFirstName, editLastname, editNewPassword,
                                                                                                editTextPromoCode, imageOrganization, organizationDetails,
                                                                                                passwordStrengthBad, passwordStrengthGood, passwordStrengthStrong,
                                                                                                passwordStrengthWeak, textOrganization);
                                                                                        setContentView(root);

                                                                                        setTitle(R.string.account_creatror_ui_title);
                                                                                        // When the user may not change organization, the
                                                                                        // whole organization card is hidden; otherwise it
                                                                                        // starts with the stored organization name and small
                                                                                        // image.
                                                                                        if(!OrganizationSettings.canUserChangeOrg()){
                                                                                            binding.organizationDetails.setVisibility(View.GONE);
                                                                                        }
                                                                                        else {
                                                                                            setOrganization(OrganizationSettings.Companion.getOrgSetting("OrgSettingsOrgName"), OrganizationSettings.Companion.getOrgSetting("OrgSettingsOrgSmallImage"));
                                                                                        }

                                                                                        // Registered during onCreate because the Activity
                                                                                        // Result API requires registration before the
                                                                                        // activity is started.
                                                                                        launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this);

                                                                                        binding.buttonCreateAccount.setOnClickListener(new ActivityClickListener(this, (byte) 3));
                                                                                        // The watcher rates the password again after each
                                                                                        // change to the field.
                                                                                        binding.editNewPassword.addTextChangedListener(new PasswordStrengthWatcher(this));

                                                                                        // Starts with every strength bar hidden, the same as
                                                                                        // for an empty password.
                                                                                        setPasswordStrength(-1);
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
            ViewBindingErrors.fail("Missing required view with ID: ".concat(view.getResources().getResourceName(missingId)));
        }
    }

    @Override
    public final void onActivityResult(ActivityResult result) {
        int resultCode = result.getResultCode();
        Intent data = result.getData();
        // A cancelled pick, or one without data, leaves both the shown organization and orgId
        // unchanged.
        if (resultCode == RESULT_OK && data != null) {
            setOrganization(data.getStringExtra("name"), data.getStringExtra("smallImageUrl"));
            orgId = data.getStringExtra("orgID");
        }
    }

    /**
     * The view argument is not used; the picker's result is delivered to onActivityResult.
     */
    public void showOrganizations(View view) {
        launcher.launch(new Intent(this, FSLoginOrgPickerActivity.class), null);
    }

    public final void setOrganization(String name, String url) {
        // With no organization name the button keeps its label.
        if (name != null) {
            binding.textOrganization.setText(name);
        }
        // An image is loaded only for a value that OrganizationSettings.isHttpUrl accepts; any
        // other value shows a built-in drawable instead.
        if (OrganizationSettings.isHttpUrl(url)) {
            binding.imageOrganization.setImageURI(Uri.parse(url));
        } else {
            binding.imageOrganization.setImageResource(2131231368);
        }
    }

    /**
     * Levels are cumulative, since each bar shows once strength reaches its threshold: -1 hides
     * all four, 0 or 1 shows only the bad bar, 2 adds the weak bar, 3 adds the good bar and 4
     * shows all four. INVISIBLE keeps the bars' space, so the layout does not shift.
     */
    public final void setPasswordStrength(int strength) {
        binding.passwordStrengthBad.setVisibility(strength >= 0 ? View.VISIBLE : View.INVISIBLE);
        binding.passwordStrengthWeak.setVisibility(strength >= 2 ? View.VISIBLE : View.INVISIBLE);
        binding.passwordStrengthGood.setVisibility(strength >= 3 ? View.VISIBLE : View.INVISIBLE);
        binding.passwordStrengthStrong.setVisibility(strength >= 4 ? View.VISIBLE : View.INVISIBLE);
    }

    static class PasswordStrengthWatcher implements TextWatcher {
        public final FSAccountCreatorActivity activity;

        public PasswordStrengthWatcher(FSAccountCreatorActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void afterTextChanged(Editable editable) {
            // The text is read from the password field rather than from the Editable argument.
            String password = this.activity.binding.editNewPassword.getText().toString();
            // Empty text hides every bar, and text that fails the pattern gets level 0, which
            // shows only the bad bar. The pattern needs an uppercase letter, a lowercase letter, a
            // digit, a symbol or underscore, and at least 8 characters; for example, "abcdefg1"
            // fails because it has no uppercase letter and no symbol.
            if (password.isEmpty()) {
                this.activity.setPasswordStrength(-1);
            } else if (!Pattern.compile("^(?=.*?[A-Z])(?=.*?[a-z])(?=.*?[0-9])(?=.*?([^\\w\\s]|[_])).{8,}$").matcher(password).matches()) {
                // Passwords that miss the basic rules are shown as the weakest
                this.activity.setPasswordStrength(0);
            } else {
                // A password that meets the pattern is scored by Zxcvbn from 0 to 4. For example,
                // "Abcdef1!" passes the pattern yet can still score low, so the bars shown depend
                // on the estimator and not only on the rules.
                this.activity.setPasswordStrength(this.activity.strengthEstimator.measure(password).getScore());
            }
        }

        /**
         * Only afterTextChanged does any work; the other two callbacks are empty.
         */
        @Override
        public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        }
    }

    /**
     * Handles the result of the create request. Both outcomes go through showErrorDialog, with
     * false as the third argument on error and true on success.
     */
    public static class CreateAccountCallback implements ManagerHelper.CallbackUIWithResult<String> {
        public final FSAccountCreatorActivity activity;

        public CreateAccountCallback(FSAccountCreatorActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void onError(int errorCode, String errorMessage) {
            // The dialog title is the account error string, and its body is the message passed in.
            this.activity.showErrorDialog(this.activity.getString(R.string.account_error), errorMessage, false);
        }

        @Override
        public final void onSuccess(String message) {
            // On success the title is the account-created string, and the body is the message
            // passed in.
            this.activity.showErrorDialog(this.activity.getString(R.string.account_created_message), message, true);
        }
    }
}
