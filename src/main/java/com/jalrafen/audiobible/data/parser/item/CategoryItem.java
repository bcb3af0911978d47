/*
 * Holds a category node that nests other feed items. Its own fields go into a second Bundle,
 * written after the FeedItem Bundle, so createFromParcel reads the base Bundle first through the
 * constructor and then this one. Only the poster url, subs, the title and playlist flags, the
 * playlist id and enabled are parcelled. feedType comes back as UNKNOWN, and the light and dark
 * image urls come back null.
 */
package com.jalrafen.audiobible.data.parser.item;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.core.os.BundleCompat;

import com.jalrafen.audiobible.data.parser.FeedType;

import java.util.ArrayList;

/**
 * Bundles information about a category feed item. This includes the
 * feed's poster URL and a list of sub-category feed items. Categories are a
 * special case of FeedItem in that they contain other FeedItems, and compose a
 * "tree" of information.
 */
public class CategoryItem extends FeedItem {
	public String posterUrl;
	public ArrayList<FeedItem> subs; // List of FeedItems
	public FeedType feedType;
	public boolean alwaysShowTitle;
	public boolean isPlaylist;
	public String playlistUUID;
	public boolean enabled;
	public String lightImageUrl;
	public String darkImageUrl;

	public CategoryItem() {
	}

	public CategoryItem(Parcel in) {
		super(in);
	}

	@Override
	public final void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);

		Bundle bundle = new Bundle();

		if (posterUrl != null) {
			bundle.putString("posterURL", posterUrl);
		}

		// A null or empty list is left out, so both come back as null after unparcelling, not as
		// an empty list.
		if (subs != null && subs.size() > 0) {
			bundle.putParcelableArrayList("subs", subs);
		}
		
		bundle.putBoolean("alwaysShowTitle", alwaysShowTitle);
		bundle.putBoolean("isPlaylist", isPlaylist);

		// An empty id is skipped, and getString then yields null on read.
		if (!TextUtils.isEmpty(playlistUUID)) {
			bundle.putString("playlistUUID", playlistUUID);
		}
		bundle.putBoolean("isPlaylist", isPlaylist);
		bundle.putBoolean("enabled", enabled);

		out.writeBundle(bundle);
	}

	public static final Parcelable.Creator<CategoryItem> CREATOR = new Creator<CategoryItem>() {

		@Override
		public CategoryItem createFromParcel(Parcel in) {
			CategoryItem item = new CategoryItem(in);
			item.feedType = FeedType.UNKNOWN;

			// This Bundle must be read after the constructor has consumed the FeedItem Bundle,
			// which keeps the order in which the two were written.
			Bundle bundle = in.readBundle(CategoryItem.class.getClassLoader());
			if (bundle != null) {
				item.posterUrl = bundle.getString("posterURL");
				item.subs = BundleCompat.getParcelableArrayList(bundle, "subs", CategoryItem.class);

				item.alwaysShowTitle = bundle.getBoolean("alwaysShowTitle");
				item.isPlaylist = bundle.getBoolean("isPlaylist");
				item.playlistUUID = bundle.getString("playlistUUID");
				item.enabled = bundle.getBoolean("enabled");
				
			}

			return item;
		}

		@Override
		public CategoryItem[] newArray(int size) {
			return new CategoryItem[size];
		}
	};

}
