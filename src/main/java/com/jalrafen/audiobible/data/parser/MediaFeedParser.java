/*
 * Turns an RSS or Atom XML feed into MediaItem objects. parseEntries looks for the root element to
 * learn which tag marks an entry, then hands each entry to parseMediaItem. It also records a
 * feed-level preroll URL and later copies it into every entry that has none of its own.
 * parseMediaItem collects titles, images, captions and candidate media sources, picks one source
 * and resolves the media type. That resolution starts from the mediaType field, which
 * ParserFactory may set before parsing. RssMediaItem holds one candidate source while an entry is
 * being read.
 */
package com.jalrafen.audiobible.data.parser;

import android.text.TextUtils;

import com.jalrafen.audiobible.data.parser.item.MediaItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import unnamed.LayoutInflaterHelper;

public class MediaFeedParser extends Parser {
  public final Logger logger = LoggerFactory.getLogger(MediaFeedParser.class);
  /**
   * Starting type for every parsed item; a publicUrl, a media:category or the chosen source's
   * medium or type can override it per item.
   */
  public MediaItem.MediaType mediaType = MediaItem.MediaType.UNKNOWN;

  /**
   * One media source candidate from a content or enclosure element; parseMediaItem keeps every
   * candidate of an entry and chooses one of them afterwards.
   */
  public static class RssMediaItem {
    public final String url;
    public final int bitrate;
    public final boolean isHls;

    /**
     * Left non-final because parseMediaItem fills it from the entry's unprefixed category when it
     * is still empty.
     */
    public String mediaType;

    public RssMediaItem(int bitrate, String url, String medium, String type) {
      this.url = url;
      this.mediaType = medium;
      this.bitrate = bitrate;

      // When medium is blank, the type attribute decides: for example "video/mp4" gives "video". A
      // blank medium with no matching type stays as given.
      if (TextUtils.isEmpty(medium) && !TextUtils.isEmpty(type)) {
        if (type.toLowerCase().contains("audio")) {
          this.mediaType = "audio'";
        }
        else if (type.toLowerCase().contains("video")) {
          this.mediaType = "video";
        }
      }

      // Only the exact type application/x-mpegurl, in any letter case, marks an HLS playlist;
      // other playlist MIME types do not.
      this.isHls = !TextUtils.isEmpty(type) && type.equalsIgnoreCase("application/x-mpegurl");
    }
  }

  public MediaFeedParser() {
  }

  @Override
  public final ArrayList parseEntries(XmlPullParser parser) {
    ArrayList items = new ArrayList();
    String preroll = null;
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

        // Entry elements are consumed whole by parseMediaItem, so a preroll seen here lies outside
        // any entry; a later one overwrites an earlier one.
        if (parser.getName().equalsIgnoreCase(tag)) {
          try {
            items.add(parseMediaItem(parser));
          }
          catch (XmlPullParserException ex) {
            logger.error("Error parsing media item.", ex);
          }
        }
        else if (parser.getName().equalsIgnoreCase("preroll")) {
          preroll = parser.getAttributeValue(null, "url");

          if (preroll != null) {
            preroll = preroll.trim();
          }
        }
      }
    }
    catch (Exception ex) {
      logger.error("Error parsing feed.", ex);
    }

    // Runs after the whole document has been read, so a feed-level preroll placed after the
    // entries still fills entries that have none.
    Iterator iter = items.iterator();
    while (iter.hasNext()) {
      MediaItem item = (MediaItem) iter.next();
      if (item.prerollUrl == null) {
        item.prerollUrl = preroll;
      }
    }

    return items;
  }

  /**
   * Must be called with the parser on an entry's start tag. It reads until the end tag with the
   * same name (compared ignoring case) and leaves the parser there.
   */
  public final MediaItem parseMediaItem(XmlPullParser parser) throws IOException, XmlPullParserException {
    MediaItem item = new MediaItem();

    String endTag = parser.getName();
    final ArrayList<RssMediaItem> rssItems = new ArrayList<RssMediaItem>();

    String title = null;
    String pubDate = null;
    String publicUrl = null;
    String longDescription = null;
    String rssDescription = null;
    String rssCategory = null;
    String mcCategory = null;
    String imageUrl = null;
    String imageLightUrl = null;
    String imageDarkUrl = null;
    String closedCaptions = null;
    String preroll = null;

    while (parser.next() != XmlPullParser.END_TAG || !parser.getName().equalsIgnoreCase(endTag)) {
      if (parser.getEventType() != XmlPullParser.START_TAG) {
        continue;
      }

      String prefix = parser.getPrefix();
      String name = parser.getName();

      // Most fields keep the first value seen, and later duplicates are skipped.
      if (name.equalsIgnoreCase("title")) {
        if (title != null) {
          continue;
        }

        title = readText(parser);
      }
      else if (name.equalsIgnoreCase("pubDate")) {
        if (pubDate != null) {
          continue;
        }

        pubDate = readText(parser);
      }
      else if (name.equalsIgnoreCase("publicUrl")) {
        // Only a plmedia-prefixed publicUrl counts. Once it is set, later content and enclosure
        // elements are ignored, and any sources already collected go unused because the publicUrl
        // branch below takes over.
        if (prefix != null && prefix.equalsIgnoreCase("plmedia") && publicUrl == null) {
          publicUrl = readText(parser);
        }
      }
      else if (name.equalsIgnoreCase("content")) {
        if (publicUrl != null) {
          continue;
        }

        String url = parser.getAttributeValue(null, "url");
        String mediaType = parser.getAttributeValue(null, "medium");
        String type = parser.getAttributeValue(null, "type");
        String bitrateString = parser.getAttributeValue(null, "bitrate");

        if (url != null) {
          url = url.trim();
        }

        if (mediaType != null) {
          mediaType = mediaType.trim();
        }

        if (type != null) {
          type = type.trim();
        }

        if (bitrateString != null) {
          bitrateString = bitrateString.trim();
        }
        else {
          bitrateString = "0";
        }

        // Parsed as a float and then truncated, so "128.7" gives 128; a missing bitrate counts as
        // 0.
        int bitrate = (int) Float.parseFloat(bitrateString);
        RssMediaItem rssItem = new MediaFeedParser.RssMediaItem(bitrate, url, mediaType, type);
        rssItems.add(rssItem);
      }
      else if (name.equalsIgnoreCase("enclosure")) {
        if (publicUrl != null) {
          continue;
        }

        String url = parser.getAttributeValue(null, "url");
        String type = parser.getAttributeValue(null, "type");

        if (url != null) {
          url = url.trim();
        }

        if (type != null) {
          type = type.trim();
        }

        // Enclosures carry no medium or bitrate, so one only wins the selection when it is HLS or
        // no other source has a higher bitrate.
        RssMediaItem rssItem = new MediaFeedParser.RssMediaItem(0, url, null, type);
        rssItems.add(rssItem);
      }
      else if (name.equalsIgnoreCase("category")) {
        if (prefix != null && prefix.equalsIgnoreCase("media")) {
          if (mcCategory != null) {
            continue;
          }

          mcCategory = readText(parser);
        }
        else if (prefix == null) {
          if (rssCategory != null) {
            continue;
          }

          rssCategory = readText(parser);
        }
      }
      else if (name.equalsIgnoreCase("thumbnail")) {
        if (imageUrl != null) {
          continue;
        }

        imageUrl = parser.getAttributeValue(null, "url");

        if (imageUrl != null) {
          imageUrl = imageUrl.trim();
        }

        // Falls back to the element's text when there is no url attribute.
        if (imageUrl == null) {
          imageUrl = readText(parser);
        }
      }
      else if (name.equalsIgnoreCase("image")) {
        String image = parser.getAttributeValue(null, "href");

        if (image != null) {
          image = image.trim();
        }

        if (image != null) {
          if (imageUrl == null) {
            imageUrl = image;
          }

          continue;
        }

        String style = parser.getAttributeValue(null, "style");

        if (style != null) {
          style = style.trim();
        }
        else {
          style = "";
        }

        if (style.equalsIgnoreCase("light")) {
          imageLightUrl = parser.getAttributeValue(null, "url");

          if (imageLightUrl != null) {
            imageLightUrl = imageLightUrl.trim();
          }
        }
        else if (style.equalsIgnoreCase("dark")) {
          imageDarkUrl = parser.getAttributeValue(null, "url");

          if (imageDarkUrl != null) {
            imageDarkUrl = imageDarkUrl.trim();
          }
        }
      }
      else if (name.equals("description")) {
        if (rssDescription == null) {
          rssDescription = readText(parser);
        }
      }
      else if (name.equalsIgnoreCase("summary")) {
        if (rssDescription == null) {
          rssDescription = readText(parser);
        }
      }
      else if (name.equalsIgnoreCase("longDescription")) {
        if (longDescription == null) {
          longDescription = readText(parser);
        }
      }
      else if (name.equalsIgnoreCase("closedCaptionsVTT")) {
        if (closedCaptions != null) {
          continue;
        }

        closedCaptions = parser.getAttributeValue(null, "url");

        if (closedCaptions != null) {
          closedCaptions = closedCaptions.trim();
        }
      }
      else if (name.equalsIgnoreCase("preroll")) {
        if (preroll != null) {
          continue;
        }

        preroll = parser.getAttributeValue(null, "url");

        if (preroll != null) {
          preroll = preroll.trim();
        }
      }
    }

    String summary;
    // A non-empty longDescription is preferred over the RSS description or summary.
    if (!TextUtils.isEmpty(longDescription)) {
      summary = longDescription;
    }
    else {
      summary = rssDescription;
    }

    item.name = title;
    // Stays null when absent; parseDate also returns null for unrecognised formats.
    item.pubDate = (pubDate != null) ? parseDate(pubDate) : null;
    item.imageUrl = imageUrl;
    item.imageUrlLight = imageLightUrl;
    item.imageUrlDark = imageDarkUrl;
    item.summary = toPlainText(summary);
    item.closedCaptionsUrl = closedCaptions;
    item.prerollUrl = preroll;
    item.mediaType = this.mediaType;

    // A publicUrl bypasses source selection and forces the VIDEO type.
    if (!TextUtils.isEmpty(publicUrl)) {
      String url = LayoutInflaterHelper.concat(publicUrl, "?manifest=m3u");
      item.url = url;
      item.mediaType = MediaItem.MediaType.VIDEO;
    }
    else {
      // Pick the preferred media content item (HLS first, then highest bitrate) and derive the media type.
      RssMediaItem bestItem = null;

      Iterator iter = rssItems.iterator();
      while (iter.hasNext()) {
        RssMediaItem rssItem = (RssMediaItem) iter.next();
        // Trace: sources [mp4 500, mp4 1200, HLS 0] pick the HLS one. With [HLS, mp4 2000] the HLS
        // one is kept, because a non-HLS source never replaces an HLS one. With two HLS sources
        // the later wins, and among equal non-HLS bitrates the earlier stays.
        if (bestItem == null || (rssItem.isHls || (!bestItem.isHls && (bestItem.bitrate < rssItem.bitrate)))) {
          bestItem = rssItem;
        }
      }

      if (bestItem != null) {
        item.url = bestItem.url;

        if (TextUtils.isEmpty(bestItem.mediaType)) {
          bestItem.mediaType = rssCategory;
        }

        // Types are applied in order: the parser default, then media:category, then the chosen
        // source's medium, type or category, and the last match wins. So media:category "audio"
        // with medium "video" ends as VIDEO. With no sources at all, media:category is not
        // consulted.
        if (mcCategory != null) {
          if (mcCategory.equalsIgnoreCase("audio")) {
            item.mediaType = MediaItem.MediaType.AUDIO;
          }
          else if (mcCategory.equalsIgnoreCase("video")) {
            item.mediaType = MediaItem.MediaType.VIDEO;
          }
        }

        if (!TextUtils.isEmpty(bestItem.mediaType)) {
          if (bestItem.mediaType.toLowerCase().contains("audio")) {
            item.mediaType = MediaItem.MediaType.AUDIO;
          }
          else if (bestItem.mediaType.toLowerCase().contains("video")) {
            item.mediaType = MediaItem.MediaType.VIDEO;
          }
        }
      }
    }

    return item;
  }

}
