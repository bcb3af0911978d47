/*
 * Parses one bible's metadata from a JSON file in the constructor, then loads its testaments,
 * related material, CSS, search and product data from a second JSON file when loadDetails is
 * called. Book, chapter and verse lookups use flat zero-based book indexes across all testaments,
 * rebuilt by getBooks on each call. Until loadDetails fills the testaments, getBooks is empty and
 * every position is invalid. Audio tracks come from the first file's "audio_tracks" array or, in
 * loadDetails, a synthesized legacy track. The selected track is cached in a field, and its id is
 * persisted in user settings under a key built from the translation.
 */
package com.jalrafen.audiobible.data.bible;

import android.graphics.Color;
import android.util.JsonReader;

import com.jalrafen.audiobible.data.MissingPropertyException;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.storage.StorageManager;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.billing.Product;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every field is public and mutable except the three final ones, and is written by the
 * constructor's parser, by loadDetails, or by the audio track selection methods.
 */
public class Bible
{
//---------------------------------------------------------------------------------------------------------------------
//
// f i e l d s
//
//---------------------------------------------------------------------------------------------------------------------

    public final Logger logger = LoggerFactory.getLogger(Bible.class);

    /**
     * Path of the details file, not the bible file; it is stored here and only read later by
     * loadDetails.
     */
    public final String filePath;
    /**
     * Set once, at the end of the constructor: true only when "textDirection" equals "rtl"
     * ignoring case, so an absent key gives false.
     */
    public final boolean rightToLeft;
    /**
     * Resolved against basePath when parsed, so it holds a full path rather than the raw JSON
     * value.
     */
    public String logo;
    public String name;
    public String id;
    public String description;
    public String bibleType;
    public String translation;
    /**
     * Falls back to translation when missing or empty; if translation is also absent, this stays
     * null.
     */
    public String translationDisplayName;
    public String translationDisplayAbbrv;
    public String language;
    public String languageIso6391;
    /**
     * Never null after construction, because a missing value is replaced with an empty string.
     */
    public String verseShareFooter;
    /**
     * Stays null when "audio_formats" is absent; loadDetails turns it into an array when building
     * the legacy audio track.
     */
    public ArrayList<String> audioFormats;
    /**
     * Filled from "free_books" or, only when that key is absent, from AppSettings.getFreeBooks.
     */
    public ArrayList<Integer> freeBooks;
    /**
     * Must be positive, or the constructor throws a MissingPropertyException for "version".
     */
    public int version;
    public boolean study;
    public ArrayList<String> versionInfo;
    public ArrayList<String> copyright;
    public String thumbnail;
    public ArrayList<String> audioQuality;

    /**
     * First the bible file's folder, then reassigned to the details file's folder by loadDetails;
     * logo and thumbnail keep the first resolution.
     */
    public String basePath;
    /**
     * The "text" folder under basePath, used as the base for CSS files, about items and related
     * material.
     */
    public String textPath;

    /**
     * Null until loadDetails runs; loadDetails throws if the details file gives no testaments or
     * an empty array.
     */
    public ArrayList<Testament> testaments;
    public ArrayList<RelatedMaterial> relatedMaterials;
    public ArrayList<AboutItem> aboutItems;

    /**
     * Resolved against basePath, so it depends on the details file's folder.
     */
    public String searchIndexPath;
    public String searchHint;
    public ArrayList<String> searchSuggestions;
    public boolean hasAdvancedSearchIndex;

    public ArrayList<String> cssFiles;
    // The cssFiles resolved against the text path, for the web views that show the bible's HTML.
    public ArrayList<String> cssPaths;
    /**
     * Defaults to TRUE and changes only if the bible file sets "force_single_column_display".
     */
    public Boolean forceSingleColumnDisplay = Boolean.TRUE;
    public Boolean preventPlaybackSpeedChange = Boolean.TRUE;
    public Boolean preferCssColors = Boolean.FALSE;
    /**
     * Parsed by putting "#" in front of the JSON string, so "1E1E1E" becomes
     * Color.parseColor("#1E1E1E").
     */
    public int cssLightModeBackgroundColor = Color.WHITE;
    public int cssDarkModeBackgroundColor = Color.BLACK;
    public boolean canHideLinks = false;

    /**
     * SKU resolved by BillingManager from the details file's "text_id"; an absent key resolves the
     * empty string.
     */
    public String productSku;
    /**
     * SKU resolved from "related_material_id"; when non-empty, loadDetails registers a product
     * under it.
     */
    public String productId;
    /**
     * Filled by readAudioTracks during construction, or by loadDetails with a single legacy track
     * when none were declared and some testament has audio.
     */
    public final ArrayList<BibleAudioTrack> audioTracks = new ArrayList<>();
    /**
     * Cache for getSelectedAudioTrack; null until a track is selected, and reset to null by
     * selectAudioTrack for an out-of-range index.
     */
    public BibleAudioTrack selectedAudioTrack = null;

//---------------------------------------------------------------------------------------------------------------------
//
// c o n s t r u c t o r s
//
//---------------------------------------------------------------------------------------------------------------------

    public Bible(String bibleFilePath, String detailsFilePath) throws IOException, MissingPropertyException
    {
        // Only the path is kept here; the details file is parsed later by loadDetails.
        filePath = detailsFilePath;

        // Try-with-resources closes the file even when validation below throws
        // MissingPropertyException.
        try (var reader = new JsonReader(new FileReader(bibleFilePath)))
        {
            // Lenient mode lets JsonReader accept non-strict JSON such as comments or unquoted
            // names.
            reader.setLenient(true);

            // Relative paths in this file, such as thumbnail and logo, are resolved against the
            // bible file's own folder.
            basePath = FileUtils.parentPath(bibleFilePath);
            textPath = FileUtils.resolvePath(basePath, "text");
            // Kept in a local because rightToLeft is final and can be assigned only once, after
            // the loop.
            String textDirection = null;

            reader.beginObject();
            while (reader.hasNext())
            {
                String property = reader.nextName();
                switch (property)
                {
                    case "id":
                        id = reader.nextString();
                        break;
                    case "name":
                        name = reader.nextString();
                        break;
                    case "version":
                        version = reader.nextInt();
                        break;
                    case "description":
                        description = reader.nextString();
                        break;
                    case "bible_type":
                        bibleType = reader.nextString();
                        break;
                    case "translation":
                        translation = reader.nextString();
                        break;
                    case "translation_display_name":
                        translationDisplayName = reader.nextString();
                        break;
                    case "translation_display_abbrv":
                        translationDisplayAbbrv = reader.nextString();
                        break;
                    case "copyright":
                        copyright = readStringArray(reader);
                        break;
                    case "versionInfo":
                        versionInfo = readStringArray(reader);
                        break;
                    case "verseShareFooter":
                        verseShareFooter = reader.nextString();
                        break;
                    case "free_books":
                    {
                        // Each entry is read with nextString and parsed with Integer.parseInt, so
                        // an entry "40" becomes 40.
                        var bookIds = new ArrayList<Integer>();

                        // An IOException inside the array is printed and the entries read so far
                        // are still stored as freeBooks.
                        try
                        {
                            reader.beginArray();
                            while (reader.hasNext())
                                bookIds.add(Integer.parseInt(reader.nextString()));
                            reader.endArray();
                        }
                        catch (java.io.IOException e)
                        {
                            e.printStackTrace();
                        }
                        freeBooks = bookIds;
                        break;
                    }
                    case "study":
                        study = reader.nextBoolean();
                        break;
                    case "audio_formats":
                        audioFormats = readStringArray(reader);
                        break;
                    case "thumbnail":
                        // Stored as a full path resolved against the bible file's folder.
                        thumbnail = FileUtils.resolvePath(basePath, reader.nextString());
                        break;
                    case "language":
                        language = reader.nextString();
                        break;
                    case "language-iso-639-1":
                        languageIso6391 = reader.nextString();
                        break;
                    case "audio_quality":
                        audioQuality = readStringArray(reader);
                        break;
                    case "audio_translation":
                        // These values are read and discarded, only so the reader moves past them.
                        reader.nextString();
                        break;
                    case "requires_license":
                        reader.nextBoolean();
                        break;

                    case "logo":
                        logo = FileUtils.resolvePath(basePath, reader.nextString());
                        break;

                    case "force_single_column_display":
                        forceSingleColumnDisplay = reader.nextBoolean();
                        break;

                    case "prevent_playback_speed_change":
                        preventPlaybackSpeedChange = reader.nextBoolean();
                        break;

                    case "prefer_css_colors":
                        preferCssColors = reader.nextBoolean();
                        break;

                    case "css_light_mode_background_color":
                        // The JSON holds hex digits without "#", so the prefix is added before
                        // parsing.
                        cssLightModeBackgroundColor = Color.parseColor("#" + reader.nextString());
                        break;
                    case "css_dark_mode_background_color":
                        cssDarkModeBackgroundColor = Color.parseColor("#" + reader.nextString());
                        break;
                    case "can_hide_links":
                        canHideLinks = reader.nextBoolean();
                        break;

                    case "textDirection":
                        textDirection = reader.nextString();
                        break;

                    case "audio_tracks":
                        // Appends to the final audioTracks list; a malformed array is logged
                        // there, not thrown.
                        readAudioTracks(reader);
                        break;

                    default:
                        // Unknown keys are skipped whole, so extra properties, including nested
                        // objects, do not break parsing.
                        reader.skipValue();
                        break;
                }
            }

            // Validation...

            if (version <= 0)
                throwMissingProperty("version");

            // Both a missing and an empty id fail, as do name checks below.
            if (id == null || id.isEmpty())
                throwMissingProperty("id");

            if (name == null || name.isEmpty())
                throwMissingProperty("name");

            // Display name and abbreviation default to the raw translation, not to each other.
            if (translationDisplayName == null || translationDisplayName.isEmpty())
                translationDisplayName = translation;

            if (translationDisplayAbbrv == null || translationDisplayAbbrv.isEmpty())
                translationDisplayAbbrv = translation;

            if (verseShareFooter == null)
                verseShareFooter = "";

            // Null only when "free_books" was absent; an empty array in the file keeps an empty
            // list instead of the app defaults.
            if (freeBooks == null)
            {
                int[] freeBookIds = AppSettings.getFreeBooks();
                ArrayList<Integer> freeBooksList = new ArrayList<>();
                for (int id : freeBookIds)
                    freeBooksList.add(id);
                freeBooks = freeBooksList;
            }

            // Evaluated only after the loop, so the key may appear anywhere in the object.
            rightToLeft = "rtl".equalsIgnoreCase(textDirection);
        }
    }

    /**
     * Reads a JSON array of strings and returns the entries read so far. It returns an empty list
     * for "[]", and prints rather than throws an IOException. Both parsers and readAudioTracks use
     * it.
     */
    public static ArrayList<String> readStringArray(JsonReader reader)
    {
        var array = new ArrayList<String>();

        try
        {
            reader.beginArray();

            while (reader.hasNext())
                array.add(reader.nextString());
            reader.endArray();
        }
        catch (java.io.IOException e)
        {
            e.printStackTrace();
        }

        return array;
    }

//---------------------------------------------------------------------------------------------------------------------
//
// p u b l i c   s t a t e   m e t h o d s
//
//---------------------------------------------------------------------------------------------------------------------

    public final String getIdentifier() { return id; }
    public final String getName() { return name; }
    public final int getVersion() { return version; }
    public final String getLanguage() { return language; }
    public final String getTranslation() { return translation; }
    public final String getDescription() { return description; }
    public final String getLogo() { return logo; }

    /**
     * Same result as getBook, including null for an invalid position.
     */
    public final Book findBook(BiblePosition position)
    {
        return getBook(position);
    }

    /**
     * position.book is a flat index over all testaments: with testaments of 39 and 27 books, index
     * 39 is the first book of the second testament. Invalid indexes log a warning and return null.
     */
    public final Book getBook(BiblePosition position)
    {
        if (isValidPosition(position, ValidationDepth.BOOK))
            return getBooks().get(position.book);

        return null;
    }

    /**
     * Builds a new list on every call by concatenating each testament's books in order; it is
     * empty when testaments are not loaded. Callers that index it repeatedly rebuild it each time.
     */
    public final ArrayList<Book> getBooks()
    {
        var result = new ArrayList<Book>();

        if (testaments != null)
        {
            for (var testament : testaments)
                result.addAll(testament.getBooks());
        }

        return result;
    }

    /**
     * Returns the flat indexes of books with at least one available chapter, each followed by a
     * comma: if books 0 and 2 have audio, the result is "0,2,". With no audio, the result is "".
     */
    public final String getBooksWithAudio()
    {
        var ids = new StringBuilder();
        // Counts every book, so indexes match getBooks positions even for books without audio.
        int id = 0;

        for (Book book : getBooks())
        {
            for (Chapter chapter : book.chapters)
            {
                if (chapter.isAvailable())
                {
                    ids.append(id);
                    ids.append(',');
                    // Stops at the first available chapter so each book is listed at most once.
                    break;
                }
            }
            id++;
        }

        return ids.toString();
    }

    public final Chapter getChapter(BiblePosition position)
    {
        // CHAPTER validation guarantees getBook below is non-null and the chapter index is in
        // range.
        if (isValidPosition(position, ValidationDepth.CHAPTER))
            return getBook(position).getChapters().get(position.chapter);

        return null;
    }

    /**
     * Finds the chapter's book in the flat book list and its chapter index within that book, with
     * verse 0. If the book is not found, the position is a default BiblePosition. If the chapter
     * is not in its book's list, chapter is -1.
     */
    public final BiblePosition getPosition(Chapter ch)
    {
        Book book = ch.book;
        BiblePosition position;

        int bookIndex = getBooks().indexOf(book);
        if (bookIndex != -1)
            position = new BiblePosition(bookIndex, 0, 0);
        else
            position = new BiblePosition();
        if (position.book != -1)
            position.chapter = book.getChapters().indexOf(ch);

        return position;
    }

    /**
     * On the first call, resolves the track from the id stored under "cbatkr_id_" plus
     * translation, matching ignoring case. With no stored id or no match, it selects index 0,
     * which yields null when there are no tracks. A null result is not cached, so the lookup
     * repeats on later calls.
     */
    public final BibleAudioTrack getSelectedAudioTrack()
    {
        if (selectedAudioTrack == null)
        {
            String trackName = UserSettings.getString("cbatkr_id_" + translation);

            if (trackName == null || trackName.isEmpty())
                return selectAudioTrack(0);

            BibleAudioTrack selectedTrack = null;

            if (!audioTracks.isEmpty())
            {
                for (var track : audioTracks)
                {
                    if (track.id.equalsIgnoreCase(trackName))
                    {
                        selectedTrack = track;
                        break;
                    }
                }
            }

            if (selectedTrack == null)
                return selectAudioTrack(0);

            // This stores the match through selectAudioTrack, which also rewrites the stored id.
            // The inner getSelectedAudioTrack call then sees a non-null field and returns at once.
            setSelectedAudioTrack(selectedTrack);
        }

        return selectedAudioTrack;
    }

    /**
     * Moves to the following chapter, crossing into the first chapter of the next book, including
     * across testaments. It returns null after the last chapter of the last book, or when the
     * chapter is not in its own book's list.
     */
    public final Chapter getNextChapter(Chapter chapter)
    {
        var book = chapter.book;
        var chapters = book.getChapters();
        int i = chapters.indexOf(chapter);
        if (i != -1)
        {
            if (i < chapters.size() - 1)
                return chapters.get(i + 1);

            var books = getBooks();

            i = books.indexOf(book);
            var next = (i == -1 || i >= books.size() - 1) ? null : books.get(i + 1);

            if (next != null)
                return next.getChapters().get(0);
        }
        return null;
    }

    /**
     * Matches standardName ignoring case and returns chapter 0, verse 0 of the first matching
     * book; with no match it returns a default BiblePosition.
     */
    public final BiblePosition getPositionForBook(String standardName)
    {
        var books = getBooks();
        for (int i = 0; i < books.size(); i++)
        {
            if (books.get(i).standardName.equalsIgnoreCase(standardName))
                return new BiblePosition(i, 0, 0);
        }
        return new BiblePosition();
    }

    /**
     * FULL uses the book's name, FULL_STANDARD its standardName, and SHORT its shortName.
     */
    public enum PositionTitleFormat
    {
        FULL,
        FULL_STANDARD,
        SHORT
    }

    /**
     * Builds "book chapter:verse" with chapter and verse shown one-based: chapter 2, verse 15 and
     * shortName "Jn" give "Jn 3:16". Only the book index is validated, so chapter and verse are
     * printed unchecked.
     */
    public final String getPositionTitle(BiblePosition position, PositionTitleFormat format)
    {
        String title;
        var book = getBook(position);

        if (book != null)
        {
            String bookName = book.shortName;
            if (format == PositionTitleFormat.FULL)
                bookName = book.name;
            else if (format == PositionTitleFormat.FULL_STANDARD)
                bookName = book.standardName;

            title = bookName + " " + (position.chapter + 1) + ":" + (position.verse + 1);
        }
        else
        {
            title = "Unknown bible position";
        }

        return title;
    }

    /**
     * Drops everything from the last colon: "Jn 3:1" becomes "Jn 3". The fallback "Unknown bible
     * position" has no colon and is returned unchanged.
     */
    public final String getChapterTitle(Chapter chapter, PositionTitleFormat format)
    {
        String title = getPositionTitle(getPosition(chapter), format);

        int index = title.lastIndexOf(":");
        if (index != -1)
            title = title.substring(0, index);

        return title;
    }

    /**
     * Mirrors getNextChapter: before chapter 0 it returns the last chapter of the previous book,
     * and null before the first chapter of the first book.
     */
    public final Chapter getPreviousChapter(Chapter chapter)
    {
        var book = chapter.book;
        var chapters = book.getChapters();
        int i = chapters.indexOf(chapter);
        if (i != -1)
        {
            if (i > 0)
                return chapters.get(i - 1);

            var books = getBooks();

            i = books.indexOf(book);
            var previous = i > 0 ? books.get(i - 1) : null;

            if (previous != null)
                return previous.getChapters().get(previous.getChapters().size() - 1);
        }

        return null;
    }

    public final Testament getTestament(int i)
    {
        // Returns null when testaments are not loaded or when i is at or past the end of the list.
        return testaments != null && i < testaments.size() ? testaments.get(i) : null;
    }

    public final List<Testament> getTestaments()
    {
        // Returns a read-only view of the live list, so it reflects a later loadDetails only if
        // the same list is kept; it is null before loading.
        return testaments != null ? Collections.unmodifiableList(testaments) : null;
    }

    /**
     * A license is needed when the app's "bibleType" setting contains "tl" and the selected
     * track's type is not "proclaim", or there is no track. In that case access requires owning
     * the resolved SKU of the track's audioId, or of "tl.nt.audio" when there is no track, or the
     * track's own sku. Otherwise it returns true.
     */
    public final boolean isAccessible()
    {
        BibleAudioTrack selectedTrack = getSelectedAudioTrack();
        boolean needsLicense = selectedTrack == null
            ? AppSettings.Companion.getString("bibleType").contains("tl")
            : !selectedTrack.type.equals("proclaim") && AppSettings.Companion.getString("bibleType").contains("tl");

        if (needsLicense)
        {
            String productSky = BillingManager.getInstance()
                .resolveSku(selectedTrack != null ? selectedTrack.audioId : "tl.nt.audio");

            return BillingManager.getInstance().isOwned(productSky) || selectedTrack != null &&
                BillingManager.getInstance().isOwned(selectedTrack.sku);
        }

        return true;
    }

    /**
     * Returns a copy of the position, remapped by the first book mapping whose source chapter
     * matches and whose verse range contains the verse. Source chapter 2, verses 5 to 10, with
     * destination chapter 3 starting at verse 0, maps verse 7 to chapter 3, verse 7 - (5 - 0) = 2.
     * The book index never changes, and with no match the copy is unchanged.
     */
    public final BiblePosition mapPosition(BiblePosition position, MapDirection direction)
    {
        var destination = position.copy();
        var book = getBook(position);

        if (book != null)
        {
            var transforms = book.mappings != null ? Collections.unmodifiableList(book.mappings) : null;
            if (transforms != null)
            {
                for (var transform : transforms)
                {
                    // DISPLAY_TO_FILE reads each mapping from "from" to "to"; FILE_TO_DISPLAY
                    // swaps the two sides.
                    Mapping.MappingData source = direction == MapDirection.DISPLAY_TO_FILE
                        ? transform.from
                        : transform.to;
                    Mapping.MappingData dest = direction == MapDirection.DISPLAY_TO_FILE
                        ? transform.to
                        : transform.from;

                    if (position.chapter == source.chapter &&
                        (position.verse >= source.startVerse && position.verse <= source.endVerse))
                    {
                        destination.chapter = dest.chapter;
                        destination.verse = position.verse - (source.startVerse - dest.startVerse);
                        // The first matching mapping wins, and later overlapping mappings are
                        // ignored.
                        break;
                    }
                }
            }
        }

        return destination;
    }

    public final Verse getVerse(BiblePosition position)
    {
        // VERSE validation checks against the chapter's verseCount; the verse list size is checked
        // separately below before indexing.
        if (isValidPosition(position, ValidationDepth.VERSE))
        {
            List<Verse> verses = getChapter(position).getVerses();
            if (position.verse < verses.size())
                return verses.get(position.verse);
        }

        return null;
    }

    @Override
    public final String toString()
    {
        return "Name: " + name  +
               "\n" + "ID: "    + id    +
               "\n" + "Version: " + version;
    }

    /**
     * Parses the details file into testaments, related material, CSS, about items, search data and
     * product SKUs. It then registers the related-material product and builds a legacy audio track
     * when needed, and runs a one-time audio cleanup. On a repeated call audioTracks is already
     * filled, so no second legacy track is added.
     */
    public final void loadDetails() throws IOException, MissingPropertyException
    {
        // Empty defaults are what reach resolveSku when the details file lacks "text_id" or
        // "related_material_id".
        String librarySku = "";
        String relatedMaterialSku = "";

        try (var reader = new JsonReader(new FileReader(filePath)))
        {
            // From here on, paths resolve against the details file's folder, not the bible file's.
            basePath = FileUtils.parentPath(filePath);
            textPath = FileUtils.resolvePath(basePath, "text");

            reader.beginObject();
            while (reader.hasNext())
            {
                String property = reader.nextName();
                switch (property)
                {
                    case "testaments":
                    {
                        var testamentList = new ArrayList<Testament>();

                        reader.beginArray();
                        // Each testament receives the running number of its first book: 1 for the
                        // first, then 40 for the second after 39 books. Only the first gets true
                        // for its flag.
                        int id = 1;
                        boolean first = true;
                        while (reader.hasNext())
                        {
                            // Testament consumes its own object from the shared reader, so the
                            // loop continues at the next array element.
                            Testament testament = new Testament(reader, this, first ? true : false, id);
                            testamentList.add(testament);
                            id += testament.getBooks().size();
                            first = false;
                        }
                        reader.endArray();
                        testaments = testamentList;
                        break;
                    }
                    case "relatedMaterial":
                    {
                        var materials = new ArrayList<RelatedMaterial>();

                        reader.beginArray();
                        // Each related material resolves its paths against textPath.
                        while (reader.hasNext())
                            materials.add(new RelatedMaterial(reader, textPath));
                        reader.endArray();
                        relatedMaterials = materials;
                        break;
                    }
                    case "cssFiles":
                    {
                        var files = new ArrayList<String>();

                        reader.beginArray();
                        while (reader.hasNext())
                            files.add(reader.nextString());
                        reader.endArray();
                        cssFiles = files;
                        // cssPaths is rebuilt alongside cssFiles in the same order, one resolved
                        // path per file name.
                        cssPaths = new ArrayList<>();
                        for (String file : files)
                            cssPaths.add(FileUtils.resolvePath(textPath, file));
                        break;
                    }

                    case "text_id":
                        librarySku = reader.nextString();
                        break;
                    case "related_material_id":
                        relatedMaterialSku = reader.nextString();
                        break;

                    case "aboutItems":
                        aboutItems = readAboutItems(reader);
                        break;

                    case "searchIndex":
                        searchIndexPath = FileUtils.resolvePath(basePath, reader.nextString());
                        break;

                    case "hasAdvancedSearchIndex":
                        hasAdvancedSearchIndex = reader.nextBoolean();
                        break;

                    case "searchHint":
                        searchHint = reader.nextString();
                        break;

                    case "searchSuggestions":
                        searchSuggestions = readStringArray(reader);
                        break;

                    default:
                        reader.skipValue();
                        break;
                }
            }

            // Checked after the whole object is read, so "testaments" may appear anywhere in the
            // file.
            if (testaments == null || testaments.isEmpty())
                throwMissingProperty("testaments");

            // hasAudio is true if any testament flags audio; chapterAudioId ends up as the last
            // non-null testament audio id.
            boolean hasAudio = false;
            String chapterAudioId = null;

            for (var testament : testaments)
            {
                hasAudio |= testament.hasAudioFlag;

                if (testament.getAudioId() != null)
                    chapterAudioId = testament.getAudioId();
            }

            var provider = BillingManager.getInstance();
            productSku = provider.resolveSku(librarySku);
            productId = provider.resolveSku(relatedMaterialSku);

            // Reuses an indexed product or creates one, overwrites its fields with this bible's
            // values, re-indexes it and refreshes prices. freeTrial is false only for one fixed
            // bible id.
            if (productId != null && !productId.isEmpty())
            {
                var product = BillingManager.getInstance().getProduct(productId);
                if (product == null)
                    product = new Product();

                product.title = name;
                product.sku = productId;
                product.description = productId; // BillingManager indexes and finds products by this field
                product.purchased = false;
                product.productId = productId;
                product.freeTrial = !this.id.equalsIgnoreCase("1e739f19a1c94e5ea7bc444ec9ab010a");
                BillingManager.getInstance().indexProduct(product);
                BillingManager.getInstance().refreshPrices(false);
            }

            if (hasAudio)
            {
                // No audio tracks were declared, so a legacy track is built from the testaments.
                if (audioTracks.isEmpty())
                {
                    var bibleName = translationDisplayName;
                    // A fixed id per translation, so a stored selection of the legacy track keeps
                    // matching across launches.
                    var audioId = translation + "_legacy_1";
                    var narratorId = BillingManager.getInstance().resolveSku(chapterAudioId);
                    var translationName = translation;
                    var booksWithAudio = getBooksWithAudio();

                    var formats = audioFormats.toArray(new String[0]);
                    var qualities = audioQuality.toArray(new String[0]);
                    // With exactly two testaments, New Testament audio comes from the second one;
                    // with any other count, it comes from the first.
                    var hasNewTestamentAudio = testaments.size() == 2 ? testaments.get(1).hasAudioFlag : testaments.get(0).hasAudioFlag;
                    var hasOldTestamentAudio = testaments.get(0).hasAudioFlag;

                    var usePadding = false;
                    for (var book : getBooks())
                    {
                        for (var chapter : book.getChapters())
                        {
                            if (chapter.padTimingMarks)
                            {
                                usePadding = true;
                                break;
                            }
                        }
                    }
                    // Uses the same two-testament rule as the New Testament audio flag above.
                    boolean isExclusive = testaments.size() == 2
                        ? testaments.get(1).isExclusiveAudio(true)
                        : testaments.get(0).isExclusiveAudio(true);

                    // The arguments follow the order readAudioTracks uses: name, description, id,
                    // sku, type, path, audioId and books. So narratorId is the sku, "legacy" the
                    // type, and the translation the path. The donation values are null and
                    // useAudioNamesFromDefinition is true.
                    audioTracks.add(
                        new BibleAudioTrack(
                            bibleName,
                            "audio",
                            audioId,
                            narratorId,
                            "legacy",
                            translationName,
                            chapterAudioId,
                            booksWithAudio,
                            formats,
                            qualities,
                            hasNewTestamentAudio,
                            hasOldTestamentAudio,
                            null,
                            null,
                            isExclusive,
                            true));
                }
            }

            // Runs at most once per bible id; the flag is set after the attempt whether or not any
            // cleanup happened.
            String settingKey = "sd_audio_cleaned_up_" + this.id;
            if (!UserSettings.getBoolean(settingKey))
            {
                // Cleanup applies only when the bible offers ".ogg" audio and the user has not
                // enabled high-quality audio.
                if (audioFormats != null && audioFormats.contains(".ogg") &&
                    !UserSettings.getBoolean("useHighQualityAudio"))
                {
                    // A local that shadows the field; exclusive audio lives in a subfolder named
                    // after the bible id.
                    String basePath = Managers.get(StorageManager.class).resolvePath("audio");
                    if (getTestament(0).isExclusiveAudio(true))
                        basePath = FileUtils.resolvePath(basePath, this.id);
                    String[] bibleFolders = FileUtils.listNames(basePath);

                    if (bibleFolders != null)
                    {
                        for (String folder : bibleFolders)
                        {
                            // Entries whose names end in "ogg" are kept untouched.
                            if (!folder.endsWith("ogg"))
                            {
                                String audioFolder = FileUtils.resolvePath(basePath, folder);
                                // Asset paths have no File object, so a non-empty listing counts
                                // as a directory; other paths use File.isDirectory, and only
                                // non-directories are deleted.
                                boolean isDirectory = audioFolder.startsWith("/android_asset/")
                                    ? FileUtils.listNames(audioFolder).length != 0
                                    : new File(audioFolder).isDirectory();

                                if (!isDirectory)
                                {
                                    try
                                    {
                                        FileUtils.deletePath(audioFolder);
                                    }
                                    catch (Exception ex)
                                    {
                                        // failures to delete are ignored
                                    }
                                }
                            }
                        }
                    }
                }

                UserSettings.setBoolean(settingKey, true);
            }
        }
    }

    /**
     * Reads an array of objects, taking "name" as the title and "file", resolved against textPath,
     * as the body. Other keys are skipped. Unlike readStringArray, an IOException propagates to
     * loadDetails.
     */
    public final ArrayList<AboutItem> readAboutItems(JsonReader reader) throws IOException
    {
        var items = new ArrayList<AboutItem>();
        String basePath = textPath;

        reader.beginArray();
        while (reader.hasNext())
        {
            var item = new AboutItem();
            reader.beginObject();
            while (reader.hasNext())
            {
                switch (reader.nextName())
                {
                    case "name":
                        item.title = reader.nextString();
                        break;
                    case "file":
                        item.body = FileUtils.resolvePath(basePath, reader.nextString());
                        break;
                    default:
                        reader.skipValue();
                        break;
                }
            }
            reader.endObject();

            items.add(item);
        }
        reader.endArray();

        return items;
    }

    /**
     * A null track only ensures some selection exists. A track not in audioTracks is ignored, and
     * the current or stored selection is kept.
     */
    public final void setSelectedAudioTrack(BibleAudioTrack track)
    {
        if (track == null)
        {
            getSelectedAudioTrack();
            return;
        }
        else if (!audioTracks.isEmpty() && audioTracks.contains(track))
            selectAudioTrack(audioTracks.indexOf(track));

        getSelectedAudioTrack();
    }

    /**
     * A valid index caches the track and persists its id under the translation key. An empty list
     * or an out-of-range index clears the cache to null and leaves the stored id as it was.
     */
    public final BibleAudioTrack selectAudioTrack(int index)
    {
        selectedAudioTrack = audioTracks.isEmpty() || index < 0 || index >= audioTracks.size()
            ? null
            : audioTracks.get(index);

        if (selectedAudioTrack != null)
        {
            UserSettings.setString("cbatkr_id_" + translation, selectedAudioTrack.id);

            return selectedAudioTrack;
        }

        return null;
    }

    /**
     * Builds one BibleAudioTrack per object and adds it only when type, id, name, description and
     * "audio_root_path" are all present; incomplete objects are dropped silently. An IOException
     * is logged, and tracks added before it remain.
     */
    public final void readAudioTracks(JsonReader reader)
    {
        try
        {
            reader.beginArray();
            while (reader.hasNext())
            {
                // Declared inside the loop so values from one track object never carry over to the
                // next.
                String type = null,
                    id = null,
                    name = null,
                    description = null,
                    path = null,
                    audioId = null,
                    booksWithAudio = null,
                    donationUrl = null,
                    sku = null,
                    donationRequestFrequency = null;

                boolean hasNewTestamentAudio = false;
                boolean hasOldTestamentAudio = false;
                boolean isAudioExclusiveOfPackage = false;
                boolean useAudioNamesFromDefinition = false;

                // Default to empty lists, so a track without "formats" or "quality" gets empty
                // arrays, not null.
                var supportedFormats = new ArrayList<String>();
                var supportedQualities = new ArrayList<String>();

                reader.beginObject();
                while (reader.hasNext())
                    switch (reader.nextName())
                    {
                        case "type":
                            type = reader.nextString();
                            break;
                        case "id":
                            id = reader.nextString();
                            break;
                        case "sku":
                            sku = reader.nextString();
                            break;
                        case "name":
                            name = reader.nextString();
                            break;
                        case "description":
                            description = reader.nextString();
                            break;
                        case "audio_root_path":
                            path = reader.nextString();
                            break;
                        case "info_url":
                            // These values are read and discarded, only to advance the reader.
                            reader.nextString();
                            break;
                        case "quality":
                            supportedQualities = readStringArray(reader);
                            break;
                        case "formats":
                            supportedFormats = readStringArray(reader);
                            break;
                        case "books_with_audio":
                            booksWithAudio = reader.nextString();
                            break;
                        case "audio_id":
                            audioId = reader.nextString();
                            break;
                        case "donation_request_frequency":
                            donationRequestFrequency = reader.nextString();
                            break;
                        case "donation_url":
                            donationUrl = reader.nextString();
                            break;
                        case "hasOldTestamentAudio":
                            hasOldTestamentAudio = reader.nextBoolean();
                            break;
                        case "hasNewTestamentAudio":
                            hasNewTestamentAudio = reader.nextBoolean();
                            break;
                        case "audio_exclusive_of_package":
                            isAudioExclusiveOfPackage = reader.nextBoolean();
                            break;
                        case "use_audio_names_from_def":
                            useAudioNamesFromDefinition = reader.nextBoolean();
                            break;
                        case "padTimingMarks":
                            reader.nextBoolean();
                            break;
                        default:
                            reader.skipValue();
                            break;
                    }
                reader.endObject();

                if (type != null && id != null && name != null && description != null && path != null)
                {
                    var track = new BibleAudioTrack(name, description, id, sku, type, path, audioId, booksWithAudio,
                        supportedFormats.toArray(new String[0]), supportedQualities.toArray(new String[0]),
                        hasNewTestamentAudio, hasOldTestamentAudio, donationUrl, donationRequestFrequency,
                        isAudioExclusiveOfPackage, useAudioNamesFromDefinition);

                    audioTracks.add(track);
                }
            }
            reader.endArray();
        }
        catch (IOException e)
        {
            logger.error("Error parsing Audio Track", e);
        }
    }

    /**
     * BOOK checks only the book index, CHAPTER also the chapter index, and VERSE also that the
     * verse is below the chapter's verseCount. With verseCount 31, verse 30 is valid and 31 is
     * not. Any failure, including a null position, logs a warning and returns false.
     */
    public final boolean isValidPosition(BiblePosition position, ValidationDepth depth)
    {
        boolean valid = false;

        if (position != null)
        {
            List<Book> books = getBooks();

            if (position.book >= 0 && position.book < books.size())
            {
                if (depth == ValidationDepth.CHAPTER || depth == ValidationDepth.VERSE)
                {
                    List<Chapter> chapters = books.get(position.book).getChapters();

                    if (position.chapter >= 0 && position.chapter < chapters.size() &&
                        (depth != ValidationDepth.VERSE || position.verse >= 0 &&
                                                           position.verse < chapters.get(position.chapter).verseCount))
                        valid = true;
                }
                else
                {
                    valid = true;
                }
            }

            if (!valid)
                logger.warn("Position " + position + " of depth " + depth.name() + " invalid for bible '" + name + "'.");
        }
        else
        {
            logger.warn("NULL position passed to validate().");
        }

        return valid;
    }

    /**
     * Keeps the tracks whose sku BillingManager reports as owned; Stream.toList returns an
     * unmodifiable list.
     */
    public final List<BibleAudioTrack> getOwnedAudioTracks()
    {
        var provider = BillingManager.getInstance();
        var tracks = audioTracks.stream()
            .filter((track) -> provider.isOwned(track.sku))
            .toList();

        return tracks;
    }

    /**
     * Always throws; the message names the bible, or "null" when the name is not yet parsed, and
     * the property is passed separately.
     */
    public final void throwMissingProperty(String printableName) throws MissingPropertyException
    {
        var message = "Failed to create bible '" + (name != null ? name : "null") + "'.";
        throw new MissingPropertyException(printableName, message);
    }

    /**
     * How deep isValidPosition checks: the book only, book and chapter, or all three indexes.
     */
    public enum ValidationDepth
    {
        BOOK,
        CHAPTER,
        VERSE
    }

    /**
     * Chooses which side of each book mapping mapPosition treats as the source.
     */
    public enum MapDirection
    {
        FILE_TO_DISPLAY,
        DISPLAY_TO_FILE
    }
}// end of Bible class
