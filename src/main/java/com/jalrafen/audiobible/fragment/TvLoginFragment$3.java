package com.jalrafen.audiobible.fragment;

import android.app.AlertDialog;
import android.text.TextUtils;
import android.util.Pair;

import com.jalrafen.audiobible.activity.TvActivity;
import com.jalrafen.audiobible.manager.ManagerHelper;

import java.util.List;

import org.dortefen.lcmbible.R;

/**
 * Callback for the account's app list. first holds app names, and second is passed on as the
 * username.
 */
class TvLoginFragment$3 implements ManagerHelper.CallbackUIWithResult<Pair<List<String>, String>> {
    public final TvLoginFragment fragment;
    public final String email;

    public TvLoginFragment$3(TvLoginFragment fragment, String email) {
        this.email = email;
        this.fragment = fragment;
    }

    @Override
    public void onError(int messageCode, String message) {
        // The loading state is cleared before any message or dialog appears.
        fragment.setLoadingState(null, false);
        ((TvActivity) fragment.requireActivity()).showMessage(message, null);
    }

    @Override
    public void onSuccess(Pair<List<String>, String> result) {
        fragment.setLoadingState(null, false);
        // Only when more than one app is listed is the list shown first, for example ["A", "B"]
        // becomes "A, B". An empty or single-entry list goes straight to the regular delete
        // dialog.
        if (result.first.size() > 1) {
            String appList = TextUtils.join(", ", result.first);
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
