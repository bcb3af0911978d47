/*
 * Turns an XML category feed into CategoryItem objects, including nested sub-categories.
 * parseEntries scans for the root element to learn which tag marks an entry. It then hands each
 * such start tag to parseCategoryItem, which reads that element's attributes and children and
 * recurses for entries inside a subs element. Both methods advance the same XmlPullParser. Each
 * call leaves the cursor on the end tag of the element it consumed, and the caller continues from
 * there.
 */
package com.jalrafen.audiobible.data.parser;

import android.text.TextUtils;

import com.jalrafen.audiobible.data.parser.item.CategoryItem;

import java.io.IOException;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CategoryFeedParser extends Parser {

    public final Logger logger = LoggerFactory.getLogger( CategoryFeedParser.class );

    /**
     * Expects the parser on an entry's start tag and returns with it on the matching end tag.
     * Defaults are set first, so a missing child leaves feedType UNKNOWN and enabled true.
     * isPlaylist is true only for a case-insensitive "true" attribute; an absent attribute or any
     * other value gives false.
     */
    public static CategoryItem parseCategoryItem( XmlPullParser parser ) throws IOException, XmlPullParserException {
        CategoryItem item = new CategoryItem();
        item.feedType = FeedType.UNKNOWN;
        item.enabled = true;
        String startTag = parser.getName();
        String tempAttr = parser.getAttributeValue( null, "isPlaylist" );
        tempAttr = ( tempAttr == null ) ? "false" : tempAttr.trim();
        item.isPlaylist = tempAttr.equalsIgnoreCase( "true" );
        tempAttr = parser.getAttributeValue( null, "uuid" );
        item.playlistUUID = ( tempAttr == null ) ? null : tempAttr.trim();
        // Loops until an end tag whose name matches the entry's own tag, compared
        // case-insensitively. Only start tags are acted on, so child tags not listed below are
        // passed over.
        while ( parser.next() != XmlPullParser.END_TAG || !parser.getName().equalsIgnoreCase( startTag ) ) {
            if ( parser.getEventType() == XmlPullParser.START_TAG ) {
                if ( parser.getName().equalsIgnoreCase( "title" ) ) {
                    tempAttr = parser.getAttributeValue( null, "alwaysShow" );
                    tempAttr = ( tempAttr == null ) ? "false" : tempAttr.trim();
                    item.alwaysShowTitle = tempAttr.equalsIgnoreCase( "true" );
                    item.name = Parser.readText( parser );
                }
                else if ( parser.getName().equalsIgnoreCase( "enabled" ) ) {
                    // The flag comes from an attribute on the enabled element itself, not from its
                    // text. A missing attribute keeps it true.
                    tempAttr = parser.getAttributeValue( null, "enabled" );
                    tempAttr = ( tempAttr == null ) ? "true" : tempAttr.trim();
                    item.enabled = tempAttr.equalsIgnoreCase( "true" );
                }
                else if ( parser.getName().equalsIgnoreCase( "link" ) ) {
                    item.url = Parser.readText( parser );
                }
                else if ( parser.getName().equalsIgnoreCase( "thumbnail" ) ) {
                    item.imageUrl = Parser.readText( parser );
                }
                else if ( parser.getName().equalsIgnoreCase( "poster" ) ) {
                    item.posterUrl = Parser.readText( parser );
                }
                else if ( parser.getName().equalsIgnoreCase( "image" ) ) {
                    // Only styles "light" and "dark" store the url attribute. Any other or missing
                    // style leaves both image URLs unchanged.
                    tempAttr = parser.getAttributeValue( null, "style" );
                    tempAttr = ( tempAttr == null ) ? "" : tempAttr.trim();
                    if ( tempAttr.equalsIgnoreCase( "light" ) ) {
                        tempAttr = parser.getAttributeValue( null, "url" );
                        item.lightImageUrl= ( tempAttr == null ) ? null : tempAttr.trim();
                    }
                    else if ( tempAttr.equalsIgnoreCase( "dark" ) ) {
                        tempAttr = parser.getAttributeValue( null, "url" );
                        item.darkImageUrl= ( tempAttr == null ) ? null : tempAttr.trim();
                    }
                }
                else if ( parser.getName().equalsIgnoreCase( "categoryType" ) ) {
                    // Empty text or an unlisted value such as "podcast" maps to UNKNOWN. A later
                    // categoryType child overwrites an earlier one, even back to UNKNOWN.
                    String categoryType = Parser.readText( parser );
                    FeedType feedType = FeedType.UNKNOWN;
                    if ( !TextUtils.isEmpty( categoryType ) ) {
                        if ( categoryType.equalsIgnoreCase( "audio" ) ) {
                            feedType = FeedType.MEDIA_AUDIO_CATEGORY;
                        }
                        else if ( categoryType.equalsIgnoreCase( "video" ) ) {
                            feedType = FeedType.MEDIA_VIDEO_CATEGORY;
                        }
                        else if ( categoryType.equalsIgnoreCase( "streams" ) ) {
                            feedType = FeedType.MEDIA_STREAM_CATEGORY;
                        }
                        else if ( categoryType.equalsIgnoreCase( "news" ) ) {
                            feedType = FeedType.NEWS_CATEGORY;
                        }
                        else if ( categoryType.equalsIgnoreCase( "schedule" ) ) {
                            feedType = FeedType.SCHEDULE_CATEGORY;
                        }
                        else if ( categoryType.equalsIgnoreCase( "categories" ) ) {
                            feedType = FeedType.SUB_CATEGORIES;
                        }
                        else if ( categoryType.equalsIgnoreCase( "store" ) ) {
                            feedType = FeedType.STORE;
                        }
                    }
                    item.feedType = feedType;
                }
                else if ( parser.getName().equalsIgnoreCase( "subs" ) ) {
                    // Collects nested category elements until the closing subs tag. Each recursive
                    // call returns on its own closing category tag, so this loop resumes right
                    // after it. Consuming the subs end tag here keeps the outer loop from seeing
                    // it. Reaching the end of the document instead keeps whatever was collected.
                    ArrayList subItems = new ArrayList();
                    while ( parser.next() != XmlPullParser.END_DOCUMENT ) {
                        if ( parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equalsIgnoreCase( "category" ) ) {
                            subItems.add( parseCategoryItem( parser ) );
                        }
                        else if ( parser.getEventType() == XmlPullParser.END_TAG && parser.getName().equalsIgnoreCase( "subs" ) ) {
                            break;
                        }
                    }
                    item.subs = subItems;
                }
            }
        }
        return item;
    }

    @Override
    public final ArrayList parseEntries( XmlPullParser parser ) {
        Logger logger = this.logger;
        ArrayList parsedItems = new ArrayList();
        try {
            // Stays null until the root is seen. An rss root makes item the entry tag, a
            // categories root makes category the entry tag, and start tags before either are
            // ignored. For example, rss then channel then item gives one parse of the item
            // element, since channel does not match.
            String categoryTag = null;
            while ( parser.next() != XmlPullParser.END_DOCUMENT ) {
                if ( parser.getEventType() != XmlPullParser.START_TAG ) {
                    continue;
                }
                if ( categoryTag == null ) {
                    if ( parser.getName().equalsIgnoreCase( "rss" ) ) {
                        categoryTag = "item";
                    }
                    else if ( parser.getName().equalsIgnoreCase( "categories" ) ) {
                        categoryTag = "category";
                    }
                }
                else {
                    if ( parser.getName().equalsIgnoreCase( categoryTag ) ) {
                        // An XmlPullParserException in one entry is logged and scanning continues
                        // with the next events. An IOException is not caught here and ends the
                        // whole scan through the outer handler.
                        try {
                            CategoryItem item = parseCategoryItem( parser );
                            parsedItems.add( item );
                        }
                        catch ( XmlPullParserException xppe ) {
                            logger.error( "Error parsing category item.", xppe );
                        }
                    }
                }
            }
        }
        catch ( Exception e ) {
            logger.error( "Error parsing feed.", e );
        }
        return parsedItems;
    }
}
