/*
 * Implements ManagerHelper.CallbackWithResult for a list of BibleAppContentItem objects, with one
 * handler for a successful list and one for an error status code and message.
 */
package com.jalrafen.audiobible.data.bible;

import com.jalrafen.audiobible.login.appcontent.BibleAppContentItem;
import com.jalrafen.audiobible.manager.ManagerHelper;

import java.util.Iterator;
import java.util.List;

class BibleAppContentCallback implements ManagerHelper.CallbackWithResult<List<BibleAppContentItem>>
{
    @Override
    public final void onSuccess(List<BibleAppContentItem> result)
    {
        // When the list is empty, no item is touched.
        final Iterator<BibleAppContentItem> iterator = result.iterator();
        if (iterator.hasNext())
            iterator.next().getId();

        throw null;
    }

    @Override
    public final void onError(int statusCode, String error)
    {
        throw null;
    }
}
