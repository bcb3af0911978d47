/*
 * Feed item carrying a playlist. Parcelling goes through FeedItem alone, so playlist is not
 * written and is null on an unparcelled copy; only the base name, url, image url, summary and date
 * are kept.
 */
package com.jalrafen.audiobible.data.parser.item;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalrafen.audiobible.data.usercontent.Playlist;

public class DailyReadingsItem extends FeedItem {
	public Playlist playlist;
	
	public DailyReadingsItem () {}

	
	public DailyReadingsItem(Parcel in) {
		super(in);
	}
	
	public static final Parcelable.Creator<DailyReadingsItem> CREATOR = new Creator<DailyReadingsItem>() {
		
		@Override
		public DailyReadingsItem createFromParcel(Parcel in) {
			DailyReadingsItem item = new DailyReadingsItem(in);
		
			return item;
		}
		
		@Override
		public DailyReadingsItem[] newArray(int size) {
			return new DailyReadingsItem[size];
		}
	};
}
