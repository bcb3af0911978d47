/*
 * Base parcel form for all feed items. writeToParcel puts the name, url, image url, summary and
 * date into one Bundle, and the Parcel constructor reads that Bundle back, so subclasses write
 * their data after calling super and read it after this constructor. Other fields such as id,
 * author and tag are not parcelled.
 */
package com.jalrafen.audiobible.data.parser.item;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.core.os.BundleCompat;

import java.util.Date;

/**
 * A single item in a feed, such as one episode or media clip.
 */
public abstract class FeedItem implements Parcelable {
	public String id;
	public String description;
	public String author;
	public String name;
	public String url;
	public String imageUrl;
	public String summary;
	public Date pubDate;
	public String thumbnailUrl;
	public String nightImageUrl;
	// Focus tag given to the TV card showing this item (TVSchedulesFragment, TvItemPresenter).
	public String tag;

	public FeedItem() {
	}

	public FeedItem(Parcel in) {
		// Uses the runtime subclass's class loader; a missing Bundle leaves every field at its
		// default.
		Bundle bundle = in.readBundle(getClass().getClassLoader());
		if (bundle != null) {
			name = bundle.getString("name");
			url = bundle.getString("url");
			imageUrl = bundle.getString("imageURL");
			summary = bundle.getString("summary");
			pubDate = BundleCompat.getSerializable(bundle, "pubDate", Date.class);

		}
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		Bundle bundle = new Bundle();

		// Empty strings are skipped, so an empty name reads back as null.
		if (!TextUtils.isEmpty(name)) {
			bundle.putString("name", name);
		}

		if (!TextUtils.isEmpty(url)) {
			bundle.putString("url", url);
		}

		if (!TextUtils.isEmpty(imageUrl)) {
			bundle.putString("imageURL", imageUrl);
		}

		if (!TextUtils.isEmpty(summary)) {
			bundle.putString("summary", summary);
		}

		if (pubDate != null) {
			bundle.putSerializable("pubDate", pubDate);
		}
		out.writeBundle(bundle);
	}

	@Override
	public int describeContents() {
		return 0;
	}
}
