package com.jalrafen.audiobible.fragment;

import com.jalrafen.audiobible.activity.TvActivity;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;

/**
 * Account deletion result.
 */
class TvLoginFragment$4 implements ManagerHelper.CallbackUIWithResult<Boolean> {
    public final TvLoginFragment fragment;

    public TvLoginFragment$4(TvLoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onError(int messageCode, String message) {
        fragment.setLoadingState(null, false);
        ((TvActivity) fragment.requireActivity()).showMessage(message, null);
    }

    @Override
    public void onSuccess(Boolean result) {
        // The loading state is cleared, then the user is logged out. Logout reuses the shared
        // callback, so the signed-out prompt appears only when login is not required.
        fragment.setLoadingState(null, false);
        Managers.get(LoginManager.class).logout(new TvLoginFragment$1(fragment));
    }
}
