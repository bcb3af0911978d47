package com.jalrafen.audiobible.login;

import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.fscommon.AppContent.AppContentItem;

import java.util.List;

import unnamed.LoginRequestTask;

/**
 * Worker of LoginManager.requestAppContent: looks up the app content of a type
 * ("GetAppContentItemInfo" by the item id the callers pass) and downloads it; the download reports start, progress,
 * result and errors to the UI callback itself.
 */
class AppContentRequestTask implements ManagerHelper.Worker {
    public final LoginManager manager;
    public final String contentType;
    public final ManagerHelper.CallbackUIWithProgressAndResult callback;

    public AppContentRequestTask(LoginManager manager, String contentType, ManagerHelper.CallbackUIWithProgressAndResult callback) {
        this.manager = manager;
        this.contentType = contentType;
        this.callback = callback;
    }

    @Override
    public void run() {
        // Every caller passes the id of one item (a bible id), so its details are asked for by id.
        NetworkHelper.ServiceResponse response = manager.sendRequest("GetAppContentItemInfo", "ID", contentType);
        if (response.hasError()) {
            manager.handleCallbackError(callback, response.errorCode, response.errorMessage);
            return;
        }

        List<AppContentItem> items = LoginRequestTask.parseAppContentItems(new org.json.JSONArray().put(response.response.optJSONObject("item")));
        if (items.isEmpty()) {
            manager.handleCallbackError(callback, 2, "No content of type " + contentType);
            return;
        }

        manager.downloadAppContent(items.get(0), callback);
    }
}
