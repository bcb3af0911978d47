/*
 * Implements the ManagerHelper result callback for a String paired with a Boolean, handling the
 * pair on success and a status code with message on error.
 */
package com.jalrafen.audiobible.data.bible;

import android.util.Pair;

import com.jalrafen.audiobible.manager.ManagerHelper;

class PairResultCallback implements ManagerHelper.CallbackWithResult<Pair<String, Boolean>>
{
    @Override
    public final void onSuccess(Pair<String, Boolean> result)
    {
        final Boolean second = result.second;
        throw null;
    }

    @Override
    public final void onError(int statusCode, String error)
    {
        throw null;
    }
}
