package com.jalrafen.audiobible.activity;

import android.view.View;

import androidx.activity.OnBackPressedCallback;

/**
 * Back-press handler. The first back from inside a page returns focus to the current tab, and back
 * from the tab row leaves.
 */
class TvMainActivity$3 extends OnBackPressedCallback {

    public final TvMainActivity activity;

    public TvMainActivity$3(TvMainActivity activity) {
        super(true);
        this.activity = activity;
    }

    @Override
    public final void handleOnBackPressed() {
        TvMainActivity mainActivity = this.activity;
        View view = mainActivity.currentTab;
        if (view == null || view.isFocused()) {
            // disable this callback so the dispatcher runs the default back handling
            this.setEnabled(false);
            mainActivity.getOnBackPressedDispatcher().onBackPressed();
            // Re-enabled so the next back press is intercepted again.
            this.setEnabled(true);
        } else {
            mainActivity.currentTab.requestFocus();
        }
    }
}
