package com.jalrafen.audiobible.data.bibleextensions;

import android.provider.BaseColumns;

/**
 * Object representing a single Bible extension link.
 */
public class BibleExtensionLink
{
	/**
	 * Fixed at construction and the only field the constructor sets.
	 */
	public final long linkId;
	/**
	 * Defaults to empty rather than null.
	 */
	public String note = "";
	public boolean selected;
	public boolean pending;
	public int status;
	public int sortOrder;


	public BibleExtensionLink(long linkId)
	{
		this.linkId = linkId;
	}


	/**
	 * BibleExtensionLink Database columns
	 */
	public static abstract class dbColumns implements BaseColumns
	{
	}

}
