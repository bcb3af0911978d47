/*
 * Keeps an in-memory list of HistoryEntry objects and persists it as XML in history.txt under
 * historyDir. loadHistory has to run first: it allocates the list, which is what isInitialized
 * checks, then fills it from history.txt, or else imports a legacy file from the selected storage
 * mount, reverses it and saves it, or else writes an empty history.txt. parseHistoryXml appends
 * parsed entries to the list, using parsePosition for the "book,chapter,verse" text, and
 * saveHistory writes the whole list back in the same format. The remaining IManager hooks do
 * nothing.
 */
package com.jalrafen.audiobible.data.history;

import android.util.Xml;

import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.manager.IManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.storage.StorageManager;
import com.jalrafen.audiobible.util.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class HistoryManager
    implements IManager
{
    public final Logger logger =
            LoggerFactory.getLogger(HistoryManager.class);

    /**
     * Directory holding history.txt; saveHistory and loadHistory both combine it with that file
     * name.
     */
    public final String historyDir;
    /**
     * Null until loadHistory allocates it; isInitialized reports exactly this, and parseHistoryXml
     * and saveHistory both need it non-null.
     */
    public ArrayList<HistoryEntry> history;

    public HistoryManager(String historyDir)
    {
        this.historyDir = historyDir;
    }

    /**
     * Parses history XML data and appends the entries in the XML data to the
     * in-memory history. Any existing history data in memory is not cleared
     * first.
     * @param historyXmlText The XML text containing history data to parse.
     * @throws IOException if the history data can't be read.
     * @throws XmlPullParserException if history data is read, but contains XML
     * parsing errors.
     */
    public void parseHistoryXml(String historyXmlText)
        throws IOException, XmlPullParserException
    {
        // The text must be non-null; an empty string, as loadHistory writes for a new file,
        // returns with no entries added.
        final String xmlText = historyXmlText;

        // An empty file holds no entries.
        if (xmlText.length() == 0)
        {
            return;
        }

        StringReader xmlData = new StringReader(xmlText);

        // Closes the StringReader whether parsing finishes or throws.
        try (xmlData)
        {
            int nEventType;

            XmlPullParser parser = Xml.newPullParser();

            parser.setInput(xmlData);
            nEventType = parser.getEventType();
            // Tracks the most recent start tag so each TEXT event is routed by the element it sits
            // in; the four values below collect the current entry until its closing entry tag.
            String tag = "";
            int playlistSection = -1;
            int playlistVerse = -1;
            BiblePosition position = null;
            String playlist = null;

            while (nEventType != XmlPullParser.END_DOCUMENT)
            {
                if (nEventType == XmlPullParser.START_TAG)
                {
                    tag = parser.getName();
                }
                else if (nEventType == XmlPullParser.TEXT)
                {
                    if (tag.compareToIgnoreCase("biblePosition") == 0)
                    {
                        position = parsePosition(parser.getText());
                    }
                    else if (tag.compareToIgnoreCase("playlist") == 0)
                    {
                        playlist = parser.getText();
                    }
                    else if (tag.compareToIgnoreCase("playlistSection") == 0)
                    {
                        // A non-numeric value here throws NumberFormatException out of this
                        // method.
                        playlistSection = Integer.parseInt(parser.getText());
                    }
                    else if (tag.compareToIgnoreCase("playlistVerse") == 0)
                    {
                        playlistVerse = Integer.parseInt(parser.getText());
                    }
                }
                else if (nEventType == XmlPullParser.END_TAG)
                {
                    // If this is the end of an entry, save its data.
                    if (parser.getName().compareToIgnoreCase("entry") == 0
                            && position != null)
                    {
                        // An entry is saved only once a biblePosition text was seen, since
                        // parsePosition never returns null; an entry without one is skipped.
                        // Example: an entry holding only biblePosition 1,2,3 yields playlist null
                        // and section and verse -1.
                        HistoryEntry entry = new HistoryEntry();

                        entry.position = position;
                        entry.playlist = playlist;
                        entry.playlistSection = playlistSection;
                        entry.playlistVerse = playlistVerse;

                        // Add the entry to history.
                        history.add(entry);

                        // Back to defaults so the next entry does not inherit this entry's
                        // playlist or indexes.
                        tag = "";
                        playlistSection = -1;
                        playlistVerse = -1;
                        position = null;
                        playlist = null;
                    }
                }
                nEventType = parser.next();
            }
        }
    }

    /**
     * Turns text like "43,3,16" into book 43, chapter 3, verse 16. Any other shape is logged or
     * ignored and returns a BiblePosition whose fields stay as its constructor set them, never
     * null.
     */
    public BiblePosition parsePosition(String position)
    {
        BiblePosition biblePosition = new BiblePosition();

        // Parse the history position.
        if (position != null)
        {
            // split drops trailing empty strings, so "1,2," gives two parts and is ignored, as is
            // "1,2,3,4" with four.
            String[] positionParts = position.split(",");

            // A position is represented as three numbers: book,
            // chapter, and verse.
            if (positionParts.length == 3)
            {
                try
                {
                    // Example: "1, 2, 3" fails here because parseInt rejects the leading space in
                    // " 2", and the error is logged below.
                    int book = Integer.parseInt(positionParts[0]);
                    int chapter = Integer.parseInt(positionParts[1]);
                    int verse = Integer.parseInt(positionParts[2]);

                    // All three numbers are parsed before any field is set, so a failure on
                    // chapter or verse leaves the book unset too.
                    biblePosition.book = book;
                    biblePosition.chapter = chapter;
                    biblePosition.verse = verse;
                }
                catch (NumberFormatException ex)
                {
                    String errorMessage =
                            "Invalid position for history entry ("
                                    + position + ").";

                    logger.error(errorMessage, ex);
                }
            }
        }

        return biblePosition;
    }

    /**
     * Serializes the whole list as an entries element with one entry element each and writes it to
     * history.txt in historyDir. Any error, including one from writing the file, is logged rather
     * than thrown, so callers cannot tell whether the save succeeded.
     */
    public void saveHistory()
    {
        try
        {
            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();

            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.startTag(null, "entries");

            for (HistoryEntry entry : history)
            {
                serializer.startTag(null, "entry");

                serializer.startTag(null, "biblePosition");
                BiblePosition biblePosition = entry.position;

                // Written as "book,chapter,verse", the format parsePosition reads back; an entry
                // with a null position throws here, and the catch below then skips the whole save.
                serializer.text(biblePosition.book + ","
                        + biblePosition.chapter + ","
                        + biblePosition.verse);
                serializer.endTag(null, "biblePosition");

                boolean hasPlaylist = (entry.playlist != null);

                // Section and verse are written only together with a playlist, so an entry with a
                // null playlist reloads with -1 for both, whatever it held.
                if (hasPlaylist)
                {
                    serializer.startTag(null, "playlist");
                    serializer.text(entry.playlist);
                    serializer.endTag(null, "playlist");

                    serializer.startTag(null, "playlistSection");
                    serializer.text(Integer.toString(entry.playlistSection));
                    serializer.endTag(null, "playlistSection");

                    serializer.startTag(null, "playlistVerse");
                    serializer.text(Integer.toString(entry.playlistVerse));
                    serializer.endTag(null, "playlistVerse");
                }

                serializer.endTag(null, "entry");
            }

            serializer.endDocument();
            // Pushes buffered output into the StringWriter before its text is taken.
            serializer.flush();

            String path = FileUtils.combinePath(historyDir, "history.txt");
            FileUtils.writeTextFile(writer.toString(), path);
        }
        catch (Exception ex)
        {
            logger.error("Failed to save history.", ex);
        }
    }

    /**
     * Runs its work once: after the first call history is non-null, so later calls return at once
     * and never reload the file.
     */
    public void loadHistory()
    {
        // Only initialize if this hasn't been done yet.
        if (!isInitialized())
        {
            logger.info("Initializing History Manager.");
            logger.info("History path set to '" + historyDir + "'.");

            // Allocate history collection.
            history = new ArrayList<>();
            // Stays true unless a legacy import succeeds, and decides whether an empty history.txt
            // is created below.
            boolean useDefaultHistory = true;

            history.clear();

            // Load the history file from the history directory.
            String historyFilePath =
                    FileUtils.combinePath(historyDir, "history.txt");

            // The file in historyDir takes priority; when it exists, no legacy import is tried,
            // even if that file fails to parse.
            if (FileUtils.fileExists(historyFilePath))
            {
                logger.info("Loading history file: 'history.txt'.");

                try
                {
                    String historyFileText =
                            FileUtils.readTextFile(historyFilePath);

                    parseHistoryXml(historyFileText);
                }
                catch (IOException | XmlPullParserException ex)
                {
                    logger.error("Failed to read history file.", ex);
                }
            }
            // Otherwise import the legacy history file, if there is one.
            else
            {
                // Get the path of the legacy history file.
                StorageManager storageManager =
                        Managers.get(StorageManager.class);
                // A null path skips the import, and an empty history file is created instead.
                String historyPath =
                        storageManager.resolveSelectedMountPath("history.txt");

                if (historyPath != null)
                {
                    if (FileUtils.fileExists(historyPath))
                    {
                        try
                        {
                            InputStream input =
                                    FileUtils.openInputStream(historyPath);
                            String historyXml =
                                    FileUtils.readText(input);

                            parseHistoryXml(historyXml);

                            // Reverse the legacy order before saving it to
                            // the new file.
                            Collections.reverse(history);
                            saveHistory();

                            logger.info("Imported legacy history file: '" + historyPath + "'.");
                            useDefaultHistory = false;
                        }
                        catch (IOException | XmlPullParserException ex)
                        {
                            // Entries parsed before the error stay in memory, and
                            // useDefaultHistory stays true, so an empty history.txt is written
                            // afterwards.
                            logger.error("Failed to import legacy history file.", ex);

                            // Delete the new history file after a failed import.
                            FileUtils.deleteFile(historyFilePath);
                        }
                    }
                }

                if (useDefaultHistory)
                {
                    try
                    {
                        // Empty text is what parseHistoryXml treats as no entries on the next
                        // load.
                        FileUtils.writeTextFile("", historyFilePath);
                        logger.info("Created new history file: 'history.txt.");
                    }
                    catch (IOException ex)
                    {
                        logger.error("Failed to create history file.", ex);
                    }
                }
            }
        }
    }

    /**
     * Gets a value indicating whether the history manager has been
     * initialized.
     * @return A value indicating whether the history manager has been
     * initialized.
     */
    @Override
    public boolean isInitialized()
    {
        // True after loadHistory has run even if reading the file failed, because the list is
        // allocated before any file access.
        return history != null;
    }

    @Override
    public void postInitialize()
    {
    }

    @Override
    public void doUpdate()
    {
    }

    /**
     * Like the two hooks above it, this does nothing, so shutdown does not save history; the list
     * reaches disk only through saveHistory.
     */
    @Override
    public void shutdown()
    {
    }
}
