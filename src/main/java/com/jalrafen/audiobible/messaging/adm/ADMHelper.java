/*
 * Turns an incoming ADM intent into a notification map and delivers it. handleMessage copies the
 * string extras and recomputes ADM's checksum over them. It then takes the payload from the JSON
 * in the "default" extra, or from all extras wrapped under "data". toNotificationMap reduces that
 * to the notification fields, and the map goes to FSMessageProvider.sendNotification and then to
 * the current provider's onMessage, if a provider exists.
 */
package com.jalrafen.audiobible.messaging.adm;

import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.jalrafen.audiobible.messaging.FSMessageProvider;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import unnamed.PlayerEvent;

public class ADMHelper {
    public static final Logger logger = LoggerFactory.getLogger(ADMLegacyMessageHandler.class);

    /**
     * Reads only json.data and throws JSONException when it is absent. optString yields "" for a
     * missing key, so title, body and sound appear only when non-empty, while type, action, value
     * and tracker-tag are always present, as "" when missing.
     */
    public static HashMap toNotificationMap(JSONObject json) throws JSONException {
        JSONObject data = json.getJSONObject("data");

        HashMap payload = new HashMap();

        String title = data.optString("title");
        String body = data.optString("body");
        String icon = data.optString("icon");
        String sound = data.optString("sound");

        if (!TextUtils.isEmpty(title))
            payload.put("title", title);

        if (!TextUtils.isEmpty(body))
            payload.put("body", body);

        if (!TextUtils.isEmpty(sound))
            payload.put("sound", sound);

        // Nothing has put "icon" into the map yet, so a missing or empty icon becomes "ic_app" and
        // the map always carries one.
        if (payload.get("icon") == null)
        {
            if (TextUtils.isEmpty(icon)) {
                icon = "ic_app"; //default icon when none is given
            }
        }

        if (!TextUtils.isEmpty(icon))
            payload.put("icon", icon);

        payload.put("type", data.optString("type", ""));
        payload.put("action", data.optString("action", ""));
        payload.put("value", data.optString("value", ""));
        payload.put("tracker-tag", data.optString("tracker-tag", ""));

        return payload;
    }

    public static void handleMessage(Context ctx, Intent intent) {
        logger.info("onMessage: received a message");

        // Extract the body of the message from the intent.
        BaseBundle extras = intent.getExtras();

        if (extras == null)
            return;

        Set<String> keySet = extras.keySet();
        HashMap<String, String> dataMap = null;
        dataMap = new HashMap<String, String>();

        for (String key : keySet) {
            // The checksum covers the other extras only, and adm_message_md5 is the value being
            // checked.
            if (key.equals("adm_message_md5") || key.equals("collapse_key"))
            {
                continue;
            }
            dataMap.put(key, extras.getString(key));
        }

        // Uses the same unsigned-byte sort and key:value comma join as
        // MD5ChecksumCalculator.calculateChecksum, so {b=2, a=1} hashes the string "a:1,b:2".
        TreeMap<String, String> tm = new TreeMap<String, String>(new MD5ChecksumCalculator.UTF8CodeUnitStringComparator());
        tm.putAll(dataMap);
        StringBuilder hashBuff = new StringBuilder();
        int count = 1;
        for (Map.Entry<String, String> entry : tm.entrySet()) {
            hashBuff.append(String.format("%s:%s", entry.getKey(), entry.getValue()));
            if (count++ < tm.size()) {
                hashBuff.append(",");
            }
        }
        String hashString = hashBuff.toString();

        byte[] hashByteBuff = null;
        try
        {
            hashByteBuff = hashString.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            PlayerEvent.reportError("UTF-8 not supported!", e);
            // Without UTF-8 or MD5 the error is reported and the message is dropped.
            return;
        }

        MessageDigest md5 = null;
        try
        {
            md5 = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e)
        {
            PlayerEvent.reportError("MD5 not supported!", e);
            return;
        }

        md5.update(hashByteBuff);
        byte[] digest = md5.digest();
        // Base64.DEFAULT output ends with a line break, which is why both sides are trimmed before
        // comparing.
        String hashCode = new String(Base64.encode(digest, Base64.DEFAULT));
        String md5String = extras.getString("adm_message_md5");

        // A missing checksum skips the check, and a mismatch is only logged, so the message is
        // still delivered.
        if (md5String != null && (!md5String.trim().equals(hashCode.trim()))) {
            Log.w("verifyMD5Checksum", "SampleADMMessageHandler:onMessage MD5 checksum verification failure. Message received with errors");
        }

        String message = null;

        String str = extras.getString("default");
        try {

            JSONObject json = null;

            // With no "default" extra, every extra, including adm_message_md5 and collapse_key, is
            // wrapped as {"data": {...}} so that toNotificationMap finds its fields.
            if (str==null)
            {
                JSONObject jObj = new JSONObject();
                JSONObject dataObj = new JSONObject();
                for (String key : extras.keySet())
                {
                    dataObj.put(key, extras.get(key));
                }
                jObj.put("data", dataObj);
                message = jObj.toString();
            }
            else
            {
                // "default" holds a JSON object whose "ADM" field is itself a JSON string with the
                // message. A missing "ADM" field throws, and nothing is delivered.
                JSONObject fcmObj = new JSONObject(str);
                message = fcmObj.getString("ADM");
            }

            json = new JSONObject(message);

            HashMap notification = toNotificationMap(json);

            FSMessageProvider.sendNotification(ctx, notification);

            FSMessageProvider provider = FSMessageProvider.getProvider();
            if (provider!=null) {
                logger.info("Relaying message to provider.");
                provider.onMessage(notification);
            }
            else
            {
                logger.info("Amazon message provider not available.");
            }

            return;

        } catch (JSONException e)
        {
            // Any malformed or incomplete JSON ends here, with nothing shown or relayed.
            e.printStackTrace();
        }
    }
}
