/*
 * Builds a hidden daily readings playlist from a JSON feed of reading days rather than XML.
 * fetchAsync first reports any stored copy of the playlist, then requests a two-week date window.
 * loadFeed fetches and parses the JSON array, and parseReadingDay turns each day into one
 * PlaylistSection. Each section's entries hold citation text, and its description holds an HTML
 * table of the readings. The finished playlist is saved under a fixed UUID and returned wrapped in
 * a single DailyReadingsItem.
 */
package com.jalrafen.audiobible.data.parser;

import android.text.TextUtils;

import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Book;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.parser.item.DailyReadingsItem;
import com.jalrafen.audiobible.data.usercontent.Playlist;
import com.jalrafen.audiobible.data.usercontent.PlaylistSection;
import com.jalrafen.audiobible.data.usercontent.PlaylistSectionEntry;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.VerseUtils;

import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.dortefen.lcmbible.R;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;

public class DailyReadingsFeedParser extends Parser {

    public final UserContentManager mUserContentManager = Managers.get( UserContentManager.class );
    public final Logger mLogger = LoggerFactory.getLogger( DailyReadingsFeedParser.class );

    /**
     * Appends one section per day to the given playlist. Only the first element of groups is read.
     * A missing groups or readings array throws JSONException to the caller.
     */
    public static void parseReadingDay( JSONObject day, Playlist playlist ) throws JSONException {
        StringBuilder separator = new StringBuilder();
        String date = day.optString( "date" );
        String title = day.optString( "title" );
        // Dates are read as M/d/yyyy and rewritten with a full month name in the device's
        // day/month order, with the year always appended last. For example, an order of d, M, y
        // builds the pattern "d MMMM yyyy". If parsing fails, the raw date string is kept.
        if ( !TextUtils.isEmpty( date ) ) {
            SimpleDateFormat dateFormat = new SimpleDateFormat( "M/d/yyyy", Locale.US );
            try {
                Date dateTime = dateFormat.parse( date );
                if ( dateTime != null ) {
                    final char[] format = android.text.format.DateFormat.getDateFormatOrder( BibleApplication.getContext() );
                    StringBuilder formatString = new StringBuilder();
                    for ( char key : format ) {
                        if ( key == 'd' ) {
                            formatString.append( "d " );
                        }
                        else if ( key == 'M' ) {
                            formatString.append( "MMMM " );
                        }
                    }
                    formatString.append( "yyyy" );
                    dateFormat = new SimpleDateFormat( formatString.toString(), Locale.getDefault() );
                    date = dateFormat.format( dateTime );
                }
            }
            catch ( Exception e ) {
                // keep the raw date string
            }
            separator.append( date );
        }
        // The newline is added only when both date and title are present, so a day with just one
        // of them gets a single-line title.
        if ( !TextUtils.isEmpty( date ) && !TextUtils.isEmpty( title ) ) {
            separator.append( "\n" );
        }
        if ( !TextUtils.isEmpty( title ) ) {
            // Replaces these English words in the title with the app's localized strings.
            title = title.replace( "Weekday", BibleApplication.getContext().getString( R.string.daily_readings_weekday ) );
            title = title.replace( "Reading", BibleApplication.getContext().getString( R.string.daily_readings_reading ) );
            title = title.replace( "Gospel", BibleApplication.getContext().getString( R.string.daily_readings_gospel ) );
            title = title.replace( "Psalm", BibleApplication.getContext().getString( R.string.daily_readings_psalm ) );
            separator.append( title );
        }
        String entryTitle = separator.toString();

        // The section joins the playlist before its entries and description are filled in; the
        // later steps change this same object.
        final PlaylistSection entrySection = new PlaylistSection( playlist );
        entrySection.title = entryTitle;
        playlist.sections.add( entrySection );

        StringBuilder html = new StringBuilder( "<center><table class=\"droutline\"><tr><td colspan=\"2\"><center><b>" + BibleApplication.getContext().getString( R.string.daily_readings_based_on ) + "</b><p/></center></td></tr>" );
        JSONArray groups = day.getJSONArray( "groups" );
        JSONObject daysGroup = groups.getJSONObject( 0 );
        JSONArray readingDays = daysGroup.getJSONArray( "readings" );
        for ( int i = 0; i < readingDays.length(); i++ ){
            JSONObject readingDay = readingDays.getJSONObject( i );
            String kind = readingDay.optString( "kind" );
            // Only the first citation of a reading is used, with semicolons turned into commas, so
            // localizedCitations holds at most one element. A reading with no kind or no citations
            // adds no row and no entry.
            JSONArray citations = readingDay.optJSONArray( "citations" );
            String[] localizedCitations = null;
            if ( citations != null && citations.length() > 0 ) {
                String rawCitation = citations.getString( 0 );
                rawCitation = rawCitation.replace( ';', ',' );
                localizedCitations = new String[] { rawCitation };
            }
            if ( !TextUtils.isEmpty( kind ) && localizedCitations != null ) {
                String htmlKind = TextUtils.htmlEncode( kind );
                String section = "<tr><td class=\"drtype\">" + htmlKind + ":</td><td class=\"drreadings\">";
                html.append( section );
                int idx = 0;
                for ( String c : localizedCitations ) {
                    // normalize the citation text before parsing it
                    c = c.replace( "Esther C:12, 14-16, 23-25", "Esther 14:1, 3-5, 12-14" );
                    c = c.replace( ";", "," );
                    c = c.replace( "--", "-" );
                    c = c.replace( "Obadiah", "Obadiah 1:" );
                    c = c.replace( "Philemon", "Philemon 1:" );
                    c = c.replace( "2 John", "2 John 1:" );
                    c = c.replace( "3 John:", "3 John 1:" );
                    c = c.replace( "Jude", "Jude 1:" );
                    c = c.replace( "Zechariah 2:14-17", "Zechariah 2:10-13" );
                    c = c.replace( "Zechariah 2:5-9, 14-15", "Zechariah 2:1-5, 10-11" );
                    c = c.replace( "Psalms 52:10-11", "Psalms 52:8-9" );
                    c = c.replace( "Malachi 3:19-20", "Malachi 4:1-2" );
                    // The anchored pattern requiring a digit keeps a citation that already reads
                    // "Wisdom of Solomon" from being expanded twice.
                    if ( c.matches( "^Wisdom [1-9].*" ) ) {
                        c = c.replace( "Wisdom", "Wisdom of Solomon" );
                    }
                    BiblePosition position = VerseUtils.parseReference( c );
                    String localizedCitation = c;
                    // When the reference resolves to a book of the current Bible, the standard
                    // book name is swapped for its localized name. This applies to the displayed
                    // HTML only; entry.text keeps the unlocalized citation.
                    if ( !position.isEmpty() ) {
                        final Library library = Managers.get( Library.class );
                        Book originBook = library.currentBible.findBook( position );
                        if ( originBook != null ) {
                            String bookName = originBook.standardName;
                            String localizedBookName = originBook.name;
                            localizedCitation = c.replace( bookName, localizedBookName );
                        }
                    }
                    html.append( TextUtils.htmlEncode( localizedCitation ) );
                    String sectionDivider = null;
                    // The first citation of each reading carries a divider labelled with the kind.
                    // With a single citation, idx is always 0, so every entry gets the divider and
                    // no <br/> is added.
                    if ( idx == 0 ) {
                        sectionDivider = "<br/><fieldset class=\"groupdivider\"><legend>" + htmlKind + "</legend></fieldset>";
                    }
                    if ( idx != localizedCitations.length - 1 ) {
                        html.append( "<br/>" );
                    }
                    PlaylistSectionEntry entry = new PlaylistSectionEntry();
                    entry.marked = true;
                    entry.verseDescription = sectionDivider;
                    entry.text = c;
                    ArrayList entries = entrySection.entries;
                    // Inserting at size() appends, which keeps entries in feed order.
                    entries.add( entries.size(), entry );
                    idx++;
                }
                html.append( "</td></tr>" );
            }
        }
        html.append( "</table></center>" );
        entrySection.description = html.toString();
    }

    @Override
    public final ArrayList parseEntries( XmlPullParser parser ) {
        // this feed is JSON and is parsed in loadFeed
        return null;
    }

    @Override
    public final ArrayList loadFeed( URL url, boolean useCache ) throws IOException, JSONException {
        if ( isDone() ) {
            return null;
        }

        String feed = Parser.fetchContent( url );
        JSONArray jsonFeed = new JSONArray( feed );

        final Logger logger = mLogger;
        ArrayList parsedItems = new ArrayList();

        UserContentManager manager = mUserContentManager;
        // A fresh hidden playlist always replaces the stored one under this UUID. Only the stored
        // name is carried over; otherwise the localized default title is used.
        final String playlistUUID = "F6C707DF-8E05-4C7E-A391-05D3702C896E";
        Playlist templatePlaylist = manager.findPlaylist( playlistUUID );
        Playlist playlist = new Playlist();
        playlist.uuid = playlistUUID;
        playlist.hidden = true;
        playlist.name = BibleApplication.getContext().getString( R.string.daily_readings_title );
        if ( templatePlaylist != null ) {
            playlist.name = templatePlaylist.name;
        }

        try {
            // The loop stops early once isDone() reports true. Any exception ends the remaining
            // days, but the partly built playlist is still saved and returned.
            for ( int i = 0; i < jsonFeed.length() && !isDone(); i++ ) {
                JSONObject jsonItem = jsonFeed.getJSONObject( i );
                parseReadingDay( jsonItem, playlist );
            }
        }
        catch ( Exception e ) {
            logger.error( "Error parsing feed.", e );
        }

        manager.savePlaylist( playlist, true, false, false );

        // add single parsed item for playlist
        DailyReadingsItem dailyReadingsItem = new DailyReadingsItem();
        dailyReadingsItem.playlist = playlist;
        parsedItems.add( dailyReadingsItem );

        // The raw JSON is cached only when caching is requested and the load was not ended by
        // isDone().
        if ( useCache ) {
            if ( !isDone() ) {
                cacheFeed( feed, url.toString() );
            }
        }

        return parsedItems;
    }

    @Override
    public final void fetchAsync( String urlString, final ParserListener listener ) {
        UserContentManager manager = mUserContentManager;
        final String playlistUUID = "F6C707DF-8E05-4C7E-A391-05D3702C896E";
        Playlist playlist = manager.findPlaylist( playlistUUID );

        if ( playlist != null ) {
            ArrayList items = new ArrayList();
            DailyReadingsItem dailyReadingsItem = new DailyReadingsItem();
            dailyReadingsItem.playlist = playlist;
            items.add( dailyReadingsItem );
            notifyResult( listener, this, items, true );
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime( new Date() );

        // The window runs from seven days before now to six days after (minus 7, then plus 13).
        // The URL takes the form getFeedsUrl() + "api/readings/" + start + "/" + end + ".json",
        // with both dates formatted as yyyy-MM-dd.
        calendar.add( Calendar.DATE, -7 );
        Date startDate = calendar.getTime();

        calendar.add( Calendar.DATE, 13 );
        Date endDate = calendar.getTime();

        SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd", Locale.US );
        urlString =
                getFeedsUrl() + "api/readings/"
                + dateFormat.format( startDate )
                + "/"
                + dateFormat.format( endDate )
                + ".json";

        super.fetchAsync( urlString,
                new ParserListener() {
                    public void onItemsLoaded( Parser parser,
                                               ArrayList items,
                                               boolean cached ) {
                        notifyResult( listener, parser, items, cached );
                    }
                    public void onFailure( Parser parser ) {
                        notifyFailed( listener, parser );
                    }
                }
        );
    }
}
