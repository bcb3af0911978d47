/*
 * Holds one Bible extension record as public fields and moves it between three forms: a database
 * cursor row, ContentValues for writing a row, and a Parcel for passing between Android
 * components. fromCursor and toContentValues use the same column names, several of which
 * (extensionSourceID, context1 to context3, orgID) differ from the field names. The source field
 * is never stored or parceled; it is copied from extensionSource whenever a record is rebuilt from
 * a cursor or a parcel. Instances sort by title, ignoring case and surrounding whitespace.
 */
package com.jalrafen.audiobible.data.bibleextensions;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

/**
 * Object representing a single Bible extension item.
 */
public class BibleExtension implements Parcelable, Comparable
{

	/**
	 * Read from cursor column 0 by position, and not included in toContentValues.
	 */
	public int rowId;
	public String type;
	public String subType;
	public String mediaType;
	public String bibleTranslation;
	public String language;
	public String title;
	public String description;
	public String author;
	public String copyright;
	public String date;
	public String imageUrl;
	public String contentLink;
	public String bibleLocations;
	public String extensionSource;
	// The same value as extensionSource (the package name) under the name the study view groups by.
	public String source;
	public String sku;
	public String itemId;
	public String extensionSourceId;
	public String contextOne;
	public String contextTwo;
	public String contextThree;
	public String orgId;
	/**
	 * Stored as an integer column: fromCursor treats any non-zero value as true and the parcel
	 * carries 1 or 0.
	 */
	public boolean favorite;
	public String tags;
	/**
	 * Filled from the cursor and the parcel, but toContentValues writes the current time rather
	 * than this value.
	 */
	public long localTimestamp;


	/**
	 * BibleExtension Database columns
	 */
	public static abstract class dbColumns implements BaseColumns
	{
	}


	public static BibleExtension fromCursor(Cursor cursor)
	{
		BibleExtension result = new BibleExtension();

		// Read by position rather than by name, so the query's first column must be the row id.
		result.rowId = cursor.getInt(0);

		result.type = cursor.getString(cursor.getColumnIndexOrThrow("type"));
		result.subType = cursor.getString(cursor.getColumnIndexOrThrow("subType"));
		result.mediaType = cursor.getString(cursor.getColumnIndexOrThrow("mediaType"));
		result.bibleTranslation = cursor.getString(cursor.getColumnIndexOrThrow("bibleTranslation"));
		result.language = cursor.getString(cursor.getColumnIndexOrThrow("language"));
		result.title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
		result.description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
		result.author = cursor.getString(cursor.getColumnIndexOrThrow("author"));
		result.copyright = cursor.getString(cursor.getColumnIndexOrThrow("copyright"));
		result.date = cursor.getString(cursor.getColumnIndexOrThrow("date"));
		result.imageUrl = cursor.getString(cursor.getColumnIndexOrThrow("imageUrl"));
		result.contentLink = cursor.getString(cursor.getColumnIndexOrThrow("contentLink"));
		result.bibleLocations = cursor.getString(cursor.getColumnIndexOrThrow("bibleLocations"));
		result.extensionSource = cursor.getString(cursor.getColumnIndexOrThrow("extensionSource"));
		// source has no column of its own, so it is set to the package name just read.
		result.source = result.extensionSource;
		result.sku = cursor.getString(cursor.getColumnIndexOrThrow("sku"));
		result.itemId = cursor.getString(cursor.getColumnIndexOrThrow("itemId"));
		result.extensionSourceId = cursor.getString(cursor.getColumnIndexOrThrow("extensionSourceID"));
		result.contextOne = cursor.getString(cursor.getColumnIndexOrThrow("context1"));
		result.contextTwo = cursor.getString(cursor.getColumnIndexOrThrow("context2"));
		result.contextThree = cursor.getString(cursor.getColumnIndexOrThrow("context3"));
		result.orgId = cursor.getString(cursor.getColumnIndexOrThrow("orgID"));
		// For example, a stored 1 gives true and a stored 0 gives false.
		result.favorite = (cursor.getInt(cursor.getColumnIndexOrThrow("favorite")) != 0);
		result.tags = cursor.getString(cursor.getColumnIndexOrThrow("tags"));
		result.localTimestamp = cursor.getLong(cursor.getColumnIndexOrThrow("localTimestamp"));

		return result;
	}


	@Override
	public int compareTo(Object o)
	{
		// Both titles are lowercased and trimmed before comparing, so "  Psalms" and "psalms"
		// return 0. The argument must be a BibleExtension and both titles non-null, or the cast or
		// the toLowerCase call throws.
		return title.toLowerCase().trim().compareTo(((BibleExtension) o).title.toLowerCase().trim());
	}


	public ContentValues toContentValues()
	{
		ContentValues result = new ContentValues();

		// Each key must match the column name fromCursor reads, or the value will not round-trip.
		result.put("type", type);
		result.put("subType", subType);
		result.put("mediaType", mediaType);
		result.put("bibleTranslation", bibleTranslation);
		result.put("language", language);
		result.put("title", title);
		result.put("description", description);
		result.put("author", author);
		result.put("copyright", copyright);
		result.put("date", date);
		result.put("imageUrl", imageUrl);
		result.put("contentLink", contentLink);
		result.put("bibleLocations", bibleLocations);
		result.put("extensionSource", extensionSource);
		result.put("sku", sku);
		result.put("itemId", itemId);
		result.put("extensionSourceID", extensionSourceId);
		result.put("context1", contextOne);
		result.put("context2", contextTwo);
		result.put("context3", contextThree);
		result.put("orgID", orgId);
		// fromCursor reads this column back with getInt and treats non-zero as true.
		result.put("favorite", favorite);
		result.put("tags", tags);
		// Every conversion stamps the time of the call, so saving a record refreshes its timestamp
		// regardless of the field.
		result.put("localTimestamp", System.currentTimeMillis());

		return result;
	}


	@Override
	public int describeContents()
	{
		return 0;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Values are written in a fixed order that createFromParcel must read back field for
		// field; a single mismatch shifts every later read onto the wrong field.
		dest.writeInt(rowId);
		dest.writeString(type);
		dest.writeString(subType);
		dest.writeString(mediaType);
		dest.writeString(bibleTranslation);
		dest.writeString(language);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(author);
		dest.writeString(copyright);
		dest.writeString(date);
		dest.writeString(imageUrl);
		dest.writeString(contentLink);
		dest.writeString(bibleLocations);
		dest.writeString(extensionSource);
		dest.writeString(sku);
		dest.writeString(itemId);
		dest.writeString(extensionSourceId);
		dest.writeString(contextOne);
		dest.writeString(contextTwo);
		dest.writeString(contextThree);
		dest.writeString(orgId);
		// Booleans travel as an int, 1 for true and 0 for false.
		dest.writeInt(favorite ? 1 : 0);
		dest.writeString(tags);
		dest.writeLong(localTimestamp);
	}


	/**
	 * Android finds this static field by name to rebuild instances from a Parcel.
	 */
	public static final Parcelable.Creator<BibleExtension> CREATOR = new Parcelable.Creator()
	{
		public BibleExtension createFromParcel(Parcel in)
		{
			BibleExtension result = new BibleExtension();

			result.rowId = in.readInt();
			result.type = in.readString();
			result.subType = in.readString();
			result.mediaType = in.readString();
			result.bibleTranslation = in.readString();
			result.language = in.readString();
			result.title = in.readString();
			result.description = in.readString();
			result.author = in.readString();
			result.copyright = in.readString();
			result.date = in.readString();
			result.imageUrl = in.readString();
			result.contentLink = in.readString();
			result.bibleLocations = in.readString();
			result.extensionSource = in.readString();
			// source is not written to the parcel, so it is restored from extensionSource here.
			result.source = result.extensionSource;
			result.sku = in.readString();
			result.itemId = in.readString();
			result.extensionSourceId = in.readString();
			result.contextOne = in.readString();
			result.contextTwo = in.readString();
			result.contextThree = in.readString();
			result.orgId = in.readString();
			result.favorite = (in.readInt() != 0);
			result.tags = in.readString();
			result.localTimestamp = in.readLong();

			return result;
		}


		public BibleExtension[] newArray(int size)
		{
			// Returns an array of the requested size with every slot null, for Android to fill.
			return new BibleExtension[size];
		}
	};


}
