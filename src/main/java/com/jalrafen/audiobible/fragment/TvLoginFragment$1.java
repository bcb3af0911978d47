package com.jalrafen.audiobible.fragment;

import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.manager.ManagerHelper;

/**
 * Logout callback, shared by the sign-out button and the end of account deletion.
 */
class TvLoginFragment$1 implements ManagerHelper.CallbackUI {
    public final TvLoginFragment fragment;

    public TvLoginFragment$1(TvLoginFragment fragment){
        this.fragment = fragment;
    }

    /**
     * Errors are ignored, so the panel stays as it was.
     */
    @Override
    public void onError(int messageCode, String message) {

    }

    @Override
    public void onComplete() {
        // When login is required to use the app, the panel is left unchanged.
        if(!AppSettings.Companion.getBoolean("loginrequiretouseapp"))
            fragment.showCreateAccountPrompt();
    }
}
