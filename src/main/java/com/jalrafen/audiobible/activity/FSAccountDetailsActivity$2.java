package com.jalrafen.audiobible.activity;

import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.manager.ManagerHelper;

import org.json.JSONArray;
import org.dortefen.lcmbible.R;

/**
 * Result of submitting a code, judging by the promo error title. On success purchases are
 * restored.
 */
class FSAccountDetailsActivity$2
    implements ManagerHelper.CallbackUIWithResult<JSONArray>
{

    public final FSAccountDetailsActivity activity;

    public FSAccountDetailsActivity$2(FSAccountDetailsActivity fsaccountdetailsactivity)
    {
        activity = fsaccountdetailsactivity;
    }

    @Override
    public final void onError(int i, String s)
    {
        // The loading dialog is not hidden here, unlike in onSuccess.
        activity.showErrorDialog(activity.getString(R.string.promo_code_processing_error_msg_title), s, false);
    }

    @Override
    public final void onSuccess(JSONArray jsonarray)
    {
        activity.hideLoadingDialog();
        BillingManager.getInstance().restorePurchases(true);
    }
}
