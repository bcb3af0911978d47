/*
 * Runs the signed-in user's account screen: it shows name, email and, when the organization
 * settings allow changing it, the organization name and image, and it offers actions that open
 * other screens or dialogs. onCreate checks every view of the layout, builds the binding and fills
 * the organization block, and onResume refreshes the user's details from LoginManager whenever the
 * screen comes back. The nested callback classes carry async results back to the activity. A
 * password check leads to one or two confirmation dialogs, a finished deletion starts a
 * login-state sync, and a completed sync closes the screen.
 */
package com.jalrafen.audiobible.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Pair;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBindings;

import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.settings.OrganizationSettings;
import com.jalrafen.audiobible.databinding.AccountDetailsBinding;
import com.jalrafen.audiobible.databinding.DialogEditTextBinding;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.InsetsHelper;
import com.jalrafen.audiobible.widget.FSImageView;
import com.google.android.material.button.MaterialButton;

import java.util.List;

import org.dortefen.lcmbible.R;
import org.json.JSONArray;
import org.slf4j.Logger;

import unnamed.ViewBindingErrors;

public final class FSAccountDetailsActivity extends BaseLoginActivity {
    public static final int STABLE = 0;

    /**
     * Stays null when a required view is missing in onCreate, so onResume and
     * updateOrganizationDetails check it before touching any view.
     */
    public AccountDetailsBinding binding;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base onCreate may already have finished the activity, and returning here skips
        // inflating and binding a screen that will never show.
        if (isFinishing()) {
            return;
        }

        // Set content
        View root = getLayoutInflater().inflate(R.layout.account_details, null, false);
        // The root is cast to RelativeLayout because the binding and setContentView both take that
        // type, so a different root type in the layout fails here with a ClassCastException.
        RelativeLayout rootLayout = (RelativeLayout) root;
        FSImageView imageOrganization;
        View labelOptionsLeftSeparator;
        View labelOptionsRightSeparator;
        LinearLayout loginBottomButtons;
        LinearLayout organizationDetails;
        TextView textOrganization;
        View textView;
        TextView textViewEmailAddress;
        TextView textViewName;

        // Every view of the layout must be present; the first missing one is reported
        int missingId;
        // Views checked only for presence are not kept, while those assigned inside the conditions
        // are passed to the binding. Java only treats those locals as definitely assigned in the
        // final else branch, because reaching it means every earlier lookup succeeded.
        if (ViewBindings.<MaterialButton>findChildViewById(root, R.id.buttonCode) == null) {
            missingId = R.id.buttonCode;
        } else if (ViewBindings.<MaterialButton>findChildViewById(root, R.id.buttonDeleteMyAccount) == null) {
            missingId = R.id.buttonDeleteMyAccount;
        } else if (ViewBindings.<MaterialButton>findChildViewById(root, R.id.buttonEdit) == null) {
            missingId = R.id.buttonEdit;
        } else if (ViewBindings.<MaterialButton>findChildViewById(root, R.id.buttonEmailOptions) == null) {
            missingId = R.id.buttonEmailOptions;
        } else if (ViewBindings.<MaterialButton>findChildViewById(root, R.id.buttonPrivacyAndTerms) == null) {
            missingId = R.id.buttonPrivacyAndTerms;
        } else if (ViewBindings.<MaterialButton>findChildViewById(root, R.id.buttonSyncOptions) == null) {
            missingId = R.id.buttonSyncOptions;
        } else if (ViewBindings.<ImageView>findChildViewById(root, R.id.imageEmailAddress) == null) {
            missingId = R.id.imageEmailAddress;
        } else if (ViewBindings.<ImageView>findChildViewById(root, R.id.imageName) == null) {
            missingId = R.id.imageName;
        } else if ((imageOrganization = ViewBindings.findChildViewById(root, R.id.imageOrganization)) == null) {
            missingId = R.id.imageOrganization;
        } else if (ViewBindings.<TextView>findChildViewById(root, R.id.labelOptions) == null) {
            missingId = R.id.labelOptions;
        } else if ((labelOptionsLeftSeparator = ViewBindings.findChildViewById(root, R.id.labelOptionsLeftSeparator)) == null) {
            missingId = R.id.labelOptionsLeftSeparator;
        } else if ((labelOptionsRightSeparator = ViewBindings.findChildViewById(root, R.id.labelOptionsRightSeparator)) == null) {
            missingId = R.id.labelOptionsRightSeparator;
        } else if (ViewBindings.<FSImageView>findChildViewById(root, R.id.loginBackground) == null) {
            missingId = R.id.loginBackground;
        } else if ((loginBottomButtons = ViewBindings.findChildViewById(root, R.id.login_bottom_buttons)) == null) {
            missingId = R.id.login_bottom_buttons;
        } else if ((organizationDetails = ViewBindings.findChildViewById(root, R.id.organizationDetails)) == null) {
            missingId = R.id.organizationDetails;
        } else if ((textOrganization = ViewBindings.findChildViewById(root, R.id.textOrganization)) == null) {
            missingId = R.id.textOrganization;
        } else if ((textView = ViewBindings.findChildViewById(root, R.id.textView)) == null) {
            missingId = R.id.textView;
        } else if ((textViewEmailAddress = ViewBindings.findChildViewById(root, R.id.textViewEmailAddress)) == null) {
            missingId = R.id.textViewEmailAddress;
        } else if ((textViewName = ViewBindings.findChildViewById(root, R.id.textViewName)) == null) {
            missingId = R.id.textViewName;
        } else if (ViewBindings.<Toolbar>findChildViewById(root, R.id.toolbar) == null) {
            missingId = R.id.toolbar;
        } else {
            // The content view is set only after all views are found, so a layout missing any view
            // never becomes the visible content.
            this.binding = new AccountDetailsBinding(rootLayout, imageOrganization, labelOptionsLeftSeparator,
                    labelOptionsRightSeparator, loginBottomButtons, organizationDetails, textOrganization,
                    textView, textViewEmailAddress, textViewName);
            setContentView(rootLayout);

            // Styling
            setTitle(getString(R.string.account_details_title));
            // Insets are applied to the bottom button bar only, with the two flags as given.
            InsetsHelper.applyPaddingInsets(this.binding.loginBottomButtons, false, true);

            // Data
            if (!OrganizationSettings.canUserChangeOrg()) {
                // Visibility is changed nowhere else, so the block stays hidden for the life of
                // this activity even though onResume still fills its text.
                binding.organizationDetails.setVisibility(View.GONE);
            }
            else {
                updateOrganizationDetails();
            }

            // Sets the inherited screenName to a fixed label, and only on the success path.
            screenName = "User Account Details";
            return;
        }

        // Reaches here only when a lookup failed, and getResourceName turns the id into its full
        // resource name for the report.
        ViewBindingErrors.reportMissingView("Missing required view with ID: ".concat(root.getResources().getResourceName(missingId)));
    }

    @Override
    public final void onResume() {
        super.onResume();

        // A null binding means onCreate stopped on a missing view, so the refresh is skipped.
        if (binding != null)
        {
            binding.textViewEmailAddress.setText(Managers.get(LoginManager.class).getUserInfo().email);
            // The full name is first and last name joined by one space, so "Ana" and "Lee" give
            // "Ana Lee". getUserInfo is called once per part.
            binding.textViewName.setText(Managers.get(LoginManager.class).getUserInfo().firstName + " " + Managers.get(LoginManager.class).getUserInfo().lastName);

            // The organization is re-read on every resume, so changes made on another screen
            // appear when the user returns.
            updateOrganizationDetails();
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.account_details_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final void onLoginSelected() {
        // SyncLoginStateCallback hides this dialog on both completion and error.
        showLoadingDialog(getString(R.string.please_wait));
        // On success the callback finishes this activity. On error it stays open and shows the
        // message.
        Managers.get(LoginManager.class).syncLoginState(new SyncLoginStateCallback(this));
    }

    public void editAccount(View view) {
        Intent intent = new Intent(this, FSEditAccountActivity.class);
        startActivity(intent);
    }

    public void deleteMyAccount(View view) {
        DialogEditTextBinding dialogBinding = DialogEditTextBinding.inflate(getLayoutInflater());

        TextView editText = dialogBinding.editText;
        // The password variation together with the transformation method masks typed characters.
        // The text is cleared so a reused binding never shows an earlier entry.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        editText.setHint(R.string.account_password_placeholder);
        editText.setText("");

        // The byte tag 0 passed to DialogSubmitListener sets this dialog apart from the
        // redeem-code dialog, which uses the same listener class with tag 1. Cancel has no
        // listener and only dismisses.
        AlertDialog dialog = new AlertDialog
                .Builder(FSAccountDetailsActivity.this)
                .setTitle(R.string.delete_account)
                .setMessage(R.string.delete_account_password_entry_desc)
                .setView(dialogBinding.rootView)
                .setPositiveButton(getString(R.string.ok), new DialogSubmitListener(this, editText, (byte) 0))
                .setNegativeButton(getString(R.string.cancel), null)
                .create();

        // Asks for the soft keyboard as soon as the dialog opens, so the user can type the
        // password at once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    public void syncOptions(View view) {
        Intent intent = new Intent(this, SyncSettingsActivity.class) ;
        startActivity(intent);
    }

    public void emailOptions(View view) {
        Intent intent = new Intent(this, FSAccountEmailOptionsActivity.class);
        startActivity(intent);
    }

    public void enterCode(View view) {
        DialogEditTextBinding dialogBinding = DialogEditTextBinding.inflate(getLayoutInflater());

        TextView editText = dialogBinding.editText;
        // This field keeps the default input type, unlike the password field in deleteMyAccount.
        editText.setText("");

        // Tag 1 marks this as the code submission, and the entered text reaches
        // DialogSubmitListener through the editText reference.
        AlertDialog dialog = new AlertDialog
                .Builder(FSAccountDetailsActivity.this)
                .setTitle(getString(R.string.enter_code_label))
                .setView(dialogBinding.rootView)
                .setPositiveButton(getString(R.string.promo_code_redeem_ok_button_title), new DialogSubmitListener(this, editText, (byte) 1))
                .setNegativeButton(getString(R.string.cancel), null)
                .create();

        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    /**
     * Final warning before deletion. PasswordCheckCallback calls this directly when the
     * account is tied to at most one app.
     */
    public final void confirmDeleteAccount(String accountId, String pw) {
        // The listener gets the activity, the account id and the password with tag 0. The
        // multi-app path in PasswordCheckCallback instead builds one with the callback, the id and
        // the whole pair with tag 1.
        AlertDialog dialog = new AlertDialog
                .Builder(FSAccountDetailsActivity.this)
                .setTitle(R.string.delete_account)
                .setMessage(R.string.delete_extra_warning)
                .setPositiveButton(getString(R.string.ok), new DeleteConfirmListener(this, accountId, pw, (byte) 0))
                .setNegativeButton(getString(R.string.cancel), null)
                .create();

        dialog.show();
    }

    public final void updateOrganizationDetails() {
        Logger logger = OrganizationSettings.logger;
        // Both values come from the organization settings by key and are read before the binding
        // check.
        String orgName = OrganizationSettings.Companion.getOrgSetting("OrgSettingsOrgName");
        String smallOrgImage = OrganizationSettings.Companion.getOrgSetting("OrgSettingsOrgSmallImage");

        // The binding can be null when onCreate reported a missing view.
        if (binding == null) {
            return;
        }

        binding.textOrganization.setText(orgName);

        // Image
        if (OrganizationSettings.isHttpUrl(smallOrgImage)) {
            // Only values that pass isHttpUrl are parsed as a Uri. Any other value, including an
            // empty setting, falls back to the bundled resource id below.
            binding.imageOrganization.setImageURI(Uri.parse(smallOrgImage));
        } else {
            // Default organization image
            binding.imageOrganization.setImageResource(2131231368);
        }
    }

    /**
     * Used by both the login action and a finished deletion, so in both flows the screen closes
     * once the sync completes.
     */
    static class SyncLoginStateCallback
        implements ManagerHelper.Callback
    {

        public final FSAccountDetailsActivity activity;

        public SyncLoginStateCallback(FSAccountDetailsActivity fsaccountdetailsactivity)
        {
            activity = fsaccountdetailsactivity;
        }

        @Override
        public final void onComplete()
        {
            activity.hideLoadingDialog();
            // Finishing returns the user to the previous screen after the sync.
            activity.finish();
        }

        @Override
        public final void onError(int i, String s)
        {
            // Shows the error text from the manager in a plain alert with one OK button, and the
            // activity stays open. The integer code is not shown.
            activity.hideLoadingDialog();
            (new AlertDialog.Builder(activity)).setTitle(activity.getString(R.string.account_error)).setMessage(s).setPositiveButton(activity.getString(R.string.ok), null).show();
        }
    }

    /**
     * Handles the result of redeeming a code, though none of the shown methods creates it.
     */
    static class RedeemCodeCallback
        implements ManagerHelper.CallbackUIWithResult<JSONArray>
    {

        public final FSAccountDetailsActivity activity;

        public RedeemCodeCallback(FSAccountDetailsActivity fsaccountdetailsactivity)
        {
            activity = fsaccountdetailsactivity;
        }

        @Override
        public final void onError(int i, String s)
        {
            // Uses the promo-code error title and passes false to showErrorDialog. Unlike
            // onSuccess, it does not call hideLoadingDialog itself.
            activity.showErrorDialog(activity.getString(R.string.promo_code_processing_error_msg_title), s, false);
        }

        @Override
        public final void onSuccess(JSONArray jsonarray)
        {
            activity.hideLoadingDialog();
            // Passes true to restorePurchases so the billing state is reloaded after a code is
            // redeemed.
            BillingManager.getInstance().restorePurchases(true);
        }
    }

    /**
     * Receives the check's result as a pair: a list of app names tied to the account, and a string
     * that is handed on as the password to confirmDeleteAccount.
     */
    static class PasswordCheckCallback
        implements ManagerHelper.CallbackUIWithResult<Pair<List<String>, String>>
    {

        public final String accountId;
        public final FSAccountDetailsActivity activity;

        public PasswordCheckCallback(FSAccountDetailsActivity fsaccountdetailsactivity, String s)
        {
            accountId = s;
            activity = fsaccountdetailsactivity;
        }

        @Override
        public final void onError(int i, String s)
        {
            activity.showErrorDialog(activity.getString(R.string.error_string), s, false);
        }

        @Override
        public final void onSuccess(Pair<List<String>, String> pair)
        {
            activity.hideLoadingDialog();
            // With two or more apps, the names are joined with ", " (for example ["A", "B"] gives
            // "A, B") and listed under the app-list text before going on. With zero or one app,
            // the code skips straight to the final warning.
            if (pair.first.size() > 1)
            {
                // The account is used by several apps, so list them before going on
                String apps = TextUtils.join(", ", pair.first);
                (new AlertDialog.Builder(activity)).setTitle(R.string.delete_account).setMessage((new StringBuilder()).append(activity.getString(R.string.delete_account_app_list)).append("\n").append(apps).toString()).setPositiveButton(activity.getString(R.string.ok), new DeleteConfirmListener(this, accountId, pair, (byte) 1)).setNegativeButton(activity.getString(R.string.cancel), null).create().show();
                return;
            } else
            {
                // pair.second is passed on as the pw argument of the final confirmation.
                activity.confirmDeleteAccount(accountId, pair.second);
                return;
            }
        }
    }

    /**
     * Handles the result of the delete request, and the Boolean value itself is not read.
     */
    static class DeleteAccountCallback
        implements ManagerHelper.CallbackUIWithResult<Boolean>
    {

        public final FSAccountDetailsActivity activity;

        public DeleteAccountCallback(FSAccountDetailsActivity fsaccountdetailsactivity)
        {
            activity = fsaccountdetailsactivity;
        }

        @Override
        public final void onError(int i, String s)
        {
            // On failure the screen stays open, and no sync or finish happens.
            activity.showErrorDialog(activity.getString(R.string.error_string), s, false);
        }

        @Override
        public final void onSuccess(Boolean result)
        {
            activity.hideLoadingDialog();
            // Replaces the dialog, then resyncs login state; SyncLoginStateCallback closes the
            // screen when the sync completes.
            activity.showLoadingDialog(activity.getString(R.string.please_wait));
            Managers.get(LoginManager.class).syncLoginState(new SyncLoginStateCallback(activity));
        }
    }
}
