package com.jalrafen.audiobible.data.parser.item;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.os.ParcelCompat;

/**
 * An extension of FeedItem used to represent a feed item that includes media
 * (audio, video, etc).
 */
public class MediaItem extends FeedItem {
	public MediaType mediaType;
	public String audioUrl;
	public String videoUrl;
	public String captionUrl;
	public String prerollUrl;
	public String imageUrlLight;
	public String imageUrlDark;
	public String closedCaptionsUrl;

	/**
	 * A primary type of media.
	 */
	public enum MediaType {
		UNKNOWN, AUDIO, VIDEO;
	}

	public MediaItem() {
		mediaType = MediaType.UNKNOWN;
	}

	public MediaItem(Parcel in) {
		super(in);
		// Read order must match writeToParcel: mediaType, then audioUrl, videoUrl, captionUrl, closedCaptionsUrl.
		mediaType = (MediaType) ParcelCompat.readSerializable(in, MediaType.class.getClassLoader(), MediaType.class);
		audioUrl = in.readString();
		videoUrl = in.readString();
		captionUrl = in.readString();
		closedCaptionsUrl = in.readString();
	}

	@Override
	public final void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);

		out.writeSerializable(mediaType);
		out.writeString(audioUrl);
		out.writeString(videoUrl);
		out.writeString(captionUrl);
		out.writeString(closedCaptionsUrl);

	}

	public static final Parcelable.Creator<MediaItem> CREATOR = new Creator<MediaItem>() {

		@Override
		public MediaItem createFromParcel(Parcel in) {
			return new MediaItem(in);
		}

		@Override
		public MediaItem[] newArray(int size) {
			return new MediaItem[size];
		}
	};

}
