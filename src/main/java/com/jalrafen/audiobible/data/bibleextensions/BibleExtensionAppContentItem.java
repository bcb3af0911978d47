package com.jalrafen.audiobible.data.bibleextensions;

import com.jalrafen.fscommon.AppContent.AppContentItem;
import com.jalrafen.fscommon.AppContent.InvalidAppContentItemException;

import org.json.JSONObject;

/**
 * App content item representing a single Bible extension item.
 */
public class BibleExtensionAppContentItem extends AppContentItem
{
	/**
	 * MIME-style type string that marks app content items as Bible extensions.
	 */
	public static final String BIBLE_EXTENSION_CONTENT_TYPE = "application/fs.bibleext";


	/**
	 * Takes a JSONObject and uses it to initialize a new BibleExtensionAppContentItem
	 *
	 * @param jsonObject JSONObject containing data to initialize a BibleExtensionAppContentItem.
	 * @throws InvalidAppContentItemException Thrown if the JSONObject does not describe a valid AppContentItem.
	 */
	public BibleExtensionAppContentItem(JSONObject jsonObject) throws InvalidAppContentItemException
	{
		// The superclass parses the JSON and throws InvalidAppContentItemException if it is not a
		// valid item.
		super(jsonObject);
	}


	/**
	 * Get the type of the item, e.g. "application/fs.bibleext".
	 *
	 * @return A String representing the type of this AppContentItem.
	 */
	@Override
	public String getType()
	{
		// Always returns the fixed constant, whatever the JSON held.
		return BIBLE_EXTENSION_CONTENT_TYPE;
	}

}
