package com.jalrafen.audiobible.fragment;

import android.app.AlertDialog;
import android.content.Intent;

import com.jalrafen.audiobible.activity.TvActivity;
import com.jalrafen.audiobible.activity.TvLoginActivity;
import com.jalrafen.audiobible.activity.TvMainActivity;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;

import org.dortefen.lcmbible.R;

import unnamed.DialogOkListener;

/**
 * Login callback.
 */
class TvLoginFragment$2 implements ManagerHelper.CallbackUIWithResult<Boolean> {
    public final TvLoginFragment fragment;

    public TvLoginFragment$2(TvLoginFragment fragment){
        this.fragment = fragment;
    }

    /**
     * Apart from code 27, the server message is discarded and one generic error is shown.
     */
    @Override
    public void onError(int errorCode, String message) {
        if (fragment.getView() == null)
            return;
        // Too many logins
        if (errorCode == 27) {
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

    /**
     * Purchases are restored on every successful login, before any navigation.
     */
    @Override
    public void onSuccess(Boolean isPremium) {
        Managers.get(BillingManager.class).restorePurchases(true);

        // When login is required and this screen is hosted by the login activity, the main
        // activity is started and the login activity finishes. In every other case the fragment
        // just shows the signed-in panel.
        if(AppSettings.Companion.getBoolean("loginrequiretouseapp") && fragment.requireActivity() instanceof TvLoginActivity) {
            fragment.startActivity(new Intent(fragment.requireContext(), TvMainActivity.class));
            fragment.requireActivity().finish();
        } else if (fragment.getView() != null)
            fragment.showSignedInState();
    }
}
