/*
 * Represents one email preference option read from a JSON array, with a selection flag that is
 * kept apart from the parsed data and the description used as its text form.
 */
package com.jalrafen.audiobible.login;

import java.util.ArrayList;

import androidx.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONObject;

public final class EmailOption {
    public String id;
    public String optionName;
    public String description;
    public boolean enabled;
    public String type;
    public boolean defaultEnabled;

    /**
     * Not read from JSON; it starts false on every parsed option.
     */
    public boolean selected = false;

    /**
     * Returns null for a null array. Entries that are not JSON objects are skipped, and missing
     * keys become empty strings or false, so an array of two objects and one number yields a list
     * of two.
     */
    public static ArrayList<EmailOption> parseList(JSONArray options) {
        if (options == null) {
            return null;
        }
        final int length = options.length();
        ArrayList<EmailOption> result = new ArrayList<>();
        for (int i = 0; i < length; i++) {
            EmailOption option = null;
            JSONObject obj = options.optJSONObject(i);
            if (obj != null) {
                option = new EmailOption();
                option.id = obj.optString("id");
                option.optionName = obj.optString("option");
                option.description = obj.optString("description");
                option.enabled = obj.optBoolean("enabled");
                option.type = obj.optString("type");
                option.defaultEnabled = obj.optBoolean("defaultSetting");
            }
            if (option != null) {
                result.add(option);
            }
        }
        return result;
    }

    @NonNull
    @Override
    public final String toString() {
        return description;
    }
}
