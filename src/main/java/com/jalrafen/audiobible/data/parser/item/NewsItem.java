/*
 * News variant of MediaItem with no fields of its own. It parcels exactly as MediaItem, and its
 * CREATOR makes the rebuilt object a NewsItem.
 */
package com.jalrafen.audiobible.data.parser.item;

import android.os.Parcel;
import android.os.Parcelable;

public class NewsItem extends MediaItem {

	public NewsItem() {
	}

	public NewsItem(Parcel in) {
		super(in);
	}
	public static final Parcelable.Creator<NewsItem> CREATOR = new Creator<NewsItem>() {
		
		@Override
		public NewsItem createFromParcel(Parcel in) {
			return new NewsItem(in);
		}
		
		@Override
		public NewsItem[] newArray(int size) {
			return new NewsItem[size];
		}
	};
}
