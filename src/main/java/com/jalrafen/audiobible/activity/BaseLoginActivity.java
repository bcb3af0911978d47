/*
 * Base for login screens that manages one reusable loading dialog, error dialogs, the soft
 * keyboard and the privacy-and-terms button. Layout resources are inflated and routed through the
 * View overloads, which turn on the up button and attach a click listener to buttonPrivacyAndTerms
 * when the layout has one. A menu item with the login_action_select id calls onLoginSelected,
 * which subclasses override.
 */
package com.jalrafen.audiobible.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.jalrafen.audiobible.databinding.LoadingDialogBinding;

import org.dortefen.lcmbible.R;

import unnamed.ErrorDialogListener;

public abstract class BaseLoginActivity extends BaseActivity
{
    public static final int LOGIN_NONE = 0;

    public AlertDialog loadingDialog;
    public LoadingDialogBinding loadingBinding;

    /**
     * Its window token is what hideKeyboard uses; while it is null, hideKeyboard does nothing.
     */
    public EditText focusedField = null;

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item)
    {
        if (item.getItemId() == R.id.login_action_select)
        {
            onLoginSelected();
            return true;
        }
        else
        {
            // Defer to parent activity
            return super.onOptionsItemSelected(item);
        }
    }

    public void onLoginSelected()
    {
        // Implemented in derived types.
    }

    @Override
    public final void setContentView(final int layoutResID)
    {
        // While finishing no layout is inflated, so the content view stays unset.
        if (!isFinishing())
        {
            final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View view = inflater.inflate(layoutResID, null);
            // Dispatches to the View overload, so up-button and privacy-button setup also apply to
            // layout resources.
            setContentView(view);
        }
    }

    public final void showErrorDialog(final String title, final String message, final boolean exitActivity)
    {
        // Nothing is shown once the activity is finishing or destroyed; otherwise the keyboard and
        // loading dialog are cleared first so the error dialog stands alone.
        if (!isFinishing() && !isDestroyed())
        {
            hideKeyboard();

            hideLoadingDialog();

            final AlertDialog alertDialog = new AlertDialog.Builder(this).
                    setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(getString(R.string.ok), new ErrorDialogListener(this, exitActivity))
                    .create();
            alertDialog.show();
        }
    }

    public final void showLoadingDialog(final String message)
    {
        hideKeyboard();

        if (!isFinishing() && !isDestroyed())
        {
            // The dialog is created once and reused, later calls only update its texts; it is not
            // cancelable, so it stays until hideLoadingDialog or showErrorDialog dismisses it.
            if (loadingDialog == null)
            {
                loadingBinding = LoadingDialogBinding.inflate(getLayoutInflater());
                loadingBinding.progressBar.setIndeterminate(true);

                final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setView(loadingBinding.rootView)
                        .setCancelable(false);
                loadingDialog = builder.create();
            }

            loadingBinding.titleView.setText(getString(R.string.please_wait));

            loadingBinding.messageView.setText(message);

            loadingDialog.show();
        }
    }

    public final void hideLoadingDialog()
    {
        // Does nothing if the dialog was never created or is already hidden.
        if (loadingDialog != null)
        {
            if (loadingDialog.isShowing())
            {
                loadingDialog.dismiss();
            }
        }
    }

    public final void hideKeyboard()
    {
        if (focusedField != null)
        {
            final IBinder token = focusedField.getWindowToken();
            final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(token, 0);
        }
    }

    @Override
    public void setContentView(final View view)
    {
        super.setContentView(view);

        setHomeUpEnabled(true);

        final Button privacy_and_terms_button = findViewById(R.id.buttonPrivacyAndTerms);

        if (privacy_and_terms_button != null)
        {
            privacy_and_terms_button.setOnClickListener(new PrivacyTermsClickListener(this, (byte) 0));
        }
    }

    @Override
    public final void setContentView(final View view, final ViewGroup.LayoutParams params)
    {
        super.setContentView(view, params);

        setHomeUpEnabled(true);

        final Button privacy_and_terms_button = findViewById(R.id.buttonPrivacyAndTerms);

        if (privacy_and_terms_button != null)
        {
            privacy_and_terms_button.setOnClickListener(new PrivacyTermsClickListener(this, (byte) 0));
        }
    }
}
