/*
 * Implements the string-result UI callback used for a EULA terms check; reported errors are
 * ignored.
 */
package com.jalrafen.audiobible.login.identity

import com.jalrafen.audiobible.manager.ManagerHelper

class EulaCheckTermsCallback : ManagerHelper.CallbackUIWithResult<String>
{
    override fun onSuccess(status: String)
    {
        throw NullPointerException()
    }

    override fun onError(errorCode: Int, errorMessage: String)
    {
    }
}
