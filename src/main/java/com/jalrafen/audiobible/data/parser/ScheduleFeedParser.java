package com.jalrafen.audiobible.data.parser;

import android.text.TextUtils;

import com.jalrafen.audiobible.data.parser.item.ScheduleItem;

import java.io.IOException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;

/**
 * Schedule feed specific parser. The feed is read as a JSON array of
 * programs.
 */
public class ScheduleFeedParser extends Parser {

	/**
	 * Constants are compared against a lowercased url, so they must stay all lowercase.
	 */
	public final Logger logger = LoggerFactory.getLogger(ScheduleFeedParser.class);

	private static final String EWTN_DAT_SERVICE_SCHEDULE_KEY;
	private static final String EWTN_TV_SCHEDULE_API_KEY;

	static {
		EWTN_DAT_SERVICE_SCHEDULE_KEY = getFeedsUrl().toLowerCase() + "se/ts/datservice.svc/schedule";
		EWTN_TV_SCHEDULE_API_KEY = getFeedsUrl() + "api/tv-schedule";
	}

	/**
	 * Converts http to https. An url of the old datservice schedule is moved
	 * to the tv-schedule api. For that url and for live player schedule urls
	 * the extension changes from .xml to .json; any other url is returned with
	 * only its scheme changed.
	 */
	public static String toScheduleApiUrl(String url) {
		String baseUrl;

		baseUrl = url;
		int index;

		// convert calls based on http to https
		if (baseUrl.contains("http://")) {
			baseUrl = baseUrl.replace("http://", getFeedsUrl().startsWith("https://") ? "https://" : "http://");
		}

		String apiUrl;
		String value;
		value = baseUrl.toLowerCase();
		if (value.startsWith(EWTN_DAT_SERVICE_SCHEDULE_KEY)) {
			// old datservice schedule feed
			index = EWTN_DAT_SERVICE_SCHEDULE_KEY.length();
			apiUrl = EWTN_TV_SCHEDULE_API_KEY + baseUrl.substring(index);
		} else if (value.startsWith(getFeedsUrl().toLowerCase() + "live/ewtnplayer/scheds")) {
			apiUrl = baseUrl;
		} else {
			apiUrl = null;
		}

		if (apiUrl != null) {
			// Every ".xml" in the url is replaced, not only a trailing one.
			apiUrl = apiUrl.replace(".xml", ".json");
		} else {
			apiUrl = baseUrl;
		}

		return apiUrl;
	}

	@Override
	public final ArrayList<ScheduleItem> parseEntries(XmlPullParser parser) {
		return null;
	}

	@Override
	public final synchronized void fetchAsync(String url, ParserListener listener) {
		// The url is rewritten before the base class sees it, so callers may still pass old http
		// or .xml schedule urls.
		String newUrl = toScheduleApiUrl(url);

		super.fetchAsync(newUrl, listener);
	}

	@Override
	public final ArrayList<ScheduleItem> loadFeed(URL feedUrl, boolean updateCache) throws IOException, JSONException {
		ArrayList<ScheduleItem> items;

		items = null;

		// Returns null without fetching when isDone() is already true.
		if (!isDone()) {
			String rawFeed = fetchContent(feedUrl);

			JSONArray entries = new JSONArray(rawFeed);

			items = new ArrayList<ScheduleItem>();
			JSONObject session;
			Calendar startCal;
			Calendar endCal;
			long startTime;
			long endTime;
			for (int i = 0; i < entries.length(); i++) {
				session = entries.getJSONObject(i);
				ScheduleItem si = new ScheduleItem();
				si.name = session.optString("program_name");
				si.episodeName = session.optString("episode_name");
				si.showSummary = session.optString("program_synopsis");
				si.episodeSummary = session.optString("episode_synopsis");
				si.isFirstRun = session.optBoolean("is_premiere");
				si.hasCaptions = session.optBoolean("caption");

				String start = session.optString("start_date");
				String end = session.optString("end_date");

				// Entries with a missing or unparseable date are still added, with broadcastDate,
				// startTime and endTime left at 0.
				if (!TextUtils.isEmpty(start) && !TextUtils.isEmpty(end)) {
					try {
						startCal = parseUtcDate(start);
						endCal = parseUtcDate(end);

						// set date specific fields:
						// start: y-m-d
						Calendar dayCal = (Calendar) startCal.clone();
						dayCal.set(Calendar.HOUR_OF_DAY, 0);
						dayCal.set(Calendar.MINUTE, 0);
						dayCal.set(Calendar.SECOND, 0);
						dayCal.set(Calendar.MILLISECOND, 0);
						// Midnight of the start day, in milliseconds.
						si.broadcastDate = dayCal.getTimeInMillis();

						// Milliseconds after midnight, ignoring seconds. For example, 21:30 gives
						// 77,400,000.
						startTime = (startCal.get(Calendar.HOUR_OF_DAY) * 3600 * 1000);
						startTime += (startCal.get(Calendar.MINUTE) * 60 * 1000);
						endTime = (endCal.get(Calendar.HOUR_OF_DAY) * 3600 * 1000);
						endTime += (endCal.get(Calendar.MINUTE) * 60 * 1000);

						// wrap around to the next day
						endTime = endTime < startTime ? (endTime + (24 * 3600 * 1000)) : endTime;
						si.startTime = startTime;
						si.endTime = endTime;

					} catch (Exception e) {
						logger.error("Failed to parse broadcastDate ('" + si.broadcastDate + "')", e);
					}
				}

				items.add(si);
			}

			// Cache the raw feed if requested.
			if (updateCache && !isDone()) {
				cacheFeed(rawFeed, feedUrl.toString());
			}
		}

		return items;
	}

	/**
	 * The trailing Z is matched as a literal, so the text is read in the default zone. The result
	 * is then shifted by that zone's full offset, minutes included: a +5:30 zone shifts by 5:30.
	 */
	public final Calendar parseUtcDate(String raw) throws ParseException {
		final SimpleDateFormat df = new SimpleDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'Z'", Locale.US);
		final Date date;

		Calendar cal;

		date = df.parse(raw);
		cal = Calendar.getInstance();
		if (date != null) {
			cal.setTime(date);
		} else {
			logger.warn("Could not parse date: " + raw);
		}

		int offset;
		final TimeZone timezone = TimeZone.getDefault();

		offset = timezone.getRawOffset();
		if (timezone.useDaylightTime() && timezone.inDaylightTime(date)) {
			offset += timezone.getDSTSavings();
		}

		cal.add(Calendar.MILLISECOND, offset);

		return cal;
	}
}
