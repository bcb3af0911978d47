/*
 * Receives Amazon Device Messaging pushes and passes them to the app's messaging layer. onMessage
 * checks the extras' MD5 checksum, then takes the JSON payload either from the "default" extra or
 * from all the extras, wrapped under "data". fillData flattens that payload into a string map. The
 * map is shown as a notification and passed on to the current FSMessageProvider if there is one,
 * and registration callbacks send their token or error to the same provider. MessageAlertReceiver
 * connects incoming ADM intents to this handler class.
 */
package com.jalrafen.audiobible.messaging.adm;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;
import com.jalrafen.audiobible.messaging.FSMessageProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ADMMessageHandler extends ADMMessageHandlerBase {
    private static Logger _logger = LoggerFactory.getLogger(ADMMessageHandler.class);

    protected static Logger getLogger() {
        return _logger;
    }

    /**
     * Receiver registered with the ADM library for this handler class, so intents it receives are
     * handled by ADMMessageHandler.
     */
    public static class MessageAlertReceiver extends ADMMessageReceiver {
        public MessageAlertReceiver() {
            super(ADMMessageHandler.class);
        }
    }

    public ADMMessageHandler() {
        super(ADMMessageHandler.class.getName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onMessage(final Intent intent) {
        getLogger().info("onMessage: received a message");

        final Bundle extras = intent.getExtras();
        // The checksum result only produces a log warning, so the message is still handled when it
        // does not match.
        verifyMD5Checksum(extras);

        String msg = extras.getString("default");

        try {
            String adm;

            // Two payload shapes are handled. One is a "default" extra with JSON whose "ADM" field
            // is itself a JSON string. The other is plain extras, which are wrapped so both shapes
            // reach fillData the same way; for example, extras title=Hi, body=Text become
            // {"data":{"title":"Hi","body":"Text"}}.
            if (msg != null) {
                JSONObject msgObject = new JSONObject(msg);
                adm = msgObject.getString("ADM");
            } else {
                JSONObject msgObject = new JSONObject();
                JSONObject data = new JSONObject();

                Set<String> extrasKeySet = extras.keySet();
                for (String key : extrasKeySet)
                    data.put(key, extras.get(key));

                msgObject.put("data", data);
                adm = msgObject.toString();
            }

            // If "ADM" is missing or not valid JSON, control goes to the catch and the message is
            // dropped before any notification is made.
            JSONObject jsonADM = new JSONObject(adm);

            HashMap<String, String> data = fillData(jsonADM);

            // The notification is posted before the provider check, so it appears even when no
            // provider is registered.
            FSMessageProvider.sendNotification(this, data);

            FSMessageProvider provider = FSMessageProvider.getProvider();

            if (provider != null) {
                getLogger().info("Relaying message to provider.");

                provider.onMessage(data);
            } else
                getLogger().info("Amazon message provider not available.");
        } catch (JSONException e) {
            // A JSONException is only printed, and nothing is notified or relayed for that
            // message.
            e.printStackTrace();
        }
    }

    private HashMap<String, String> fillData(JSONObject adm)
            throws JSONException {
        // The payload must have a "data" object, or this throws and onMessage drops the message.
        JSONObject message = adm.getJSONObject("data");

        HashMap<String, String> data = new HashMap<>();

        // optString returns "" for missing keys, so title, body and sound are still put into the
        // map, as empty strings.
        String title = message.optString("title");
        String body = message.optString("body");
        String icon = message.optString("icon");
        String sound = message.optString("sound");

        if (title != null)
            data.put("title", title);

        if (body != null)
            data.put("body", body);

        if (sound != null)
            data.put("sound", sound);

        // An icon that is absent or empty falls back to "ic_app", so the map has an icon entry in
        // every case.
        if (data.get("icon") == null &&
                (icon == null || icon.isEmpty())) {
            icon = "ic_app";
        }

        if (icon != null && !icon.isEmpty())
            data.put("icon", icon);

        // These four keys default to "", so consumers can read them without checking for null.
        data.put("type", message.optString("type", ""));
        data.put("action", message.optString("action", ""));
        data.put("value", message.optString("value", ""));
        data.put("tracker-tag", message.optString("tracker-tag", ""));

        return data;
    }

    /**
     * Computes the MD5 checksum of the extras Bundle data sent by the ADM
     * push message and compares it with the checksum received in the
     * message. A mismatch is only logged as a warning.
     *
     * The bundle entries with the keys "adm_message_md5" and "collapse_key"
     * are not used in the checksum calculation; the checksum itself is
     * computed by MD5ChecksumCalculator.
     *
     * @param inputExtras  Extras bundle containing the actual message and
     *                     checksum data that needs to be verified.
     */
    private void verifyMD5Checksum(Bundle inputExtras) {
        // Every key except the checksum and collapse_key goes into the map, and each value is read
        // as a string for MD5ChecksumCalculator.
        final Set<String> extrasKeySet = inputExtras.keySet();
        final Map<String, String> extrasHashMap = new HashMap<>();

        for (String key : extrasKeySet) {

            if (key.equals("adm_message_md5")) {
                continue;
            }

            //to exclude calculating checksum on collapse key
            if (key.equals("collapse_key")){
                continue;
            }
            extrasHashMap.put(key, inputExtras.getString(key));
        }

        final MD5ChecksumCalculator checksumCalculator = new MD5ChecksumCalculator();
        String checksum = checksumCalculator.calculateChecksum(extrasHashMap);
        final String md5Checksum = inputExtras.getString("adm_message_md5");
        // Both checksums are trimmed before comparing, so surrounding whitespace does not count as
        // a mismatch.
        if (!md5Checksum.trim().equals(checksum.trim())) {
            Log.w("verifyMD5Checksum","SampleADMMessageHandler:onMessage MD5 checksum verification failure. Message received with errors");
        }
    }

    @Override
    protected void onRegistrationError(String reason) {
        getLogger().error("onRegistrationError: " + reason);

        FSMessageProvider provider = FSMessageProvider.getProvider();

        // With no provider, the error is only logged.
        if (provider != null)
            provider.OnRegistrationError(reason);
    }

    @Override
    protected void onRegistered(String token) {
        getLogger().info("onRegistered: " + token);

        FSMessageProvider provider = FSMessageProvider.getProvider();

        // The new registration token reaches the provider only if one exists at the time of the
        // callback.
        if (provider != null)
            provider.OnTokenUpdated(token);
    }

    @Override
    protected void onUnregistered(String token) {
        getLogger().info("onUnregistered: " + token);

        FSMessageProvider.getProvider();
    }
}
