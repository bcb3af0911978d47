/*
 * One listener class serves two dialogs. Each constructor stores its owner and data as Object, and
 * onClick casts them back according to selector. The selector must match the constructor used (0
 * with the fragment one, 1 with the callback one), or the casts throw ClassCastException. Any
 * other selector value does nothing.
 */
package com.jalrafen.audiobible.fragment;

import android.content.DialogInterface;
import android.util.Pair;

import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.manager.Managers;

import java.util.List;

import org.dortefen.lcmbible.R;

/**
 * OK buttons of the TV account-deletion dialogs. Selector 0 (TvLoginFragment, final warning)
 * deletes the account and reports to TvLoginFragment.DeleteAccountCallback; selector 1
 * (TvLoginFragment.AppListCallback, list of the account's apps) goes on to the final warning.
 */
final class DeleteAccountListener implements DialogInterface.OnClickListener {
    public final byte selector;
    public final Object owner;
    public final Object value;
    public final String accountName;

    public DeleteAccountListener(byte selector, TvLoginFragment fragment, String username, String appAccountName) {
        this.selector = selector;
        this.owner = fragment;
        this.value = username;
        this.accountName = appAccountName;
    }

    public DeleteAccountListener(byte selector, TvLoginFragment.AppListCallback callback, Pair<List<String>, String> result, String email) {
        this.selector = selector;
        this.owner = callback;
        this.value = result;
        this.accountName = email;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (selector) {
            case 0: {
                TvLoginFragment fragment = (TvLoginFragment) owner;
                fragment.setLoadingState(fragment.getString(R.string.tv_login_deleting_account), true);
                // The password is read from the login field at click time. It is null when the
                // fragment's view binding is gone.
                String password = fragment.binding != null ? fragment.binding.tvLoginPasswordEditText.getText().toString() : null;
                Managers.get(LoginManager.class).deleteAccount(accountName, password, new TvLoginFragment.DeleteAccountCallback(fragment));
                break;
            }
            case 1: {
                TvLoginFragment.AppListCallback callback = (TvLoginFragment.AppListCallback) owner;
                // Only the pair's second element and the stored account name are passed on; the
                // list in first is not.
                callback.fragment.showDeleteAccountDialog(accountName, ((Pair<List<String>, String>) value).second);
                break;
            }
        }
    }
}
