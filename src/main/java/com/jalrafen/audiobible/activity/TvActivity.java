package com.jalrafen.audiobible.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

import org.dortefen.lcmbible.R;

/**
 * Base of the leanback screens: shown in the user's chosen language like the phone screens, with
 * one plain message dialog for errors and notices.
 */
public class TvActivity extends FragmentActivity {

    /** Screen name the playback screens report to analytics. */
    public String screenName;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LanguageAwareActivity.wrap(newBase, LanguageAwareActivity.getPreferredLocale(newBase)));
    }

    /**
     * Shows the message with one OK button; the listener (may be null) runs when it is pressed.
     */
    public void showMessage(String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(getString(R.string.ok), listener)
                .create()
                .show();
    }

    public void showErrorDialog(String message, DialogInterface.OnClickListener listener) {
        showMessage(message, listener);
    }

    public void showError(String message, DialogInterface.OnClickListener listener) {
        showMessage(message, listener);
    }
}
