/*
 * Hands a found app content item on to its download. Errors go to the UI callback through the
 * manager. A found item goes to LoginManager.downloadAppContent with the same callback, which then
 * reports the progress start, the percentages and the final result or error.
 */
package com.jalrafen.audiobible.login;

import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.fscommon.AppContent.AppContentItem;

class AppContentDownloadCallback implements ManagerHelper.CallbackWithResult<AppContentItem> {
    public final ManagerHelper.CallbackUIWithProgressAndResult callback;
    public final LoginManager manager;

    public AppContentDownloadCallback(final LoginManager manager, final ManagerHelper.CallbackUIWithProgressAndResult callback) {
        this.callback = callback;
        this.manager = manager;
    }

    @Override
    public void onError(final int errorCode, final String errorMessage) {
        manager.handleCallbackError(callback, errorCode, errorMessage);
    }

    @Override
    public void onSuccess(final AppContentItem appContentItem) {
        manager.downloadAppContent(appContentItem, callback);
    }
}
