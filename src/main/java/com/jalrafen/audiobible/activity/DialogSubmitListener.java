package com.jalrafen.audiobible.activity;

import android.content.DialogInterface;
import android.util.Pair;
import android.widget.TextView;

import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.login.NetworkHelper;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.dortefen.lcmbible.R;

/**
 * OK buttons of FSAccountDetailsActivity's text dialogs. Selector 0: the password typed before
 * deleting the account is checked ("GetAccountApps"), with the apps sharing the account going to
 * FSAccountDetailsActivity.PasswordCheckCallback. Selector 1: the typed code is redeemed
 * ("RedeemCode"), the registered items going to FSAccountDetailsActivity.RedeemCodeCallback.
 */
class DialogSubmitListener implements DialogInterface.OnClickListener
{
    public final FSAccountDetailsActivity activity;
    public final TextView editText;
    public final byte selector;

    public DialogSubmitListener(FSAccountDetailsActivity activity, TextView editText, byte selector)
    {
        this.activity = activity;
        this.editText = editText;
        this.selector = selector;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        final String text = editText.getText().toString().trim();
        if (text.isEmpty())
            return;
        final LoginManager loginManager = Managers.get(LoginManager.class);
        final ManagerHelper.CallbackUIWithResult callback = selector == 0
                ? new FSAccountDetailsActivity.PasswordCheckCallback(activity, loginManager.getUserInfo().email)
                : new FSAccountDetailsActivity.RedeemCodeCallback(activity);
        activity.showLoadingDialog(activity.getString(R.string.please_wait));
        if (!NetworkUtils.isNetworkAvailable())
        {
            loginManager.postError(callback, 1000, activity.getString(R.string.network_not_available));
            return;
        }
        ManagerHelper.runWorker(() -> {
            NetworkHelper.ServiceResponse response = selector == 0
                    ? loginManager.sendRequest("GetAccountApps", "Password", text)
                    : loginManager.sendRequest("RedeemCode", "Code", text);
            if (response.hasError())
            {
                loginManager.handleCallbackError(callback, response.errorCode, response.errorMessage);
            }
            else if (selector == 0)
            {
                List<String> apps = new ArrayList<>();
                JSONArray array = response.response.optJSONArray("apps");
                for (int i = 0; array != null && i < array.length(); i++)
                    apps.add(array.optString(i));
                loginManager.handleCallbackWithResult(callback, new Pair<>(apps, text));
            }
            else
            {
                JSONArray items = response.response.optJSONArray("registeredItems");
                loginManager.handleCallbackWithResult(callback, items == null ? new JSONArray() : items);
            }
        }, false);
    }
}
