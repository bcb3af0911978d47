package com.jalrafen.audiobible.login;

import com.jalrafen.audiobible.manager.ManagerHelper;

/**
 * Worker of LoginManager.fetchOrganizationSettings: asks the org server for the default
 * organization ("GetDefaultOrganization") and hands the reply to DefaultOrganizationCallback, which
 * refreshes the stored defaults when their timestamp changed and reports TRUE or FALSE to the
 * callback.
 */
class ResultClickListener implements ManagerHelper.Worker {
    public final LoginManager manager;
    public final ManagerHelper.CallbackWithResult callback;

    public ResultClickListener(LoginManager manager, ManagerHelper.CallbackWithResult callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void run() {
        DefaultOrganizationCallback defaultsCallback = new DefaultOrganizationCallback(manager, callback);
        NetworkHelper.ServiceResponse response = NetworkHelper.sendGetRequestToOrgServer("GetDefaultOrganization");
        if (response.hasError()) {
            defaultsCallback.onError(response.errorCode, response.errorMessage);
        } else {
            defaultsCallback.onSuccess(response.response);
        }
    }
}
