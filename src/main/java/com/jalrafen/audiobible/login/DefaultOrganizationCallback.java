/*
 * Refreshes the stored defaults of the default organization from its descriptor JSON. When the
 * descriptor's timestamp differs from the stored default timestamp, it starts a ServerRequestTask
 * with mode 4. That task's inner callback writes the asset values and descriptor fields into
 * OrganizationSettings and then completes the outer callback with TRUE. A null descriptor or an
 * unchanged timestamp completes the outer callback with FALSE. Errors from either stage, including
 * a missing network, are forwarded to the outer callback.
 */
package com.jalrafen.audiobible.login;

import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.settings.OrganizationSettings;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.util.NetworkUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.dortefen.lcmbible.R;

import unnamed.LoginStatusEvent;
import unnamed.ServerRequestTask;

class DefaultOrganizationCallback implements ManagerHelper.CallbackWithResult<JSONObject> {
    public final ManagerHelper.CallbackWithResult callback;
    public final LoginManager manager;

    public DefaultOrganizationCallback(LoginManager manager, ManagerHelper.CallbackWithResult callback) {
        this.callback = callback;
        this.manager = manager;
    }

    @Override
    public void onError(final int errorCode, final String errorMessage) {
        manager.handleCallbackError(callback, errorCode, errorMessage);
    }

    @Override
    public void onSuccess(final JSONObject jsonObject) {
        if (jsonObject == null) {
            manager.handleCallbackWithResult(callback, Boolean.FALSE);
            return;
        }

        final String timestamp = jsonObject.optString("timestamp");
        // equalsIgnoreCase with a null stored value is false, so a timestamp that was never stored
        // always triggers a refresh. A descriptor without "timestamp" reads as "", which matches a
        // stored "" and skips the refresh.
        if (timestamp.equalsIgnoreCase(OrganizationSettings.Companion.getOrgSetting("OrgSettingsDynamicMenuDefaultsTimestampKey"))) {
            manager.handleCallbackWithResult(callback, Boolean.FALSE);
            return;
        }

        ManagerHelper.CallbackWithResult<JSONArray> assetsCallback = new ManagerHelper.CallbackWithResult<JSONArray>() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                manager.handleCallbackError(callback, errorCode, errorMessage);
            }

            @Override
            public void onSuccess(JSONArray array) {
                // Each entry's "type" picks the setting that receives its "asset" value. Unknown
                // types are ignored, and a later entry of the same type overwrites an earlier one.
                int length = array.length();
                for (int i = 0; i < length; i++) {
                    try {
                        JSONObject assetJson = array.getJSONObject(i);
                        String type = assetJson.getString("type");
                        if (type.equalsIgnoreCase("dynamicMenu")) {
                            String val = assetJson.getString("asset");
                            OrganizationSettings.Companion.putOrgSetting("OrgSettingsDynamicMenuDefaultsKey", val);
                        } else if (type.equalsIgnoreCase("menuImage")) {
                            String val = assetJson.getString("asset");
                            OrganizationSettings.Companion.putOrgSetting("OrgSettingsDynamicMenuDefaultImageKey", val);
                        } else if (type.equalsIgnoreCase("playlists")) {
                            String val = assetJson.getString("asset");
                            OrganizationSettings.Companion.putOrgSetting("OrgSettingsDefaultAppWebPlaylistsKey", val);
                        }
                    } catch (JSONException e) {
                        // A malformed entry is logged and skipped, and the loop and the rest of
                        // the refresh go on.
                        manager.getLogger().error("checkForUpdatedDefaultMenu", e);
                    }
                }

                String name = jsonObject.optString("name");
                String description = jsonObject.optString("description");
                String smallImageUrl = jsonObject.optString("smallImageUrl");
                OrganizationSettings.Companion.putOrgSetting("OrgSettingsDefaultOrgNameKey", name);
                OrganizationSettings.Companion.putOrgSetting("OrgSettingsDynamicMenuDefaultsDescription", description);
                OrganizationSettings.Companion.putOrgSetting("OrgSettingsDefaultOrgSmallImageKey", smallImageUrl);
                // The timestamp is stored after the assets and only on this success path. A failed
                // asset request therefore leaves the old timestamp, and the next check tries
                // again.
                OrganizationSettings.Companion.putOrgSetting("OrgSettingsDynamicMenuDefaultsTimestampKey", timestamp);
                // The menu reload and the LoginStatusEvent 5 happen only while the current
                // organization id is "default" in any case. Otherwise the defaults are only
                // stored.
                if (OrganizationSettings.Companion.getOrgSetting("OrgSettingsOrgID") != null
                        && OrganizationSettings.Companion.getOrgSetting("OrgSettingsOrgID").equalsIgnoreCase("default")) {
                    OrganizationSettings.Companion.loadMenu();
                    ((LoginStatusNotifier) manager.getNotifier()).notifyEvent(new LoginStatusEvent((byte) 5));
                }
                manager.handleCallbackWithResult(callback, Boolean.TRUE);
            }
        };

        if (NetworkUtils.isNetworkAvailable()) {
            ManagerHelper.runWorker(new ServerRequestTask(manager, assetsCallback, (byte) 4), false);
            return;
        }
        // Offline, the error goes through the assets callback's onError, so the outer callback
        // receives code 1000.
        manager.handleCallbackError(assetsCallback, 1000, BibleApplication.getInstance().getString(R.string.network_not_available));
    }
}
