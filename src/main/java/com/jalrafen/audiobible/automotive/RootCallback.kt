package com.jalrafen.audiobible.automotive

import com.jalrafen.audiobible.manager.ManagerHelper

import org.json.JSONArray

internal class RootCallback : ManagerHelper.CallbackWithResult<JSONArray?>
{
    override fun onError(requestId: Int, error: String?) {
        throw NullPointerException()
    }

    override fun onSuccess(result: JSONArray?) {
        throw NullPointerException()
    }
}
