/*
 * Loads news entries from either a JSON feed or an RSS/Atom feed into NewsItem objects. loadFeed
 * first tries JSON: an object holding "videos" or "items", or a bare array. Anything else falls
 * back to the base class XML path, which calls parseEntries and parseNewsItem here. Both paths
 * rely on Parser's shared date and text helpers. loadFeed consults the done flag, so an abandoned
 * load returns null and writes no cache.
 */
package com.jalrafen.audiobible.data.parser;

import android.text.TextUtils;

import com.jalrafen.audiobible.data.parser.item.MediaItem;
import com.jalrafen.audiobible.data.parser.item.NewsItem;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import unnamed.HashCombiner;

public class NewsFeedParser extends Parser {
  public final Logger logger = LoggerFactory.getLogger(NewsFeedParser.class);

  @Override
  public final ArrayList loadFeed(URL url, boolean cache) throws IOException, JSONException, XmlPullParserException {
    if (!isDone()) {
      ArrayList items = new ArrayList();
      String content = Parser.fetchContent(url);
      JSONArray entries;
      String posterBaseUrl = null;
      String language = null;

      // The fallback below calls super.loadFeed, which fetches the URL a second time and parses it
      // as XML.
      try {
        Object tokener = new JSONTokener(content).nextValue();

        // "videos" takes priority. Without it, "items" is required, and getJSONArray throws
        // JSONException when it is missing, which also triggers the RSS fallback. poster_base and
        // language are only read in the "items" form, so URL building below only applies there.
        if (tokener instanceof JSONObject) {
          entries = ((JSONObject) tokener).optJSONArray("videos");

          if (entries == null) {
            entries = ((JSONObject) tokener).getJSONArray("items");
            posterBaseUrl = ((JSONObject) tokener).optString("poster_base");
            language = ((JSONObject) tokener).optString("language");
          }
        }
        else if (tokener instanceof JSONArray) {
          entries = (JSONArray) tokener;
        }
        else {
          // XML content either fails to tokenize or yields a value that is neither object nor
          // array; both paths reach the RSS fallback.
          throw new JSONException("Invalid JSON");
        }
      }
      catch (JSONException ex) {
        // Try parsing as standard RSS feed.
        return super.loadFeed(url, cache);
      }

      for (int i = 0; i < entries.length(); i++) {
        // A non-object entry makes getJSONObject throw JSONException. That exception is not caught
        // here and leaves loadFeed.
        JSONObject entryJson = entries.getJSONObject(i);
        // optString yields "" rather than null for missing keys, which is why TextUtils.isEmpty
        // guards every fallback.
        String programCode = entryJson.optString("program_prefix");
        String mediaId = entryJson.optString("code");

        NewsItem item = new NewsItem();
        item.name = entryJson.optString("title");

        if (TextUtils.isEmpty(item.name)) {
          item.name = entryJson.optString("name");
        }

        item.summary = entryJson.optString("description");

        if (TextUtils.isEmpty(item.summary)) {
          item.summary = entryJson.optString("synopsis");
        }

        item.url = entryJson.optString("url");

        if (TextUtils.isEmpty(item.url)) {
          // Get URL from sources object.
          JSONArray sources = entryJson.optJSONArray("sources");

          if (sources != null && sources.length() > 0) {
            // The last element of "sources" is used; with three sources that is index 2.
            JSONObject source = sources.getJSONObject(sources.length() - 1);
            item.url = source.optString("src");
            item.mediaType = MediaItem.MediaType.VIDEO;
          }
        }

        // All four parts must be non-empty. The builder gets the base, language and program prefix
        // separated by "/", then HashCombiner.appendAll with "/" and the code twice, then ".m3u8".
        // The poster below uses the same layout ending in ".jpg".
        if (TextUtils.isEmpty(item.url) && !TextUtils.isEmpty(programCode)
                && !TextUtils.isEmpty(language) && !TextUtils.isEmpty(mediaId) && !TextUtils.isEmpty(posterBaseUrl)) {
          StringBuilder urlBuilder = new StringBuilder();
          urlBuilder.append(posterBaseUrl);
          urlBuilder.append("/");
          urlBuilder.append(language);
          urlBuilder.append("/");
          urlBuilder.append(programCode);
          HashCombiner.appendAll(urlBuilder, "/", mediaId, "/", mediaId);
          urlBuilder.append(".m3u8");
          item.url = urlBuilder.toString();
          item.mediaType = MediaItem.MediaType.VIDEO;
        }

        item.imageUrl = entryJson.optString("image");

        if (TextUtils.isEmpty(item.imageUrl)) {
          item.imageUrl = entryJson.optString("poster");
        }

        if (TextUtils.isEmpty(item.imageUrl) && !TextUtils.isEmpty(programCode)
                && !TextUtils.isEmpty(language) && !TextUtils.isEmpty(mediaId) && !TextUtils.isEmpty(posterBaseUrl)) {
          StringBuilder urlBuilder = new StringBuilder();
          urlBuilder.append(posterBaseUrl);
          urlBuilder.append("/");
          urlBuilder.append(language);
          urlBuilder.append("/");
          urlBuilder.append(programCode);
          HashCombiner.appendAll(urlBuilder, "/", mediaId, "/", mediaId);
          urlBuilder.append(".jpg");
          item.imageUrl = urlBuilder.toString();
          // A built poster also marks the item VIDEO, even when its URL came from "url".
          item.mediaType = MediaItem.MediaType.VIDEO;
        }

        String date = entryJson.optString("pubDate");

        if (TextUtils.isEmpty(date)) {
          date = entryJson.optString("published_at");
        }

        if (!TextUtils.isEmpty(date)) {
          item.pubDate = parseDate(date);
        }

        items.add(item);
      }

      // Skips caching when markDone was called during the fetch or the loop.
      if (cache && !isDone()) {
        cacheFeed(content, url.toString());
      }

      return items;
    }

    return null;
  }

  @Override
  public final ArrayList parseEntries(XmlPullParser parser) {
    ArrayList items = new ArrayList();
    String tag = null;

    try {
      while (parser.next() != XmlPullParser.END_DOCUMENT) {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
          continue;
        }

        if (tag == null) {
          if (parser.getName().equalsIgnoreCase("rss")) {
            tag = "item";
          }
          else if (parser.getName().equalsIgnoreCase("feed")) {
            tag = "entry";
          }

          continue;
        }

        if (parser.getName().equalsIgnoreCase(tag)) {
          try {
            items.add(parseNewsItem(parser));
          }
          catch (XmlPullParserException ex) {
            logger.error("Error parsing news item.", ex);
          }
        }
      }
    }
    catch (Exception ex) {
      logger.error("Error parsing feed.", ex);
    }

    return items;
  }

  /**
   * Expects the parser on an entry's start tag and reads to the matching end tag. Unlike the media
   * parser, each field keeps the last value seen, so a later origLink replaces link.
   */
  public final NewsItem parseNewsItem(XmlPullParser parser) throws IOException, XmlPullParserException {
    NewsItem item = new NewsItem();

    String endTag = parser.getName();

    String title = null;
    String link = null;
    String description = null;
    String date = null;
    String imageUrl = null;

    while (parser.next() != XmlPullParser.END_TAG || !parser.getName().equalsIgnoreCase(endTag)) {
      if (parser.getEventType() != XmlPullParser.START_TAG) {
        continue;
      }

      String name = parser.getName();

      if (name.equalsIgnoreCase("title")) {
        title = readText(parser);
      }
      else if (name.equalsIgnoreCase("link") || name.equalsIgnoreCase("origLink")) {
        link = readText(parser);
      }
      else if (name.equalsIgnoreCase("description") || name.equalsIgnoreCase("summary")) {
        description = readText(parser);
      }
      else if (name.equalsIgnoreCase("pubDate")) {
        date = readText(parser);
      }
      else if (name.equalsIgnoreCase("thumbnail")) {
        imageUrl = readText(parser);
      }
    }

    if (description != null) {
      // Images are extracted before toPlainText, which would strip the tags. The group takes the
      // text between <img src=" and the next ">, and DOTALL lets it span line breaks. The second
      // pattern covers descriptions whose markup arrives entity-escaped.
      if (imageUrl == null) {
        // Try parsing raw image URL from description.
        Pattern rawImagePattern = Pattern.compile(
                "<img src=\"(.*?)\">", Pattern.CASE_INSENSITIVE | Pattern.DOTALL
        );
        Matcher rawImageMatcher = rawImagePattern.matcher(description);
        imageUrl = rawImageMatcher.find() ? rawImageMatcher.group(1) : null;

        if (imageUrl == null) {
          // Try parsing escaped image URL from description.
          rawImagePattern = Pattern.compile(
                  "&lt;img src=\"(.*?)\"&gt;", Pattern.CASE_INSENSITIVE | Pattern.DOTALL
          );
          rawImageMatcher = rawImagePattern.matcher(description);
          imageUrl = rawImageMatcher.find() ? rawImageMatcher.group(1) : null;
        }
      }

      description = toPlainText(description);
    }

    item.name = title;
    item.url = link;
    item.summary = description;
    item.pubDate = (date != null) ? parseDate(date) : null;
    item.imageUrl = imageUrl;

    return item;
  }

}
