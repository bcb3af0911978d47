/*
 * Handles the outcome of a code-entry request. Both paths first dismiss the waiting dialog. On
 * success the billing manager is asked to restore purchases. On error an alert, built on the
 * handler's fragment activity, shows the returned message.
 */
package com.jalrafen.audiobible.fragment

import android.app.AlertDialog
import com.jalrafen.audiobible.data.billing.BillingManager
import com.jalrafen.audiobible.manager.ManagerHelper
import org.json.JSONArray
import org.dortefen.lcmbible.R

class AskForCodeCallback(private val dialog: AlertDialog, private val handler: DynamicMenuActionHandler) :
    ManagerHelper.CallbackUIWithResult<JSONArray?> {
    override fun onSuccess(resultObject: JSONArray?) {
        dialog.dismiss()
        // Request updated purchases from the platform.
        BillingManager.getInstance().restorePurchases(true)
    }

    override fun onError(errorCode: Int, errorMessage: String) {
        dialog.dismiss()
        val builder = AlertDialog.Builder(handler.fragment.requireActivity())
        builder
            .setTitle("Error processing code")
            .setMessage(errorMessage)
            .setPositiveButton(R.string.ok, null)
            .show()
    }
}
