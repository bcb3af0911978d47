/*
 * Maps an extension package between its public fields and a row of the extensionPackages table.
 * toContentValues builds the values to insert or update, and fromCursor reads a row back using the
 * same column names. The two boolean flags are stored as integers and read back as true when
 * nonzero.
 */
package com.jalrafen.audiobible.data.bibleextensions;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

public class BibleExtensionPackage {

    /**
     * Declares no members of its own; it only inherits the BaseColumns constants such as _ID.
     */
    public abstract static class dbColumns implements BaseColumns  {
    }

    public String packageId;
    public String version;
    public String name;
    public String description;
    public String sku;
    public String type;
    public boolean showOnBuyPage;
    public String imageUrl;
    public String copyright;
    public boolean favorite;
    public String date;

    /**
     * The keys must match the extensionPackages column names, including packageID and imageURL,
     * which are spelled differently from the fields. localTimestamp is set to the current time on
     * each call, so every insert or update built from this records when it was written.
     */
    public final ContentValues toContentValues() {
        ContentValues buildExtensionPackage = new ContentValues();
        buildExtensionPackage.put("packageID", packageId);
        buildExtensionPackage.put("version", version);
        buildExtensionPackage.put("name", name);
        buildExtensionPackage.put("description", description);
        buildExtensionPackage.put("sku", sku);
        buildExtensionPackage.put("type", type);
        buildExtensionPackage.put("showOnBuyPage", showOnBuyPage);
        buildExtensionPackage.put("imageURL", imageUrl);
        buildExtensionPackage.put("copyright", copyright);
        buildExtensionPackage.put("favorite", favorite);
        buildExtensionPackage.put("date", date);
        buildExtensionPackage.put("localTimestamp", System.currentTimeMillis());
        return buildExtensionPackage;
    }

    /**
     * Reads the row at the cursor's current position, so the caller must have moved the cursor
     * onto a row first. Each column is looked up by name with getColumnIndexOrThrow, which throws
     * IllegalArgumentException if the column is missing from the result.
     */
    public static BibleExtensionPackage fromCursor(Cursor cursor) {
        BibleExtensionPackage buildExtensionPackage = new BibleExtensionPackage();
        cursor.getInt(0);
        buildExtensionPackage.packageId = cursor.getString(cursor.getColumnIndexOrThrow("packageID"));
        buildExtensionPackage.version = cursor.getString(cursor.getColumnIndexOrThrow("version"));
        buildExtensionPackage.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        buildExtensionPackage.description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
        buildExtensionPackage.sku = cursor.getString(cursor.getColumnIndexOrThrow("sku"));
        buildExtensionPackage.type = cursor.getString(cursor.getColumnIndexOrThrow("type"));
        // SQLite has no boolean type, so a stored 1 becomes true and 0 becomes false; any other
        // nonzero value also reads as true.
        buildExtensionPackage.showOnBuyPage = cursor.getInt(cursor.getColumnIndexOrThrow("showOnBuyPage")) != 0;
        buildExtensionPackage.imageUrl = cursor.getString(cursor.getColumnIndexOrThrow("imageURL"));
        buildExtensionPackage.copyright = cursor.getString(cursor.getColumnIndexOrThrow("copyright"));
        buildExtensionPackage.favorite = cursor.getInt(cursor.getColumnIndexOrThrow("favorite")) != 0;
        buildExtensionPackage.date = cursor.getString(cursor.getColumnIndexOrThrow("date"));
        cursor.getLong(cursor.getColumnIndexOrThrow("localTimestamp"));
        return buildExtensionPackage;
    }

}
