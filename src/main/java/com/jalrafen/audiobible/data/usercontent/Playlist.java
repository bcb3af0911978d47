/*
 * Holds a playlist of sections of verse entries and converts it to and from XML. The string
 * constructor walks pull-parser events and tracks the open section and entry, so each child tag
 * lands on the right object; sections and entries are added when their end tags arrive. toXml
 * writes the same tag names back and fills in defaults for version, creation tool, uuid and dates
 * as it goes. readText, readBoolean and readDate each advance the parser one event past a start
 * tag. Parse and I/O failures are rethrown unchecked through sneakyThrow.
 */
package com.jalrafen.audiobible.data.usercontent;

import android.text.TextUtils;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public final class Playlist extends UserContent
{
    /**
     * Used for the first attempt in readDate. toXml builds its own formatter with the same
     * pattern, so dates it writes parse back on that first attempt.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);

    public String name;
    public String playlistDescription;
    public String copyright;
    public String contactEmail;
    public String creationTool;
    public String language;
    public String languageIso6391;
    public String languageIso6393;
    public String sourceUrl;
    public String uuid;
    public String version;
    public String author;
    public Date dateCreated;
    public Date dateModified;
    /**
     * The XML constructor sets this through readBoolean, so only the text 1 makes it true.
     */
    public boolean hidden;
    public boolean readOnly;
    /**
     * File name in the playlist folder (or a full path under it); null until saved.
     */
    public String fileName;
    /**
     * Set when the user changed the playlist since it was last synced.
     */
    public boolean hasChanges;

    /**
     * Both are final and never null. toXml writes each only when its date is set, and the parser
     * fills them from the playlist-level tags.
     */
    public final PlaylistVisibleFromDateTime visibleFrom  = new PlaylistVisibleFromDateTime();
    public final PlaylistExpiredDateTime     expiration   = new PlaylistExpiredDateTime();
    /**
     * Sections are kept in document order: the parser appends one on each closing section tag, and
     * toXml writes them in list order.
     */
    public final ArrayList<PlaylistSection>  sections = new ArrayList<>();

    /**
     * A new playlist gets a random UUID, and dateCreated and dateModified point at the same Date
     * instance.
     */
    public Playlist()
    {
        super();
        uuid = UUID.randomUUID().toString();
        dateCreated = dateModified = new Date();
        creationTool = "android device";
        hidden = false;
    }

    /**
     * Tags missing from the XML leave their fields at Java defaults, so uuid, the dates and
     * creationTool can be null here; toXml fills those in when it runs. Parse and I/O errors
     * escape unchecked even though the constructor declares none.
     */
    public Playlist(String xml)
    {
        super();

        try
        {
            final XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            final XmlPullParser        parser            = pullParserFactory.newPullParser();

            parser.setInput(new StringReader(xml));
            boolean exit               = false;
            int eventType              = parser.getEventType();
            PlaylistSection section    = null;
            final String  playlistTag  = "playlist";
            final String  sectionTag   = "section";
            final String  verseTag     = "v";
            boolean       inPlaylist   = false;
            PlaylistSectionEntry entry = null;

            while (eventType != XmlPullParser.END_DOCUMENT && !exit)
            {
                switch (eventType)
                {
                    case XmlPullParser.START_TAG:
                       final String name = parser.getName();
                        // Tags that come before the playlist element match no branch and are
                        // skipped.
                        if (name.equalsIgnoreCase(playlistTag)) {
                            inPlaylist = true;
                        } else if (section != null) {
                            if (name.equalsIgnoreCase("name")) {
                                section.title = readText(parser);
                            } else if (name.equalsIgnoreCase("completed")) {
                                section.completed = readBoolean(parser);
                            } else if (name.equalsIgnoreCase("lastIndex")) {
                                // The text must be a plain integer, or Integer.parseInt throws
                                // NumberFormatException out of the constructor; an empty element
                                // gives 0.
                                if (parser.next() == XmlPullParser.TEXT) {
                                    section.lastIndex = Integer.parseInt(parser.getText());
                                } else {
                                    section.lastIndex = 0;
                                }
                            } else if (name.equalsIgnoreCase("jumpTag")) {
                                section.jumpTag = readText(parser);
                            } else if (name.equalsIgnoreCase("sectionDescription")) {
                                section.description = readText(parser);
                            } else if (name.equalsIgnoreCase("visibleFromDateTime")) {
                                // The attribute is read before readText because next() moves the
                                // parser off the start tag, and attributes can only be read at a
                                // start tag. A missing type counts as relative; any value other
                                // than relative counts as absolute.
                                final String type = parser.getAttributeValue(null, "type");
                                section.visibleFrom.setDateTime(readText(parser), (type == null || type.equalsIgnoreCase("relative")));
                            }
                            // This is a separate if, not an else branch, so it runs for every tag
                            // inside a section. A v tag starts a fresh entry, and later tags fill
                            // that entry until the closing v tag.
                            if (name.equalsIgnoreCase(verseTag)) {
                                entry = new PlaylistSectionEntry();
                            } else if (entry != null) {
                                if (name.equalsIgnoreCase("text")) {
                                    entry.text = readText(parser);
                                } else if (name.equalsIgnoreCase("displayText")) {
                                    entry.displayText = readText(parser);
                                } else if (name.equalsIgnoreCase("verseDescription")) {
                                    entry.verseDescription = readText(parser);
                                } else if (name.equalsIgnoreCase("duration")) {
                                    if (parser.next() == XmlPullParser.TEXT) {
                                        entry.duration = Integer.parseInt(parser.getText());
                                    } else {
                                        entry.duration = 0;
                                    }
                                } else if (name.equalsIgnoreCase("pause")) {
                                    // Only the text 1 sets pause to true. An empty element leaves
                                    // the field as it was.
                                    final String text = readText(parser);
                                    if (text != null) {
                                        entry.pause = text.equalsIgnoreCase("1");
                                    }
                                }
                            }
                        } else if (inPlaylist) {
                            // Wrapper tags such as playlistSections and sectionVerses match
                            // nothing here and are passed over.
                            if (name.equalsIgnoreCase(sectionTag)) {
                                section = new PlaylistSection(this);
                            } else if (name.equalsIgnoreCase("version")) {
                                version = readText(parser);
                            } else if (name.equalsIgnoreCase("name")) {
                                this.name = readText(parser);
                            } else if (name.equalsIgnoreCase("author")) {
                                author = readText(parser);
                            } else if (name.equalsIgnoreCase("contactEmail")) {
                                contactEmail = readText(parser);
                            } else if (name.equalsIgnoreCase("uuid")) {
                                uuid = readText(parser);
                            } else if (name.equalsIgnoreCase("copyright")) {
                                copyright = readText(parser);
                            } else if (name.equalsIgnoreCase("playlistDescription")) {
                                playlistDescription = readText(parser);
                            } else if (name.equalsIgnoreCase("dateCreated")) {
                                dateCreated = readDate(parser);
                            } else if (name.equalsIgnoreCase("dateModified")) {
                                dateModified = readDate(parser);
                            } else if (name.equalsIgnoreCase("hidden")) {
                                hidden = readBoolean(parser);
                            } else if (name.equalsIgnoreCase("language")) {
                                language = readText(parser);
                            } else if (name.equalsIgnoreCase("language-iso-639-1")) {
                                languageIso6391 = readText(parser);
                            } else if (name.equalsIgnoreCase("language-iso-639-3")) {
                                languageIso6393 = readText(parser);
                            } else if (name.equalsIgnoreCase("creationTool")) {
                                creationTool = readText(parser);
                            } else if (name.equalsIgnoreCase("readOnly")) {
                                readOnly = readBoolean(parser);
                            } else if (name.equalsIgnoreCase("sourceUrl")) {
                                sourceUrl = readText(parser);
                            } else if (name.equalsIgnoreCase("visibleFromDateTime")) {
                                String type = parser.getAttributeValue(null, "type");
                                visibleFrom.setDateTime(readText(parser), (type == null || type.equalsIgnoreCase("relative")));
                            } else if (name.equalsIgnoreCase("expirationDateTime")) {
                                String type = parser.getAttributeValue(null, "type");
                                expiration.setDateTime(readText(parser), (type == null || type.equalsIgnoreCase("relative")));
                            }
                        }

                        break;

                    case XmlPullParser.END_TAG:
                        final String tagName = parser.getName();

                        // A finished entry is appended only while a section is open; otherwise it
                        // is dropped. entry is cleared either way, so stray tags after it cannot
                        // fill it.
                        if (tagName.equalsIgnoreCase(verseTag)) {
                            if ((entry != null) && (section != null)) {
                                section.entries.add(section.entries.size(), entry);
                            }

                            entry = null;

                            break;
                        }

                        // Closing the section moves it into sections and clears the open section,
                        // so later tags go back to the playlist branch.
                        if (tagName.equalsIgnoreCase(sectionTag)) {
                            if (section != null) {
                                sections.add(section);
                                section = null;
                            }

                            break;
                        }

                        // Parsing stops at the closing playlist tag; nothing after it is read.
                        if (tagName.equalsIgnoreCase(playlistTag)) {
                            exit = true;
                            inPlaylist = false;

                            break;
                        }

                        break;

                    default:
                        break;
                }

                // When readText or readBoolean has already consumed the text event, this step
                // moves past the element's end tag, which the END_TAG case ignores.
                eventType = parser.next();
            }
        } catch (XmlPullParserException | IOException exc)
        {
            throw sneakyThrow(exc);
        }
    }

    /**
     * A null text writes nothing, so optional fields drop out of the XML, while an empty string
     * still writes an empty element. cdsect writes the text inside a CDATA section; text() escapes
     * markup characters.
     */
    public static void writeTag(XmlSerializer serializer, String name, String text, boolean isCDATA) throws IOException
    {
        if (text != null)
        {
            serializer.startTag(null, name);
            if (isCDATA)
            {
                serializer.cdsect(text);
            }
            else
            {
                serializer.text(text);
            }
            serializer.endTag(null, name);
        }
    }

    /**
     * Advances one event from the start tag. Only the text 1 gives true: 0, true or an empty
     * element all give false.
     */
    public static boolean readBoolean(XmlPullParser parser)
    {
        String text = null;

        try
        {
            if (parser.next() == XmlPullParser.TEXT)
            {
                text = parser.getText();

                return (text != null && text.equalsIgnoreCase("1"));
            }
        }
        catch (XmlPullParserException | IOException exc)
        {
            throw sneakyThrow(exc);
        }

        return false;
    }

    /**
     * Tries the shared pattern with milliseconds first, then a month/day/year pattern without
     * milliseconds. An empty element, or text that matches neither pattern, gives null rather than
     * an exception.
     */
    public static Date readDate(XmlPullParser parser)
    {
        final String text = readText(parser);

        if (text != null)
        {
            try
            {
                return dateFormat.parse(text);
            }
            catch (ParseException e1)
            {
                // try the alternate format below
            }

            try
            {
                final SimpleDateFormat dateFormat2 = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);

                return dateFormat2.parse(text);
            }
            catch (ParseException ignored) { }
        }

        return null;
    }

    /**
     * Reads the event right after a start tag. It returns that event's text if it is a text event
     * and null otherwise, as for an empty element whose next event is the end tag. Either way the
     * parser has moved one event.
     */
    public static String readText(XmlPullParser parser)
    {
        try {
            if (parser.next() == XmlPullParser.TEXT)
            {
                return parser.getText();
            }
        } catch (XmlPullParserException | IOException exc) {
            throw sneakyThrow(exc);
        }

        return null;
    }

    /**
     * Sections without any verse text are left out of both counts. Example: four sections, one
     * with no text and two of the other three completed, gives 2 / 3, about 0.667. No sections, or
     * none with text, gives 0.
     */
    public final float getProgress()
    {
        int sectionsHavingText = sections.size();
        int sectionsCompleted  = 0;

        if (sectionsHavingText > 0)
        {
            for (PlaylistSection section : Collections.unmodifiableList(sections))
            {
                if (section.hasText())
                {
                    if (section.completed)
                    {
                        sectionsCompleted += 1;
                    }
                }
                else
                {
                    sectionsHavingText -= 1;
                }
            }

            if (sectionsHavingText > 0)
            {
                return ((float)sectionsCompleted / (float)sectionsHavingText);
            }
        }

        return 0.0f;
    }

    /**
     * Indexes out of range, negatives included, give null instead of throwing.
     */
    public final PlaylistSection getSection(int index)
    {
        if (index > -1 && index < sections.size())
        {
            return sections.get(index);
        }

        return null;
    }

    /**
     * Serializing changes this object: version is set, creationTool and uuid get defaults when
     * empty, and dateModified moves to the current time on every call. Tags use the names the XML
     * constructor reads.
     */
    public final String toXml() throws IOException, XmlPullParserException
    {
        // Overwrites any version read from XML.
        version = "2.1";

        if (creationTool == null || creationTool.length() == 0)
        {
            creationTool = "android device";
        }

        // With no creation date, both dates get the same new instant; otherwise only dateModified
        // moves to now.
        if (dateCreated == null)
        {
            dateCreated = new Date();
            dateModified = dateCreated;
        }
        else
        {
            dateModified = new Date();
        }

        if (uuid == null || uuid.length() == 0)
        {
            uuid = UUID.randomUUID().toString();
        }

        // 1024*1024 chars is only the starting buffer size; the writer grows past it.
        final StringWriter       writer           = new StringWriter(1024*1024);
        final XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
        XmlSerializer            serializer       = pullParserFactory.newSerializer();
        final SimpleDateFormat   dateFormat       = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);

        serializer.setOutput(writer);
        // Writes the XML declaration with UTF-8 encoding and standalone set to true.
        serializer.startDocument("UTF-8", true);
        serializer.startTag(null, "playlist");

        writeTag(serializer, "version", version, false);
        writeTag(serializer, "name", name, false);
        writeTag(serializer, "author", author, false);
        writeTag(serializer, "copyright", copyright, false);
        writeTag(serializer, "uuid", uuid, false);
        writeTag(serializer, "sourceUrl", sourceUrl, false);
        writeTag(serializer, "playlistDescription", playlistDescription, true);
        writeTag(serializer, "contactEmail", contactEmail, false);
        writeTag(serializer, "creationTool", creationTool, false);
        // Booleans are always written as 1 or 0, which readBoolean maps back.
        writeTag(serializer, "hidden", (hidden ? "1" : "0"), false);
        writeTag(serializer, "readOnly", (readOnly ? "1" : "0"), false);
        writeTag(serializer, "language", language, false);
        writeTag(serializer, "language-iso-639-1", languageIso6391, false);
        writeTag(serializer, "language-iso-639-3", languageIso6393, false);
        // Both dates are non-null here because of the steps above.
        writeTag(serializer, "dateCreated", dateFormat.format(dateCreated), false);
        writeTag(serializer, "dateModified", dateFormat.format(dateModified), false);

        // Written only when a date was set. It uses the stored text and its relative or absolute
        // flag, so the parser's setDateTime gets back the same string.
        if (visibleFrom.date != null)
        {
            serializer.startTag(null, "visibleFromDateTime");
            serializer.attribute(null, "type", (visibleFrom.localTime ? "relative" : "absolute"));
            serializer.text(visibleFrom.text);
            serializer.endTag(null, "visibleFromDateTime");
        }

        if (expiration.date != null)
        {
            serializer.startTag(null, "expirationDateTime");
            serializer.attribute(null, "type", (expiration.localTime ? "relative" : "absolute"));
            serializer.text(expiration.text);
            serializer.endTag(null, "expirationDateTime");
        }

        serializer = serializer.startTag(null, "playlistSections");

        for (PlaylistSection section : sections)
        {
            serializer = serializer.startTag(null, "section");
            // Section names go out as CDATA, as do playlistDescription, sectionDescription and
            // verseDescription.
            writeTag(serializer, "name", section.title, true);

            if (section.jumpTag != null)
            {
                writeTag(serializer, "jumpTag", section.jumpTag, false);
            }

            // completed and lastIndex are always written, even when false or 0.
            writeTag(serializer, "completed", (section.completed ? "1" : "0"), false);
            writeTag(serializer, "lastIndex", Integer.toString(section.lastIndex), false);

            if (section.visibleFrom.date != null)
            {
                serializer.startTag(null, "visibleFromDateTime");
                serializer.attribute(null, "type", (section.visibleFrom.localTime ? "relative" : "absolute"));
                serializer.text(section.visibleFrom.text);
                serializer.endTag(null, "visibleFromDateTime");
            }

            writeTag(serializer, "sectionDescription", section.description, true);
            serializer = serializer.startTag(null, "sectionVerses");

            // getEntries() returns null for a section without verses
            final List<PlaylistSectionEntry> entries = section.getEntries();

            // A section with no verses still gets an empty sectionVerses element.
            if (entries != null)
            {
                for (PlaylistSectionEntry entry : entries)
                {
                    serializer = serializer.startTag(null, "v");
                    writeTag(serializer, "text", entry.text, false);
                    // displayText is left out when it is null or empty.
                    if (!TextUtils.isEmpty(entry.displayText))
                    {
                        writeTag(serializer, "displayText", entry.displayText, false);
                    }
                    writeTag(serializer, "verseDescription", entry.verseDescription, true);

                    // Durations of 0 or less are omitted, and the parser then leaves duration at
                    // its default of 0.
                    if (entry.duration > 0)
                    {
                        writeTag(serializer, "duration", Integer.toString(entry.duration), false);
                    }

                    // pause is written only when true; the parser treats anything but 1 as false.
                    if (entry.pause)
                    {
                        writeTag(serializer, "pause", "1", false);
                    }

                    serializer.endTag(null, "v");
                }
            }

            serializer.endTag(null, "sectionVerses");
            serializer.endTag(null, "section");
        }

        serializer.endTag(null, "playlistSections");
        serializer.endTag(null, "playlist");

        serializer.endDocument();
        // Pushes any buffered output into the StringWriter before its contents are read.
        serializer.flush();

        return writer.toString();
    }

    // Names other callers use for the fields and methods above.
    public final String getUUID() { return uuid; }
    public final void setUUID(String uuid) { this.uuid = uuid; }
    public final String getFilename() { return fileName; }
    public final void setFilename(String fileName) { this.fileName = fileName; }
    public final String getDataFile() { return fileName; }
    public final void setDataFile(String fileName) { this.fileName = fileName; }
    public final String getFriendlyName() { return uuid; }
    public final String getName() { return name; }
    public final boolean isHidden() { return hidden; }
    public final int getSectionCount() { return sections.size(); }
    /**
     * Same as toXml, including its changes to version, dates and uuid.
     */
    public final String serialize() throws IOException, XmlPullParserException { return toXml(); }

    @Override
    public final String toString()
    {
        return "Name: " + name + "\nSections: " + sections.size();
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast to T is unchecked and erased, so the original checked exception is thrown as
        // is. The RuntimeException return type only lets callers write throw sneakyThrow(exc), so
        // the compiler treats that branch as ending.
        throw (T) thrown;
    }
}
