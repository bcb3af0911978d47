/*
 * Base for the feed parsers. It fetches a URL's text, parses it as XML through the subclass's
 * parseEntries, optionally caches the raw text in a file named by the URL's hash, and sorts the
 * result. It also provides shared helpers for reading element text, turning HTML into plain text
 * and parsing dates in several formats. fetchAsync clears the synchronized done flag, stores the
 * listener and submits a background task. markDone lets a running load be abandoned, and listener
 * notifications fan out to every alias callback.
 */
package com.jalrafen.audiobible.data.parser;

import android.content.Context;
import android.text.Html;
import android.util.Xml;

import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.parser.item.FeedItem;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.storage.StorageManager;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.audiobible.util.ThreadUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;

import org.dortefen.lcmbible.R;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import unnamed.BookmarkComparator;
import unnamed.TaggedRunnable;

public abstract class Parser {
  /**
   * Listeners override the names they use; parsers report through notifyStarted, notifyResult and
   * notifyFailed, which reach every name.
   */
  public static interface ParserListener {
    default void onParseFinished(Parser parser) {}

    default void onParseResult(Parser parser, ArrayList items, boolean cached) {}

    default void onParseStarted(Parser parser) {}
    default void onLoadStarted(Parser parser) {}
    default void onParsed(Parser parser) {}
    default void onItemsLoaded(Parser parser, ArrayList<FeedItem> items, boolean cached) {}
    default void onItemsParsed(Parser parser, ArrayList<FeedItem> items, boolean cached) {}
    default void onLoadComplete(Parser parser, ArrayList items, boolean cached) {}
    default void onParseComplete(Parser parser, ArrayList items, boolean cached) {}
    default void onError(Parser parser) {}
    default void onFailure(Parser parser) {}
    default void onParseError(Parser parser) {}
    default void onParseFailed(Parser parser) {}
  }

  public static void notifyStarted(ParserListener l, Parser parser) {
    l.onParseStarted(parser); l.onLoadStarted(parser); l.onParsed(parser);
  }

  public static void notifyResult(ParserListener l, Parser parser, ArrayList items, boolean cached) {
    l.onParseResult(parser, items, cached); l.onItemsLoaded(parser, items, cached); l.onItemsParsed(parser, items, cached);
    l.onLoadComplete(parser, items, cached); l.onParseComplete(parser, items, cached);
  }

  /**
   * onParseFinished fires only on the failure path; notifyResult does not call it.
   */
  public static void notifyFailed(ParserListener l, Parser parser) {
    l.onParseFinished(parser); l.onError(parser); l.onFailure(parser); l.onParseError(parser); l.onParseFailed(parser);
  }

  /** Base URL of the fixed feed hosts: the "feedsUrl" setting, else R.string.feeds_url. */
  public static String getFeedsUrl() {
    Context context = BibleApplication.getAppContext();
    return context.getSharedPreferences("user_settings", Context.MODE_PRIVATE).getString("feedsUrl", context.getString(R.string.feeds_url));
  }

  public ParserListener listener;

  public final Logger log = LoggerFactory.getLogger(Parser.class);
  /**
   * Cleared by fetchAsync and set by markDone; subclasses such as NewsFeedParser check it through
   * isDone to abandon work.
   */
  public boolean done;

  protected Parser() {
  }

  /**
   * Follows 301 and 302 responses by resolving Location against the current URL and fetching
   * again; other statuses go straight to getInputStream.
   */
  public static String fetchContent(URL url) throws IOException {
    URLConnection conn = url.openConnection();

    if (conn instanceof HttpURLConnection) {
      int responseCode = ((HttpURLConnection) conn).getResponseCode();

      // Handle redirect, if any.
      if (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
        String location = conn.getHeaderField("Location");
        return fetchContent(new URL(url, location));
      }
    }

    InputStream istream = conn.getInputStream();
    String content;
    try {
      // The \A delimiter makes next() return the whole stream as one token; an empty body makes
      // next() throw NoSuchElementException.
      content = new Scanner(istream, "UTF-8").useDelimiter("\\A").next();
    }
    finally {
      istream.close();
    }
    StringBuilder buffer = new StringBuilder(content);
    buffer.trimToSize();
    content = buffer.toString();

    // Trim content up to the first XML tag.
    int start = content.indexOf("<");

    // Drops everything before the first "<", so " \n<rss>" becomes "<rss>"; content without any
    // "<" is returned whole.
    if (start != -1) {
      buffer.replace(0, start, "");
      content = buffer.toString();
    }

    return content;
  }

  /**
   * Writes the raw fetched text to the path from cachePathFor. Nothing is written when that path
   * is null, and failures are logged, not thrown.
   */
  public final void cacheFeed(String content, String url) {
    OutputStream ostream = null;

    try {
      String cachePath = cachePathFor(url);

      if (cachePath != null) {
        File file = new File(cachePath);
        File dir = file.getParentFile();

        if (dir != null) {
          dir.mkdirs();
        }

        ostream = new BufferedOutputStream(new FileOutputStream(file));
        // getBytes uses the platform default charset.
        ostream.write(content.getBytes());
      }
    }
    catch (Exception ex) {
      log.error("Unable to cache feed {}.", url, ex);
    }
    finally {
      if (ostream != null) {
        try {
          ostream.close();
        }
        catch (Exception ex) {
          // Ignored.
        }
      }
    }
  }

  /**
   * Advances exactly one event and returns its text trimmed only if that event is text. Otherwise
   * it returns null, as for an empty element or one whose first child is an element. Parse errors
   * also yield null.
   */
  public static String readText(XmlPullParser parser) {
    String result = null;

    try {
      if (parser.next() == XmlPullParser.TEXT) {
        result = parser.getText();
      }
    }
    catch (Exception ignored) {
    }

    if (result != null) {
      result = result.trim();
    }

    return result;
  }

  /**
   * Bullets are added to list items before HTML rendering. The regex removes everything from the
   * first "(" to the last ")." that is followed by "-", so "Genesis (1:1).- Text" becomes "Genesis
   * Text". Newlines and tabs then become spaces, and Html.fromHtml strips tags and decodes
   * entities. Null is returned unchanged.
   */
  public static String toPlainText(String text) {
    if (text != null) {
      String wrapper = text
              .replaceAll("<li>", "<li>\u2022 ")
              .replaceAll("\\(.*\\)\\.-", "")
              .replaceAll("[\n\t]", " ")
              .trim();

      text = Html.fromHtml(wrapper, Html.FROM_HTML_MODE_COMPACT).toString();
    }

    return text;
  }

  /**
   * The file name is url.hashCode() in decimal, placed under the "/feeds" directory of the storage
   * cache. Returns null when no StorageManager is registered.
   */
  public static String cachePathFor(final String url) {
    String cacheDir = null;

    if (Managers.get(StorageManager.class) != null) {
      cacheDir = FileUtils.resolvePath(StorageManager.getCacheDirPath(), "/feeds");
    }

    String cachePath = null;

    if (cacheDir != null) {
      String hash = String.valueOf(url.hashCode());
      cachePath = FileUtils.resolvePath(cacheDir, hash);
    }

    return cachePath;
  }

  public final synchronized void markDone() {
    done = true;
  }

  public final synchronized boolean isDone() {
    return done;
  }

  /**
   * Fetches the text, parses it with the subclass's parseEntries, caches the raw text when asked,
   * then sorts with a BookmarkComparator. Unlike NewsFeedParser.loadFeed, it does not consult the
   * done flag.
   */
  public ArrayList loadFeed(URL url, boolean cache) throws IOException, JSONException, XmlPullParserException {
    String content = fetchContent(url);
    XmlPullParser parser = Xml.newPullParser();
    parser.setInput(new StringReader(content));

    ArrayList list = parseEntries(parser);

    if (cache) {
      cacheFeed(content, url.toString());
    }

    list.sort(new BookmarkComparator((byte) 17));

    return list;
  }

  /**
   * Patterns are tried from most to least specific because parse accepts a matching prefix: trying
   * "EEE, dd MMM yyyy" first would accept a full RFC 822 style string and drop its time. Returns
   * the first success, or null after a logged warning when nothing fits.
   */
  public final Date parseDate(String dateString) {
    Date date = null;

    try {
      SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US);
      date = format.parse(dateString);
    }
    catch (Exception ignored) {
    }

    if (date == null) {
      try {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
        date = format.parse(dateString);
      }
      catch (Exception ignored) {
      }
    }

    if (date == null) {
      try {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy kk:mm:ss Z", Locale.US);
        date = format.parse(dateString);
      }
      catch (Exception ignored) {
      }
    }

    if (date == null) {
      try {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy kk:mm:ss", Locale.US);
        date = format.parse(dateString);
      }
      catch (Exception ignored) {
      }
    }

    if (date == null) {
      try {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy", Locale.US);
        date = format.parse(dateString);
      }
      catch (Exception ignored) {
      }
    }

    if (date == null) {
      try {
        DateFormat format = DateFormat.getDateInstance(DateFormat.LONG, Locale.US);
        date = format.parse(dateString);
      }
      catch (Exception ignored) {
      }
    }

    if (date == null) {
      try {
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
        date = format.parse(dateString);
      }
      catch (Exception ex) {
        String msg = "Unable to parse date '" + dateString + "'.";
        log.warn(msg, ex);
      }
    }

    return date;
  }

  public abstract ArrayList parseEntries(XmlPullParser parser);

  /**
   * Resets done and stores the listener before submitting a background TaggedRunnable built from
   * this parser and the URL; it holds the same lock as markDone and isDone.
   */
  public synchronized void fetchAsync(String url, ParserListener listener) {
    done = false;
    this.listener = listener;

    ThreadUtils.executeInBackground(new TaggedRunnable(this, url, (byte) 8));
  }

}
