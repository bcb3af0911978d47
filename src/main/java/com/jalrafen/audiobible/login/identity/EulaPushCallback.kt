/*
 * Reports the outcome of sending a stored EULA response. On completion it marks the info synced,
 * writes it back to secure storage, then signals true; an error signals false.
 */
package com.jalrafen.audiobible.login.identity

import com.jalrafen.audiobible.manager.ManagerHelper
import com.jalrafen.audiobible.network.CryptoSupport

class EulaPushCallback(
    val callback: (success: Boolean) -> Unit,
    val info: EulaInfo)
    : ManagerHelper.Callback
{
    override fun onError(errorCode: Int, errorMessage: String?)
    {
        callback(false)
    }

    override fun onComplete()
    {
        info.markSyncedWithLoginServer()
        CryptoSupport.setSecureStorageItem(EulaInfo.EULA_INFO_STORAGE_ITEM_KEY, info.toString())

        callback(true)
    }
}
