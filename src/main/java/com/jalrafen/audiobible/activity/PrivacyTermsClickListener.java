package com.jalrafen.audiobible.activity;

import android.view.View;

import com.jalrafen.audiobible.manager.ManagerHelper;

import org.dortefen.lcmbible.R;

/**
 * Privacy and terms button, chosen by selector. BaseLoginActivity's selector 0 fetches the
 * application info and opens its terms page (ApplicationInfoCallback).
 */
public final class PrivacyTermsClickListener implements View.OnClickListener
{
    public final Object owner;
    public final byte selector;

    public PrivacyTermsClickListener(BaseLoginActivity owner, byte selector)
    {
        this.owner = owner;
        this.selector = selector;
    }

    @Override
    public void onClick(View view)
    {
        switch (selector)
        {
            // region BaseLoginActivity (developer "loginui")
            case 0:
            {
                BaseLoginActivity activity = (BaseLoginActivity) owner;
                activity.showLoadingDialog(activity.getString(R.string.please_wait));
                ManagerHelper.getPrivacyInfo(activity, new ApplicationInfoCallback(activity), ManagerHelper.ManagerNames.Console.toString());
                break;
            }
            // endregion BaseLoginActivity
        }
    }
}
