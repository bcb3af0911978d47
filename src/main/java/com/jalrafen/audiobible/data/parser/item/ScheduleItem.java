/*
 * Holds one scheduled program slot. Its schedule fields go into a second Bundle, written after the
 * FeedItem Bundle, and createFromParcel reads them back in that same order.
 */
package com.jalrafen.audiobible.data.parser.item;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class ScheduleItem extends FeedItem implements Parcelable {

	/**
	 * As filled by ScheduleFeedParser, broadcastDate is the start day at midnight in epoch millis.
	 * startTime and endTime are millis after that midnight and count hours and minutes only. All
	 * three stay zero when a date is missing.
	 */
	public long broadcastDate;
	public long startTime;
	/**
	 * endTime exceeds one day when the slot crosses midnight. A start of 23:00 gives 82,800,000
	 * and an end of 01:00 gives 3,600,000, which is below the start, so 90,000,000 is stored.
	 */
	public long endTime;
	public String episodeName;
	public String episodeSummary;
	public String showSummary;
	public boolean isFirstRun;
	public boolean hasCaptions;

	public ScheduleItem() {
	}

	public ScheduleItem(Parcel in) {
		super(in);
	}

	@Override
	public final int describeContents() {
		return 0;
	}

	@Override
	public final void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);

		Bundle bundle = new Bundle();

		bundle.putLong("broadcastDateInt", broadcastDate);
		bundle.putLong("startTime", startTime);
		bundle.putLong("endTime", endTime);

		if (!TextUtils.isEmpty(episodeName)) {
			bundle.putString("episodeName", episodeName);
		}

		if (!TextUtils.isEmpty(episodeSummary)) {
			bundle.putString("episodeSummary", episodeSummary);
		}

		if (!TextUtils.isEmpty(showSummary)) {
			bundle.putString("showSummary", showSummary);
		}

		bundle.putBoolean("isFirstRun", isFirstRun);
		bundle.putBoolean("hasCaptions", hasCaptions);

		out.writeBundle(bundle);
	}

	public static final Parcelable.Creator<ScheduleItem> CREATOR = new Creator<ScheduleItem>() {

		@Override
		public ScheduleItem createFromParcel(Parcel in) {
			ScheduleItem si = new ScheduleItem(in);

			// No class loader is given here; this Bundle holds only longs, strings and booleans.
			Bundle bundle = in.readBundle();

			if (bundle != null) {
				si.broadcastDate = bundle.getLong("broadcastDateInt");
				si.startTime = bundle.getLong("startTime");
				si.endTime = bundle.getLong("endTime");
				si.episodeName = bundle.getString("episodeName");
				si.episodeSummary = bundle.getString("episodeSummary");
				si.showSummary = bundle.getString("showSummary");
				si.isFirstRun = bundle.getBoolean("isFirstRun");
				si.hasCaptions = bundle.getBoolean("hasCaptions");

			}
			return si;
		}

		@Override
		public ScheduleItem[] newArray(int size) {
			return new ScheduleItem[size];
		}
	};
}
