/*
 * Maps a user content item to and from a JSON object, field by field. fromJSONObject reads the
 * same key names that getAsJSONObject writes, so a built object can be parsed back into an equal
 * item. NetworkHelper.downloadUserFile sends the output of getAsJSONObject as the
 * "UserContentItem" form part of its request. All fields are public and mutable. The logger is
 * created lazily and shared by every instance.
 */
package com.jalrafen.audiobible.login;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserContentItem {
    public String id = "";
    public String type = "";
    public String name = "";
    public String value = "";
    public boolean hasFile;
    public boolean deleted;
    public String timestamp = "";
    public String registeredDate = "";
    public String registeringDeviceId = "";
    public String lastSyncToDeviceId = "";
    public String lastSyncToDate = "";
    public String lastSyncFromDeviceId = "";
    public String lastSyncFromDate = "";
    public boolean requiresSync;
    public String localFile = "";
    public String fileUrl = "";
    /**
     * Starts as an empty list; fromJSONObject appends parsed tags to it instead of replacing it.
     */
    public List<String> tags = new ArrayList<String>();

    public static Logger logger = null;

    /**
     * Builds the logger on the first call and returns the same one afterwards.
     */
    private static Logger getLogger() {
        if(logger == null)
            logger = LoggerFactory.getLogger(UserContentItem.class);

        return logger;
    }

    /**
     * Returns null only when jObject is null. Keys that are absent become "" or false through the
     * opt getters. If parsing throws, the error is logged and the partly filled item is still
     * returned.
     */
    public static UserContentItem fromJSONObject(JSONObject jObject) {
        UserContentItem item = null;

        if(jObject != null) {
            try {
                item = new UserContentItem();
                item.id = jObject.optString("itemID");
                item.type = jObject.optString("itemType");
                item.value = jObject.optString("data");
                item.name = jObject.optString("name");
                item.hasFile = jObject.optBoolean("isFile");
                item.deleted = jObject.optBoolean("isDeleted");
                item.timestamp = jObject.optString("timestamp");
                item.registeredDate = jObject.optString("registeredDate");
                item.registeringDeviceId = jObject.optString("registeringDeviceID");
                item.lastSyncToDeviceId = jObject.optString("lastSyncToDeviceID");
                item.lastSyncToDate = jObject.optString("lastSyncToDate");
                item.lastSyncFromDeviceId = jObject.optString("lastSyncFromDeviceID");
                item.lastSyncFromDate = jObject.optString("lastSyncFromDate");
                item.requiresSync = jObject.optBoolean("requiresSync");
                item.localFile = jObject.optString("localFilename");
                // isNull is true both for a missing key and for a JSON null, so {"url": null}
                // gives "" here.
                item.fileUrl = jObject.isNull("url") ? "" : jObject.optString("url");

                JSONArray jTags = jObject.optJSONArray("tags");
                if(jTags != null) {
                    // Tags keep their array order and are added after any already in the list.
                    for (int k = 0; k < jTags.length(); k++) {
                        String tag = jTags.getString(k);
                        item.tags.add(tag);
                    }
                }
            } catch (Exception e) {
                getLogger().error(String.format("getUserContentItemFromJSONObject error : %s", jObject), e);
            }
        }
        return item;
    }

    /**
     * Writes the same keys that fromJSONObject reads. Example: an item with no tags still gets
     * "tags": [], so the key is always present. Returns null if any put throws JSONException.
     */
    public final JSONObject getAsJSONObject() {
        JSONObject jObject = new JSONObject();
        try {
            jObject.put("itemID", id);
            jObject.put("itemType", type);
            jObject.put("data", value);
            jObject.put("name", name);
            jObject.put("isFile", hasFile);
            jObject.put("isDeleted", deleted);
            jObject.put("timestamp", timestamp);
            jObject.put("registeredDate", registeredDate);
            jObject.put("registeringDeviceID", registeringDeviceId);
            jObject.put("lastSyncToDeviceID", lastSyncToDeviceId);
            jObject.put("lastSyncToDate", lastSyncToDate);
            jObject.put("lastSyncFromDeviceID", lastSyncFromDeviceId);
            jObject.put("lastSyncFromDate", lastSyncFromDate);
            jObject.put("requiresSync", this.requiresSync);
            jObject.put("localFilename", this.localFile);
            jObject.put("url", this.fileUrl);

            JSONArray jTags = new JSONArray();
            // With zero tags the loop is skipped and an empty array is written.
            if(tags.size() > 0) {
                for (String tag: (List<String>)tags) {
                    jTags.put(tag);
                }
            }
            jObject.put("tags", jTags);
        } catch (JSONException e) {
            getLogger().error("getAsJSONObject", e);
            // Callers get null rather than a half-built object.
            jObject = null;
        }
        return jObject;
    }

    /**
     * Alias of fromJSONObject with the same null rules.
     */
    public static UserContentItem fromJson(JSONObject jObject) {
        return fromJSONObject(jObject);
    }

    /**
     * Alias of getAsJSONObject; it may return null.
     */
    public final JSONObject toJson() {
        return getAsJSONObject();
    }

    public final boolean isDeleted() {
        return deleted;
    }

    public final void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * The local file uploaded with the item (same as localFile).
     */
    public final String getFilePath() {
        // Same value that is serialized under the "localFilename" key.
        return localFile;
    }

    public final void setFilePath(String filePath) {
        localFile = filePath;
    }
}
