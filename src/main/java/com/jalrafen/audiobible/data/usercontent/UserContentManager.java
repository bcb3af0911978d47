/*
 * Keeps a user's bookmarks, highlights, notes, tags and tag links in a local SQLite database, and
 * keeps reading playlists as .pl2 files in a folder mirrored by an in-memory list. initialize
 * opens or migrates the database, imports a legacy XML bookmark file, loads playlists and
 * subscribes to sync events; doUpdate later installs bundled asset playlists and reloads the list.
 * Save and remove methods key each row by the verse's full position title, then raise notifier
 * events and push the record to SyncManager unless the caller's skip flag is set. Database calls
 * are serialized on the manager's own monitor, and tag links live in tag_map rows whose
 * content_type comes from contentTypeIds. The last region only forwards alternative method names
 * to the main ones.
 */
package com.jalrafen.audiobible.data.usercontent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Xml;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.data.sync.SyncManager;
import com.jalrafen.audiobible.manager.IManager;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.storage.StorageManager;
import com.jalrafen.audiobible.util.AnalyticsTracker;
import com.jalrafen.audiobible.util.DeviceUtils;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.audiobible.util.ThreadUtils;
import com.jalrafen.audiobible.util.VerseUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.dortefen.lcmbible.R;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.google.gson.reflect.TypeToken;

import unnamed.CancelClickListener;
import unnamed.ComposeScopes;
import unnamed.DialogClickListener;
import unnamed.FragmentRunnable;
import unnamed.HashCombiner;
import unnamed.PlaylistImportClickListener;
import unnamed.ProviderErrorEvent;
import unnamed.TokenRefreshEvent;
import unnamed.AppLanguageChangedEvent;

/**
 * Adds database, playlist-file, sync and notifier plumbing on top of UserContentHelper and takes
 * part in the IManager lifecycle of initialize, doUpdate and shutdown.
 */
public class UserContentManager extends UserContentHelper implements IManager
{
    public final Logger logger = LoggerFactory.getLogger(UserContentManager.class);
    /**
     * Maps each content class to the integer written to tag_map.content_type; it is static, so
     * every instance shares it and each constructor call refills the same four entries. The
     * numbers must stay in step with the literal 0 to 3 used in the tag join queries and the
     * version 4 orphan cleanup.
     */
    public static final HashMap<Class<?>, Integer> contentTypeIds = new HashMap<>();
    /**
     * Directory that holds usercontent.db; initialize resolves the database file inside it.
     */
    public final String userContentPath;
    /**
     * Folder that holds every installed .pl2 file; relative playlist file names are resolved
     * against it before reading, writing or deleting.
     */
    public final String playlistFolderPath;
    /**
     * Set only at the end of a successful initialize and cleared by shutdown; the sync listener
     * ignores events while it is false.
     */
    public boolean initialized;
    /**
     * Null whenever the database is closed or failed to open; every data method checks
     * isDatabaseOpen and returns null, -1 or false instead of touching it.
     */
    public SQLiteDatabase database;
    /**
     * In-memory playlists, null until loadPlaylists runs; uuid lookups, savePlaylist and
     * createFromValues for Playlist read only this list, not the files.
     */
    public ArrayList<Playlist> playlists;
    /**
     * Playlist uuids in the user's chosen display order, persisted under the "playlistsOrder"
     * setting; it may hold uuids whose playlist is no longer loaded.
     */
    public ArrayList<String> playlistOrder;
    /**
     * Keyed by playlist uuid; isPlaylistActive reports any key here as inactive, so such playlists
     * are skipped by doUpdate and deleted by loadPlaylists.
     */
    public final HashMap<String, String> assetPlaylistFiles = new HashMap<>();

    /**
     * Only records paths, seeds the uuid map and creates the playlist folder; no database or file
     * reading happens until initialize.
     */
    public UserContentManager(@NonNull final String userContentPath, @NonNull final String playlistFolderPath)
    {
        this.userContentPath = userContentPath;
        this.playlistFolderPath = playlistFolderPath;

        // Playlists with these ids are never treated as active.
        assetPlaylistFiles.put("A6B91291-9EE0-4307-9511-38A951DDB71A","fast_of_apostles_peter_and_paul.pl2");
        assetPlaylistFiles.put("C9FFA3E4-9898-469C-9E81-B414B18D2904","psalms_fast.pl2");

        assetPlaylistFiles.put("7FB9B9E2-A1A1-470D-81D6-8B059CCD6F96","ru_russian_christmas_fast_2022.pl2");
        assetPlaylistFiles.put("6E772C42-EC47-4757-85F9-71A58615D831","ru_russian_christmas_fast_2022.pl2 (possible early release)");
        assetPlaylistFiles.put("497f4496-1888-4dbc-bc06-fd8963426c73","ru_russian_demo_complete_plan.pl2");
        assetPlaylistFiles.put("ea0252e1-9cfd-49e5-a944-8c52f0782d5d","ru_russian_great_fast_plan.pl2");
        assetPlaylistFiles.put("9B5CC76D-4A98-4727-B467-6373018D301D","ru_russian_hope_plan.pl2");
        assetPlaylistFiles.put("625b4a60-9890-40dc-9137-daae592b4fd3","ru_russian_newtestament_plan.pl2");
        assetPlaylistFiles.put("6A44AFD5-8137-4AFC-9F47-F66FDC0EFB94","ru_russian_newtestament_plan_test.pl2");

        try
        {
            // Ensure playlist folder structure exists.
            final File playlistFolderHandle = new File(playlistFolderPath);
            // mkdirs reports failure by returning false, which is ignored here; only a thrown
            // exception, such as a security refusal, reaches the log below.
            playlistFolderHandle.mkdirs();
        }
        catch (Exception ex)
        {
            logger.error("Error trying to create local playlist folder tree: " + this.playlistFolderPath, ex);
        }

        // These ids are persisted in tag_map rows, so changing one would detach existing tags from
        // their content.
        contentTypeIds.put(Bookmark.class, 0);
        contentTypeIds.put(Highlight.class, 1);
        contentTypeIds.put(UserNote.class, 2);
        contentTypeIds.put(Playlist.class, 3);
    }

    /**
     * Returns true for any Context that is not an Activity, so callers with an application context
     * still get dialogs attempted; only a finishing or destroyed Activity returns false.
     */
    public static boolean canShowDialog(@NonNull final Context context) {
        if (context instanceof Activity) {
            // Only try to show the dialog if we have a valid activity.
            final Activity activity = (Activity) context;
            if (activity.isFinishing() || activity.isDestroyed()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Accepts only ACTION_VIEW intents whose data names a file ending in pl2 or plf, checked
     * case-insensitively; the file name comes from the URI itself or from the content provider.
     */
    public static boolean isPlaylistIntent(@NonNull final Intent intent)
    {
        if (!Intent.ACTION_VIEW.equals(intent.getAction())) {
            return false;
        }

        final Uri playlistUri = intent.getData();
        if (playlistUri != null) {
            String fileName = null;
            final String scheme = playlistUri.getScheme();
            if (scheme != null) {
                if (scheme.equalsIgnoreCase("file")) {
                    final List<String> path = playlistUri.getPathSegments();
                    if (path.size() > 0) {
                        fileName = path.get(path.size() - 1);
                    }
                } else if (scheme.equalsIgnoreCase("content")) {
                    final ContentResolver resolver = BibleApplication.getContext().getContentResolver();
                    final Cursor returnCursor = resolver.query(playlistUri, new String[] { OpenableColumns.DISPLAY_NAME}, null, null, null);
                    if (returnCursor != null){
                        final int index = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        // A provider that lacks the column or returns no rows leaves fileName null
                        // and the intent is rejected.
                        if (index >= 0 && returnCursor.moveToFirst()) {
                            fileName = returnCursor.getString(index);
                        }
                        returnCursor.close();
                    }
                }
            }

            if (fileName != null)
            {
                // The suffix test has no leading dot, so "Plan.PL2" matches after lowercasing; any
                // other extension, or no resolvable name, falls through to false.
                if (fileName.toLowerCase().endsWith("pl2")) {
                    return true;
                } else if (fileName.toLowerCase().endsWith("plf")) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Fetches the registered instance from Managers rather than creating one, so it depends on the
     * manager having been registered there.
     */
    public static UserContentManager getInstance()
    {
        return Managers.get(UserContentManager.class);
    }

    // region data operations

    // region playlists

    @Nullable
    public final Playlist findPlaylistByUuid(@NonNull final String uuid)
    {
        // Linear scan of the in-memory list comparing uuids case-insensitively; returns null when
        // loadPlaylists has not run yet or no uuid matches.
        if (playlists != null)
        {
            for(Playlist p : playlists)
            {
                if (p.uuid.equalsIgnoreCase(uuid))
                    return p;
            }
        }

        return null;
    }

    /**
     * Builds the playlist screen's list: drops hidden, not-yet-visible and other-language
     * playlists, then orders the rest by playlistOrder and appends any the order does not mention.
     * Returns null when playlists are not loaded or no Bible is current.
     */
    public final ArrayList<Playlist> getOrderedPlaylists()
    {
        if (playlists == null)
            return null;

        // The language filter is driven by the current Bible, so switching Bible changes which
        // playlists are listed.
        final Bible currentBible = Library.getInstance().currentBible;
        if (currentBible == null)
            return null;

        String language = currentBible.language;
        String parentLanguage = currentBible.language;
        // A regional code is reduced to its base, so "en-US" accepts playlists tagged "en-US" or
        // "en"; a playlist tagged "en-GB" is still excluded.
        if (language.contains("-"))
        {
            parentLanguage = language.substring(0, language.indexOf("-"));
        }

        // Only visible playlists in the current language (or without a language) are listed.
        final ArrayList<Playlist> unorderedPlaylists = new ArrayList<>();
        for (Playlist p : playlists)
        {
            if (p.hidden)
                continue;

            if (!p.visibleFrom.isVisibleNow())
                continue;

            final String playlistLanguage = p.language;
            if (playlistLanguage == null)
            {
                unorderedPlaylists.add(p);
            }
            else if (playlistLanguage.equalsIgnoreCase(language) ||
                     playlistLanguage.equalsIgnoreCase(parentLanguage))
            {
                unorderedPlaylists.add(p);
            }
        }

        final ArrayList<Playlist> returnList = new ArrayList<>();
        // Each ordered uuid pulls its playlist out of the filtered list, so a duplicate uuid in
        // the order finds nothing the second time. Example: order [B, A] with filtered [A, C, B]
        // yields [B, A] here and [B, A, C] after the leftover step.
        for (String playlistUuid : playlistOrder)
        {
            int unorderedIndex = -1;
            for (Playlist unordered : unorderedPlaylists)
            {
                if (unordered.uuid.equals(playlistUuid))
                {
                    unorderedIndex = unorderedPlaylists.indexOf(unordered);
                    break;
                }
            }

            // Removing the match keeps it from being added again by the leftover step below.
            if (unorderedIndex != -1)
                returnList.add(unorderedPlaylists.remove(unorderedIndex));
        }

        // Add any additional unordered playlists to the end of the
        // returnList and return the returnList.
        if (unorderedPlaylists.size() > 0)
        {
            // Leftovers keep their filtered order, which is the order they appear in the playlists
            // list.
            returnList.addAll(unorderedPlaylists);
        }

        return returnList;
    }

    // endregion playlists


    // region tags

    public final void removeTagMappings(@NonNull final UserContent userContent)
    {
        // Looks up the numeric type from the concrete class, so the content must be one of the
        // four registered classes; mappings are matched on both id and type because ids of
        // different tables overlap.
        final int contentTypeId = contentTypeIds.get(userContent.getClass());
        final String[] whereArgs = { Long.toString(userContent.id), Integer.toString(contentTypeId) };
        deleteRows("tag_map", "content_id = ? AND content_type = ?", whereArgs);
    }

    public final ArrayList<UserNote> getUserNotesForTag(@NonNull final Tag tag)
    {
        // Each column is aliased to its bare name because createFromValues reads unqualified keys
        // such as "id" and "text".
        final String[] columns =
        {
            "user_notes.id AS id",
            "user_notes.text AS text",
            "user_notes.position AS position",
            "user_notes.created AS created",
            "user_notes.modified AS modified"
        };

        final String from = "tag_map INNER JOIN user_notes ON tag_map.content_id = user_notes.id";

        // Type 2 is the UserNote entry in contentTypeIds; the same literal appears in the version
        // 4 cleanup.
        final String selection = "tag_map.tag_id = ? AND tag_map.content_type = 2"; // TODO: -- Hardcoded.
        final String[] selectionArgs = { Long.toString(tag.id) };
        final String orderBy = "created ASC";

        // The double cast turns queryList's untyped rows into notes; it only holds because
        // createFromValues returns UserNote objects for this class.
        return (ArrayList)(ArrayList<?>)queryList(UserNote.class, from, columns, selection, selectionArgs, orderBy);
    }

    // endregion tags

    // endregion data operations


    // region database operations

    @Nullable public final ArrayList<Object> queryWithLock(@NonNull final Class<?> clazz,
                                                           @NonNull final String table,
                                                           final String selection,
                                                           final String[] selectionArgs)
    {
        // Wraps queryList with default columns and no ordering; Java monitors are reentrant, so
        // taking the lock again inside queryList does not block.
        synchronized(this)
        {
            return queryList(clazz, table, null, selection, selectionArgs, null);
        }
    }

    /**
     * Runs a query under the manager lock and turns each row into a model object via
     * createFromValues. Returns null when the database is closed, and otherwise a list that stays
     * empty, or holds the rows read so far, when the query throws.
     */
    @Nullable public final ArrayList<Object> queryList(@NonNull final Class<?> clazz,
                                                       @NonNull final String table,
                                                       @Nullable final String[] columns,
                                                       @Nullable final String selection,
                                                       @Nullable final String[] selectionArgs,
                                                       @Nullable final String orderBy)
    {
        synchronized(this)
        {
            // Null here lets callers tell a closed database apart from a query with no rows, which
            // gives an empty list.
            if (!isDatabaseOpen())
                return null;

            ArrayList<Object> returnList = new ArrayList<>();

            try
            {
                // table may be a whole join expression, since SQLiteDatabase.query places it after
                // FROM; the tag queries rely on that.
                final Cursor c = database.query(table, columns, selection, selectionArgs, null, null, orderBy);
                while(c.moveToNext())
                {
                    final ContentValues values = new ContentValues();
                    // Only TEXT and INTEGER cells are copied; NULL, REAL and BLOB cells are left
                    // out, so createFromValues sees a missing key for a NULL text column.
                    for(int col = 0; col < c.getColumnCount(); col++)
                    {
                        if (c.getType(col) == Cursor.FIELD_TYPE_STRING)
                        {
                            values.put(c.getColumnName(col), c.getString(col));
                        }
                        else if (c.getType(col) == Cursor.FIELD_TYPE_INTEGER)
                        {
                            values.put(c.getColumnName(col), c.getLong(col));
                        }
                    }
                    // Column names here are the aliases from the caller, so "bookmarks.id AS id"
                    // arrives under the key "id".
                    returnList.add(createFromValues(clazz, values));
                }
                c.close();
            }
            catch (Exception ex)
            {
                // Query errors are ignored.
            }

            return returnList;
        }
    }

    /**
     * Returns the new row id, or -1 when the database is closed; CONFLICT_IGNORE makes a row that
     * breaks a UNIQUE constraint be skipped instead of raising.
     */
    public final long insertRow(@NonNull final String table, @NonNull final ContentValues values)
    {
        synchronized(this)
        {
            if (!isDatabaseOpen())
                return -1;

            // Callers treat a result above -1 as success, for example addTagsToContent and
            // saveTag.
            return database.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        }
    }

    /**
     * Keeps one row per verse position: updates the row already holding this position, or inserts
     * a new one, and returns that row's id. Only usable with tables that have a position column.
     */
    public final long upsertRow(@NonNull final String table, @NonNull final ContentValues values)
    {
        synchronized(this)
        {
            if (!isDatabaseOpen())
                return -1;

            // Update the existing row for this position (keeping its rowid), or insert a new one.
            long id = -1;
            try
            {
                // The existing rowid is found by the position text, which callers always build
                // with the full standard title so the same verse gives the same key.
                Cursor c = database.query(table, new String[] { "rowid" }, "position=?", new String[] {values.getAsString("position")}, null, null, null);
                if (c.moveToFirst())
                    id = c.getLong(0);

                c.close();
            }
            catch(Exception ex) {}

            // Updating in place keeps the rowid, and these tables' id column is the rowid, so
            // tag_map rows that point at the content stay attached.
            if (id != -1)
                database.updateWithOnConflict(table, values, "rowid=?", new String[]{Long.toString(id)}, SQLiteDatabase.CONFLICT_IGNORE);
            else
                id = database.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);

            // For an update this is the existing id, not the updated row count, so callers can
            // store it as the content's id.
            return id;
        }
    }

    /**
     * Returns the number of rows removed, 0 when nothing matched, and -1 when the database is
     * closed or SQLite raises; callers test for a result above 0.
     */
    public final int deleteRows(@NonNull final String table,
                                @Nullable final String selection,
                                @Nullable final String[] selectionArgs)
    {
        synchronized(this)
        {
            if (!isDatabaseOpen())
                return -1;

            try
            {
                return database.delete(table, selection, selectionArgs);
            }
            catch(SQLiteException ex)
            {
                logger.error("Error removing item from " + table + " where " + selection + " - error " + ex.getMessage(), ex);
                return -1;
            }
        }
    }

    /**
     * Only checks for a held handle; the handle is nulled on close, on shutdown and on a failed
     * open.
     */
    public final boolean isDatabaseOpen()
    {
        return database != null;
    }

    // endregion database operations


    // region sync

    @SuppressWarnings("FieldCanBeLocal")
    public final SyncManager.SyncManagerEventSync syncListener = new SyncManager.SyncManagerEventSync() {
        // Runs after SyncManager finishes a sync; work happens on a background thread so the sync
        // callback returns at once.
        @Override
        public final void onSyncCompleted(boolean success, boolean finished) {
            // Partial sync rounds and syncs arriving before initialize has finished are ignored.
            if (!initialized || !finished)
                return;

            ThreadUtils.executeInBackground(new FragmentRunnable(UserContentManager.this, (byte) 11));
        }
    };

    /**
     * Pushes a removal to SyncManager with an empty tag list and the final flag true; only
     * bookmarks, highlights and notes are handled, and other content types send nothing.
     */
    public static void syncRemovedContent(final UserContent content)
    {
        if (content instanceof Bookmark)
        {
            final Bookmark bookmark = (Bookmark) content;
            // The record is identified by position and kind ("bookmark", "highlight", "note"),
            // matching what syncContent sends for the same item.
            SyncManager.instance.updateContentRecord(bookmark.position, "bookmark", bookmark.text, "", true);
            return;
        }

        if (content instanceof Highlight)
        {
            final Highlight highlight = (Highlight) content;
            SyncManager.instance.updateContentRecord(highlight.position, "highlight", String.valueOf(highlight.color), "", true);
            return;
        }

        if (content instanceof UserNote)
        {
            final UserNote userNote = (UserNote) content;
            SyncManager.instance.updateContentRecord(userNote.position, "note", userNote.text, "", true);
        }
    }

    /**
     * Pushes the current state of one bookmark, highlight or note, including its tag names, to
     * SyncManager; it must run after tag changes are written because the tags are read back from
     * the database.
     */
    public final void syncContent(final UserContent content)
    {
        if (content instanceof Bookmark)
        {
            final Bookmark bookmark = (Bookmark) content;
            // Tags are sent as one string, for example tags "Hope" and "Faith" become "Faith;Hope"
            // because getTagsForContent sorts by lowercase name.
            final String tagNames = joinTagNames(getTagsForContent(content));
            SyncManager.instance.updateContentRecord(bookmark.position, "bookmark", bookmark.text, tagNames, false);
            return;
        }

        if (content instanceof Highlight)
        {
            final Highlight highlight = (Highlight) content;
            final String tagNames = joinTagNames(getTagsForContent(content));
            // Highlights have no text, so their color number is sent in its place.
            SyncManager.instance.updateContentRecord(highlight.position, "highlight", String.valueOf(highlight.color), tagNames, false);
            return;
        }

        if (content instanceof UserNote)
        {
            final UserNote userNote = (UserNote) content;
            final String tagNames = joinTagNames(getTagsForContent(content));
            SyncManager.instance.updateContentRecord(userNote.position, "note", userNote.text, tagNames, false);
        }
    }

    // endregion sync


    // region file operations

    public final void loadPlaylists()
    {
        // Rebuilds the in-memory playlist list from the playlist folder, first copying any legacy
        // playlist folder into it, and restores the saved display order. It replaces the list
        // outright, so playlists saved only in memory are dropped.
        final Logger log = this.logger;

        // initialize playlists
        playlists = new ArrayList<>();

        // On televisions no playlists are loaded, but playlistOrder is still set so
        // getOrderedPlaylists does not iterate a null order.
        if (DeviceUtils.isTelevision())
        {
            playlistOrder = new ArrayList<>();
            return;
        }

        try
        {
            // Try to transfer our legacy playlists into the new playlist folder.
            final StorageManager storageManager = Managers.get(StorageManager.class);
            // The legacy folder sits under the selected storage mount; a null path means no mount
            // is selected and the copy is skipped.
            final String legacyPlaylistFolderPath = storageManager.resolveSelectedMountPath("playlists");
            final String targetPlaylistFolderPath = playlistFolderPath;
            try
            {
                // The copy runs on every load while the legacy folder exists, since the legacy
                // folder is not removed here.
                if (legacyPlaylistFolderPath != null && FileUtils.exists(legacyPlaylistFolderPath))
                {
                    // Transfer the legacy playlist folder.
                    FileUtils.copyPath(legacyPlaylistFolderPath, targetPlaylistFolderPath, true);
                    log.info("Imported legacy playlists.");
                }
            }
            catch (IOException ex)
            {
                log.error("Filed to import legacy playlists.", ex);
            }

            // Load playlists from our new playlist folder path.
            final String[] playlistFileList = FileUtils.listNames(playlistFolderPath);
            if (playlistFileList != null)
            {
                for (final String playlistFileName : playlistFileList)
                {
                    // Only .pl2 files are loaded; .plf files accepted by isPlaylistIntent are not
                    // picked up from the folder.
                    if (!playlistFileName.toLowerCase().endsWith(".pl2"))
                        continue; // Only files with a '.pl2' extension are loaded.

                    final String playlistFilePath = FileUtils.resolvePath(playlistFolderPath, playlistFileName);

                    try
                    {
                        log.info("Loading playlist: '" + playlistFileName + "'.");
                        final String text = FileUtils.readText(FileUtils.openInput(playlistFilePath));
                        // Parsing happens in the Playlist constructor; a parse failure is logged
                        // below and the file is skipped without stopping the loop.
                        final Playlist playlist = new Playlist(text);
                        playlist.fileName = playlistFileName;

                        // A playlist without sections is not listed and gets no database record,
                        // although its file stays in the folder unless it is inactive.
                        if (playlist.sections.size() > 0)
                        {
                            playlists.add(playlist);
                            // Keeps the playlists table in step with the files so tag_map rows of
                            // type 3 can find the playlist's id.
                            savePlaylistRecord(playlist);
                            log.info("Loaded playlist: '" + playlistFileName + "'.\n" + playlist);
                        }

                        // Expired playlists, and those whose uuid is in assetPlaylistFiles, are
                        // deleted from disk, database and list, and a removal is synced because
                        // skipSyncBack is false.
                        if (!isPlaylistActive(playlist))
                        {
                            deletePlaylist(playlist, false);
                        }
                    }
                    catch (IOException ex)
                    {
                        log.error("Failed to read playlist: " + playlistFileName, ex);
                    }
                    catch (Exception ex)
                    {
                        log.error("Failed to parse playlist: " + playlistFileName, ex);
                    }
                }
            }

            // The order is stored through UserSettings as a JSON-style list; the TypeToken gives
            // Gson the element type for reading it back.
            final ArrayList<String> order = (ArrayList<String>)UserSettings.getObject("playlistsOrder",
                new TypeToken<ArrayList<String>>(){}.getType());

            // Without a saved order, the current load order becomes the order and is persisted, so
            // later loads keep it.
            if (order != null)
                playlistOrder = order;
            else
                savePlaylistOrder(playlists);
        }
        catch (Exception ex)
        {
            log.error("Failed to get dir list." + ex.getMessage());
        }
    }


    // endregion file operations


    // region convenience

    public static String joinTagNames(@NonNull final ArrayList<Tag> tags)
    {
        // Joins tag names with ';' for the sync record, turning any ';' inside a name into ':' so
        // the separator stays unambiguous; for example "a;b" and "c" become "a:b;c". An empty list
        // gives "".
        if (tags.size() > 0)
        {
            final StringBuilder returnValue = new StringBuilder();
            for(Tag t : tags)
            {
                if (returnValue.length() > 0)
                    returnValue.append(";");

                returnValue.append(t.name.replace(';', ':'));
            }
            return returnValue.toString();
        }
        else
        {
            return "";
        }
    }

    public final @NonNull String generatePlaylistFileName(@NonNull final String title)
    {
        // Our goal here is to create a filename from the incoming playlist title.
        // 1. Remove (or replace) filesystem sensitive characters.
        // 2. Use the resulting string as the filename.
        // 3. If the playlist already exists, change the name slightly for uniqueness
        //    and try it again.
        // 4. Continue this process until a unique filename is found.
        // 5. Return the final filename.

        int index = 0;
        String baseName = null;

        while(true)
        {
            if (index == 0)
            {
                // first pass
                baseName = title;

                // Removes / ? % * | " < > and : from the title, so "Lent: Week/1" becomes "Lent
                // Week1.pl2" on the first pass.
                baseName = baseName.replaceAll("[/?%*|\"<>:]", "");
                baseName += ".pl2";
            }
            else
            {
                // every pass after the first (just add some numbers)
                baseName = title;

                baseName = baseName.replaceAll("[/?%*|\"<>:]", "");
                // Later passes add "_" and the pass number through ComposeScopes.buildIndexedName,
                // starting from index 1.
                baseName = ComposeScopes.buildIndexedName(new StringBuilder().append(baseName).append("_"), ".pl2", index);
            }

            final String filePath = FileUtils.resolvePath(playlistFolderPath, baseName);

            // Only the file system decides uniqueness; a name taken by a playlist not yet written
            // to disk is not detected.
            if (!FileUtils.exists(filePath))
            {
                // final pass
                return baseName;
            }

            index++;
        }
    }

    // endregion convenience


    // region base methods

    @Override
    public final void postInitialize()
    {
    }

    /**
     * Opens or creates usercontent.db, runs the schema steps for versions below 4, imports the
     * legacy bookmark file, loads playlists and registers the sync listener; initialized becomes
     * true only after all of that. A failed open leaves the manager uninitialized with a null
     * database.
     */
    public final void initialize()
    {
        // A second call does nothing; shutdown must run first to reopen.
        if (initialized)
            return;

        final Logger log = this.logger;
        log.info("Initializing User Content Manager.");

        final String path = this.userContentPath;
        log.info("User Content Manager path set to '" + path + "'.");

        // Any handle left from an earlier open is closed before a new one is made.
        if (isDatabaseOpen())
        {
            database.close();
            database = null;
        }

        final String databaseFileName = FileUtils.resolvePath(path, "usercontent.db");

        // If the database file does not yet exist, ensure the directory exists.
        if (!FileUtils.exists(databaseFileName))
        {
            // mkdir creates only the last directory level, so the parent of userContentPath must
            // already exist.
            final String databaseDirectoryPath = FileUtils.parentPath(databaseFileName);
            final File databaseDirectory = new File(databaseDirectoryPath);

            //noinspection ResultOfMethodCallIgnored
            databaseDirectory.mkdir();
        }

        try
        {
            // Passing a null cursor factory uses SQLite's default cursors.
            database = SQLiteDatabase.openOrCreateDatabase(databaseFileName, null);

            final long version = database.getVersion();

            // A new database reports version 0, so it runs every step below in turn; an existing
            // one runs only the steps above its stored version.
            if (version < 1)
            {
                // Starting database Version tracking with version 1.
                log.info("Created user content database 'usercontent.db'.");

                // Initialize User Content SQL database tables.

                String sql;

                sql = "CREATE TABLE IF NOT EXISTS bookmarks (id INTEGER PRIMARY KEY ASC AUTOINCREMENT, "  +
                        "position TEXT UNIQUE NOT NULL, "  +
                        "text TEXT, " +
                        "created INTEGER NOT NULL, " +
                        "modified INTEGER NOT NULL)";
                database.execSQL(sql);
                log.info("Created bookmarks table.");

                sql = "CREATE TABLE IF NOT EXISTS highlights (id INTEGER PRIMARY KEY ASC AUTOINCREMENT, "  +
                        "position TEXT UNIQUE NOT NULL, "  +
                        "color INTEGER NOT NULL, " +
                        "created INTEGER NOT NULL, " +
                        "modified INTEGER NOT NULL)";
                database.execSQL(sql);
                log.info("Created highlights table.");

                sql = "CREATE TABLE IF NOT EXISTS user_notes (id INTEGER PRIMARY KEY ASC AUTOINCREMENT, "  +
                        "position TEXT UNIQUE NOT NULL, "  +
                        "text TEXT NOT NULL, " +
                        "created INTEGER NOT NULL, " +
                        "modified INTEGER NOT NULL)";
                database.execSQL(sql);
                log.info("Created user_notes table.");

                sql = "CREATE TABLE IF NOT EXISTS tags (id INTEGER PRIMARY KEY ASC AUTOINCREMENT, " +
                        "name TEXT UNIQUE NOT NULL, " +
                        "name_lower TEXT UNIQUE NOT NULL, " +
                        "created INTEGER NOT NULL)";
                database.execSQL(sql);
                log.info("Created tags table.");

                sql = "CREATE TABLE IF NOT EXISTS tag_map (id INTEGER PRIMARY KEY ASC AUTOINCREMENT, " +
                        "tag_id INTEGER NOT NULL, " +
                        "content_id INTEGER NOT NULL, " +
                        "content_type INTEGER NOT NULL, " +
                        "created INTEGER NOT NULL)";
                database.execSQL(sql);
                log.info("Created tag_map table.");
            }

            // Version 2 adds the playlists table, whose ids are used as tag_map content ids for
            // playlists.
            if (version < 2)
            {
                String sql = "CREATE TABLE IF NOT EXISTS playlists (" +
                    "id INTEGER PRIMARY KEY ASC AUTOINCREMENT, " +
                    "file_id TEXT UNIQUE NOT NULL, " +
                    "file_name TEXT UNIQUE NOT NULL)";
                database.execSQL(sql);

                logger.info("Created playlists table.");
            }

            // There is no separate version 3 step; any database below 4 gets the orphan cleanup
            // once. The literals 0 to 3 must match contentTypeIds.
            if (version < 4) // Clean up orphaned tag mappings.
            {
                logger.info("Removing orphaned tags.");
                deleteRows("tag_map", "content_type = 0 AND content_id NOT IN (SELECT id FROM bookmarks)", null);
                deleteRows("tag_map", "content_type = 1 AND content_id NOT IN (SELECT id FROM highlights)", null);
                deleteRows("tag_map", "content_type = 2 AND content_id NOT IN (SELECT id FROM user_notes)", null);
                deleteRows("tag_map", "content_type = 3 AND content_id NOT IN (SELECT id FROM playlists)", null);
            }

            // Set even when no step ran, recording that the schema now matches version 4.
            database.setVersion(4);
        }
        catch(SQLiteException ex)
        {
            log.error("Failed to open user content database.", ex);
            // Nulling the handle makes every later data call see a closed database instead of a
            // broken one.
            database = null;
            return;
        }

        log.info("Using user content database 'usercontent.db'.");

        // Import the legacy bookmark file if it exists.
        final StorageManager storageManager = Managers.get(StorageManager.class);

        // The legacy file, if any, lives under the selected storage mount; a null path means no
        // mount is selected and the import is skipped.
        final String bookmarkFilename = storageManager.resolveSelectedMountPath("bookmarksv2.abb");
        if (bookmarkFilename != null && FileUtils.exists(bookmarkFilename))
        {
            log.info("Legacy bookmark file found. Converting to current format.");
            final ArrayList<Bookmark> bookmarks = new ArrayList<>();

            try (final BufferedReader reader = new BufferedReader(new FileReader(bookmarkFilename)))
            {

                final XmlPullParser parser = Xml.newPullParser();
                parser.setInput(reader);

                // name holds the most recent start tag, so text events are assigned by whichever
                // element they sit in.
                int eventType = parser.getEventType();
                Bookmark currentBookmark = null;
                String name = "";

                while (eventType != XmlPullParser.END_DOCUMENT)
                {
                    if(eventType == XmlPullParser.START_TAG)
                    {
                        // Each bookmark element starts a fresh object; an unfinished one before it
                        // is discarded.
                        name = parser.getName();
                        if (name.compareToIgnoreCase("bookmark") == 0)
                            currentBookmark = new Bookmark();
                    }
                    else if(eventType == XmlPullParser.END_TAG)
                    {
                        // A bookmark is kept only when its closing tag arrives and a verse was
                        // parsed, so entries without a verse are dropped.
                        if (parser.getName().compareToIgnoreCase("bookmark") == 0 &&
                                currentBookmark != null &&
                                currentBookmark.position != null)
                        {
                            bookmarks.add(currentBookmark);
                            currentBookmark = null;
                            name = "";
                        }
                    }
                    else if(eventType == XmlPullParser.TEXT)
                    {
                        // Title text becomes the bookmark text and verse text is parsed into a
                        // position; text outside a bookmark element is ignored.
                        if (name.compareToIgnoreCase("title") == 0 && currentBookmark != null)
                        {
                            currentBookmark.text = parser.getText();
                        }
                        else if (name.compareToIgnoreCase("verse") == 0 && currentBookmark != null)
                        {
                            currentBookmark.position = VerseUtils.parseReference(parser.getText());
                        }
                    }

                    eventType = parser.next();
                }

                reader.close();
            }
            catch (Exception ex)
            {
                log.error("Error loading legacy bookmarks", ex);
            }

            // Bookmarks parsed before any error are still imported, each saved as a new user
            // bookmark, so analytics is logged and the bookmark is synced.
            for(Bookmark bookmark : bookmarks)
            {
                // Add it to the database.
                addBookmark(bookmark, false);
            }

            // The file is then deleted, so the conversion runs only once.
            log.info("Converted " + bookmarks.size() + " bookmarks.");

            // Remove the old bookmarks file.
            FileUtils.deletePath(bookmarkFilename);
        }

        // Load playlists
        loadPlaylists();

        // Listen for sync events.
        SyncManager.eventNotifier.addSync(syncListener);

        // Set last so the sync listener stays idle until the database and playlists are ready.
        initialized = true;
    }

    /**
     * Reflects the flag set at the end of initialize and cleared by shutdown.
     */
    @Override
    public final boolean isInitialized()
    {
        return initialized;
    }

    @Override
    public final void shutdown()
    {
        // Closes the database and stops sync handling; the in-memory playlist list is kept.
        if (isDatabaseOpen())
        {
            database.close();
            database = null;
        }

        // Removing the listener matches the addSync in initialize, so a later initialize does not
        // register it twice.
        SyncManager.eventNotifier.removeSync(syncListener);

        initialized = false;
    }

    @Override
    public final void doUpdate() {

        // Installs or updates the bundled playlists from the app assets, then reloads everything
        // from disk. On televisions nothing is installed, matching loadPlaylists.
        if (DeviceUtils.isTelevision())
        {
            return;
        }

        final String targetPlaylistFolderPath = playlistFolderPath;

        try {

            if (!DeviceUtils.isTelevision()) {

                logger.info("installing playlists.");

                // FileUtils is given an asset-style path here, so the listing and reads go through
                // its asset handling.
                String assetFolderPath = "/android_asset/playlists";
                String[] assetFileNames = FileUtils.listNames(assetFolderPath);

                for (String fileName : assetFileNames)
                {
                    logger.info("Checking asset playlist: " + fileName);

                    String assetPlaylistPath = FileUtils.resolvePath(assetFolderPath, fileName);
                    String targetPlaylistPath = FileUtils.resolvePath(targetPlaylistFolderPath, fileName);

                    try
                    {
                        String text = FileUtils.readFileText(assetPlaylistPath);
                        final Playlist playlist = new Playlist(text);
                        // Inactive asset playlists, including any whose uuid is in
                        // assetPlaylistFiles, are never installed.
                        final boolean isExpired = !isPlaylistActive(playlist);
                        if (isExpired)
                        {
                            continue;
                        }

                        playlist.fileName = fileName;

                        // The lookup uses the in-memory list, so loadPlaylists must have run
                        // before this to detect installed copies.
                        Playlist existingPlaylist = findPlaylistByUuid(playlist.uuid);
                        if (existingPlaylist != null)
                        {
                            // An installed playlist is only replaced when the asset copy is newer.
                            logger.info("Playlist already on system: " + playlist.name);

                            // Replacement depends only on dateModified; an asset with the same or
                            // an older date leaves the installed copy untouched.
                            boolean requiresUpdate = playlist.dateModified.after(existingPlaylist.dateModified);
                            if (requiresUpdate)
                            {
                                logger.info("Asset playlist is newer: " + playlist.name);

                                // Delete the existing file to prepare for the overwrite from the asset.
                                String existingPlaylistPath = existingPlaylist.fileName;
                                // File names are usually bare names, so they are resolved inside
                                // the playlist folder unless already given as a path under it.
                                if (existingPlaylistPath == null || !existingPlaylistPath.startsWith(targetPlaylistFolderPath))
                                    existingPlaylistPath = FileUtils.resolvePath(targetPlaylistFolderPath, existingPlaylistPath);

                                FileUtils.deletePath(existingPlaylistPath);

                                int existingSectionCount = existingPlaylist.sections.size();
                                int updateSectionCount = playlist.sections.size();
                                // Progress is copied only when both copies have the same section
                                // count, because sections are matched by index.
                                if (updateSectionCount == existingSectionCount)
                                {
                                    // Copy the existing progress into the new playlist
                                    logger.info("Updating playlist progress from existing playlist into new playlist: " + playlist.name);
                                    copyPlaybackProgress(existingPlaylist, playlist);

                                    // Keep the existing file name so the existing playlist is updated
                                    playlist.fileName = existingPlaylist.fileName;

                                    savePlaylist(playlist, true, false, false);
                                }
                                else
                                {
                                    logger.info("Asset playlist section count does not match existing playlist section count, overwriting existing playlist without copying progress: " + playlist.name);

                                    logger.info("Copying asset playlist to system : " + playlist.name);
                                    // savePlaylist with overwrite still takes the file name of the
                                    // in-memory entry, so this branch also writes to the existing
                                    // file name, without carrying progress over.
                                    savePlaylist(playlist, true, false, false);
                                }

                            }
                            else
                            {
                                continue;
                            }
                        }
                        else
                        {
                            logger.info("Copying asset playlist to system : " + playlist.name);
                            // With no matching uuid in memory, savePlaylist appends the playlist
                            // and generates a unique file name.
                            boolean updated = savePlaylist(playlist, true, false, false);
                        }
                    }
                    catch (Exception ex)
                    {
                        logger.error("Error processing playlist: " + assetPlaylistPath, ex);
                    }

                }
            }

            // Reloading rebuilds the list from disk, so files written here also get database
            // records and a fresh order check.
            loadPlaylists();
        }
        catch (Exception ex)
        {
            logger.error("Failed to install playlists.", ex);
        }
    }

    // endregion base methods


    // region QUERIES

    @Nullable
    public final Bookmark findBookmark(@NonNull BiblePosition p)
    {
        // The verse is turned into its full standard title with the current Bible, the same form
        // the save methods store, so lookups match saved rows.
        String ref = Managers.get(Library.class).currentBible.getPositionTitle(p, Bible.PositionTitleFormat.FULL_STANDARD);
        String selection = "position = ?";
        String[] selectionArgs = { ref };
        ArrayList<Object> bookmarks = queryWithLock(Bookmark.class, "bookmarks", selection, selectionArgs);
        if (bookmarks != null && bookmarks.size() > 0)
        {
            return (Bookmark)bookmarks.get(0);
        }
        return null;
    }

    @Nullable
    public final ArrayList<Bookmark> getBookmarks(int sortMode)
    {
        // Sort mode 0 gives oldest first by creation time; any other value gives newest first.
        String orderBy = sortMode == 0 ? "ASC" : "DESC";
        String sort = "created " + orderBy;

        return (ArrayList)(ArrayList<?>)queryList(Bookmark.class, "bookmarks", null, null, null, sort);
    }

    public final ArrayList<Bookmark> getBookmarksForTag(@NonNull final Tag tag)
    {
        final String[] columns =
        {
            "bookmarks.id AS id",
            "bookmarks.text AS text",
            "bookmarks.position AS position",
            "bookmarks.created AS created",
            "bookmarks.modified AS modified"
        };

        final String from = "tag_map INNER JOIN bookmarks ON tag_map.content_id = bookmarks.id";

        // Type 0 is the Bookmark entry in contentTypeIds.
        final String selection = "tag_map.tag_id = ? AND tag_map.content_type = 0"; // TODO: -- Hardcoded.
        final String[] selectionArgs = { Long.toString(tag.id) };
        final String orderBy = "created ASC";

        return (ArrayList)(ArrayList<?>)queryList(Bookmark.class, from, columns, selection, selectionArgs, orderBy);
    }

    @Nullable
    public final Highlight findHighlight(@NonNull BiblePosition p)
    {
        // Relies on a current Bible in the Library, as the other position lookups do.
        final String ref = Managers.get(Library.class).currentBible.getPositionTitle(p, Bible.PositionTitleFormat.FULL_STANDARD);
        final String selection = "position = ?";
        final String[] selectionArgs = { ref };
        final ArrayList<Object> highlights = queryWithLock(Highlight.class, "highlights", selection, selectionArgs);
        if (highlights != null && highlights.size() > 0)
        {
            return (Highlight)highlights.get(0);
        }
        return null;
    }

    @Nullable
    public final ArrayList<Highlight> getHighlights(int sortMode)
    {
        // Same sort rule as getBookmarks: 0 is ascending by created, anything else descending.
        final String orderBy = sortMode == 0 ? "ASC" : "DESC";
        final String sort = "created " + orderBy;

        return (ArrayList)(ArrayList<?>)queryList(Highlight.class, "highlights", null, null, null, sort);
    }

    public final ArrayList<Highlight> getHighlightsForTag(@NonNull final Tag tag)
    {
        final String[] columns =
        {
            "highlights.id AS id",
            "highlights.position AS position",
            "highlights.color AS color",
            "highlights.created AS created",
            "highlights.modified AS modified"
        };

        final String from = "tag_map INNER JOIN highlights ON tag_map.content_id = highlights.id";

        // Type 1 is the Highlight entry in contentTypeIds.
        final String selection = "tag_map.tag_id = ? AND tag_map.content_type = 1"; // TODO: -- Hardcoded.
        final String[] selectionArgs = { Long.toString(tag.id) };
        final String orderBy = "created ASC";

        return (ArrayList)(ArrayList<?>)queryList(Highlight.class, from, columns, selection, selectionArgs, orderBy);
    }

    @Nullable
    public final UserNote findUserNote(@NonNull BiblePosition p)
    {
        // Notes are unique per position, so at most one row can match.
        final String ref = Managers.get(Library.class).currentBible.getPositionTitle(p, Bible.PositionTitleFormat.FULL_STANDARD);
        final String selection = "position = ?";
        final String[] selectionArgs = { ref };
        final ArrayList<Object> userNotes = queryWithLock(UserNote.class, "user_notes", selection, selectionArgs);
        if (userNotes != null && userNotes.size() > 0)
        {
            return (UserNote)userNotes.get(0);
        }
        return null;
    }

    @Nullable
    public final ArrayList<UserNote> getUserNotes(int sortMode)
    {
        // Same sort rule as getBookmarks: 0 is ascending by created, anything else descending.
        final String orderBy = sortMode == 0 ? "ASC" : "DESC";
        final String sort = "created " + orderBy;

        return (ArrayList)(ArrayList<?>)queryList(UserNote.class, "user_notes", null, null, null, sort);
    }

    public final ArrayList<Playlist> getPlaylistsForTag(@NonNull final Tag tag)
    {
        final String[] columns =
        {
            "playlists.id AS id",
            "playlists.file_id AS file_id"
        };

        final String from = "tag_map INNER JOIN playlists on tag_map.content_id = playlists.id";

        final String selection = "tag_map.tag_id = ? AND tag_map.content_type = 3";
        final String[] selectionArgs = { Long.toString(tag.id) };
        final String orderBy = "id ASC";

        // Rows become Playlist objects by looking their file_id up in the in-memory list, so a
        // mapped playlist that is not loaded comes back as a null element.
        return (ArrayList)(ArrayList<?>)queryList(Playlist.class, from, columns, selection, selectionArgs, orderBy);
    }

    public final Tag findTagByName(@NonNull final String name)
    {
        // Matching on the stored lowercase name makes the lookup case-insensitive: "Hope" finds a
        // tag saved as "HOPE".
        final String selection = "name_lower = ?";
        final String[] selectionArgs = { name.toLowerCase() };
        final ArrayList<Object> tags = queryWithLock(Tag.class, "tags", selection, selectionArgs);
        if (tags != null && tags.size() > 0)
        {
            return (Tag)tags.get(0);
        }
        return null;
    }

    public final ArrayList<Tag> getAllTags()
    {
        // Sorting by the lowercase name gives case-insensitive alphabetical order.
        final String sort = "name_lower ASC";
        return (ArrayList)(ArrayList<?>)queryList(Tag.class, "tags", null, null, null, sort);
    }

    public final ArrayList<Tag> getTagsForContent(@NonNull final UserContent userContent)
    {
        // The content's class picks the type number, so content of an unregistered class cannot be
        // queried.
        final int contentTypeId = contentTypeIds.get(userContent.getClass());

        // created is taken from tag_map, so each Tag returned here carries when it was applied to
        // this content, not when the tag was made.
        final String[] columns =
        {
            "tags.id AS id",
            "tags.name AS name",
            "tags.name_lower AS name_lower",
            "tag_map.created AS created"
        };

        final String from = "tag_map INNER JOIN tags ON tag_map.tag_id = tags.id";

        final String selection = "tag_map.content_id = ? AND tag_map.content_type = ?";
        final String[] selectionArgs = { Long.toString(userContent.id), Integer.toString(contentTypeId) };
        final String orderBy = "name_lower ASC";

        return (ArrayList)(ArrayList<?>)queryList(Tag.class, from, columns, selection, selectionArgs, orderBy);
    }

    // endregion QUERIES


    // region ACTIONS

    // region playlist actions

    public final Boolean isPlaylistActive(final Playlist currentPlaylist)
    {
        // A null playlist counts as inactive, so savePlaylist rejects it.
        if (currentPlaylist == null)
        {
            return false;
        }

        // Listed asset uuids are inactive regardless of their expiration.
        if (assetPlaylistFiles.containsKey(currentPlaylist.uuid)) {
            return false;
        }

        boolean isActive = true;

        // A playlist whose expiration has no parsed instant never expires.
        PlaylistDateTime expiry = currentPlaylist.expiration;
        if (expiry.getParsedInstant() != null) {
            boolean isExpired = false;

            // Converting to an Instant removes the zone, so the comparison is on absolute time
            // whatever the device zone is.
            ZonedDateTime localZoneNow = ZonedDateTime.now(ZoneId.of(TimeZone.getDefault().getID()));
            Instant nowInstant = localZoneNow.toInstant(); // current date
            // The expiry moment itself already counts as expired, so an expiry equal to now makes
            // the playlist inactive.
            if (nowInstant.isAfter(expiry.getParsedInstant()) || nowInstant.equals(expiry.getParsedInstant()))
            {
                isExpired = true;
            }

            isActive = !isExpired;
        }

        return isActive;
    }

    public final void importPlaylist(@Nullable final Context context, @NonNull final String text,
                                     @Nullable final ManagerHelper.CallbackUIWithResult callbackUI)
    {
        // Parses the text as a playlist and either saves it at once or asks the user, depending on
        // whether a dialog can be shown; parse or save errors show an error dialog when possible
        // and are logged.
        try
        {
            final Playlist playlist = new Playlist(text);
            Playlist existingPlaylist = findPlaylistByUuid(playlist.uuid);

            if (existingPlaylist != null)
            {
                // Without a usable Activity the existing playlist is replaced silently, keeping
                // its section progress.
                if (context == null || !UserContentManager.canShowDialog(context))
                {
                    final boolean overwrite = true;
                    final boolean copyProgress = true;
                    final boolean skipSync = false;
                    // The callback gets the playlist uuid on success; a failed save reports code
                    // -1 with an empty message.
                    final boolean imported = savePlaylist(playlist, overwrite, copyProgress, skipSync);

                    if (callbackUI != null)
                    {
                        if (imported)
                            handleCallbackWithResult(callbackUI, playlist.uuid);
                        else
                            handleCallbackError(callbackUI, -1, "");
                    }
                    return;
                }

                final String yesString = context.getString(R.string.replace_existing_playlist);

                final String noString = context.getString(R.string.keep_both_playlists);

                final String cancelString = context.getString(R.string.cancel);

                final String title = context.getString(R.string.playlist_already_exists_import_msg_title);

                final String message = context.getString(R.string.playlist_exists_msg, playlist.name);


                // Three choices are offered: cancel, replace the existing playlist, or keep both;
                // the replace and keep-both work happens in the click listeners, which get this
                // manager and the parsed playlist.
                final AlertDialog dialog = new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(message)
                    .setNegativeButton(cancelString, new CancelClickListener((byte) 7))
                    .setPositiveButton(yesString, new DialogClickListener(this, playlist, (byte) 14))
                    .setNeutralButton(noString, new PlaylistImportClickListener(this, playlist, callbackUI, (byte) 0))
                    .create();

                dialog.show();
            }
            else
            {
                // A new playlist is saved directly when no dialog can be shown; overwrite is false
                // because no copy exists.
                if (context == null || !UserContentManager.canShowDialog(context))
                {
                    final boolean overwrite = false;
                    final boolean copyProgress = false;
                    final boolean skipSync = false;
                    final boolean imported = savePlaylist(playlist, overwrite, copyProgress, skipSync);

                    if (callbackUI != null)
                    {
                        if (imported)
                            handleCallbackWithResult(callbackUI, playlist.uuid);
                        else
                            handleCallbackError(callbackUI, -1, "");
                    }
                    return;
                }

                final String okString = context.getString(R.string.ok);

                final String title = context.getString(R.string.playlist_imported);

                final String message = context.getString(R.string.imported_msg_format, playlist.name);

                // The confirmation dialog hands the playlist and callback to its OK listener.
                final AlertDialog dialog = new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(okString, new PlaylistImportClickListener(this, playlist, callbackUI, (byte) 1))
                    .show();
            }
        }
        catch (Exception ex)
        {
            // The error dialog uses the same guard, so nothing is shown for a finishing Activity
            // or a null context.
            if (context != null && UserContentManager.canShowDialog(context)) {
                final AlertDialog dialog = new AlertDialog.Builder(context)
                    .setTitle(context.getString(R.string.error_string))
                    .setMessage(context.getString(R.string.error_importing_playlist))
                    .setPositiveButton(context.getString(R.string.ok), null)
                    .show();
            }

            logger.error("Error importing playlist", ex);
        }
    }

    /**
     * Makes sure the playlists table has a row for this playlist and copies that row's id into
     * playlist.id, which tag_map rows use as the playlist's content id.
     */
    public final void savePlaylistRecord(final Playlist playlist) {

        ContentValues playlistValues = new ContentValues();
        playlistValues.put("file_id", playlist.uuid);
        playlistValues.put("file_name", playlist.fileName);

        // Because file_id is UNIQUE and conflicts are ignored, a second call for the same uuid
        // keeps the first row, including its first file_name.
        insertRow("playlists", playlistValues);

        // Try to store the new row's ID in the playlist's in-memory database ID.
        final Cursor c = isDatabaseOpen() ?
            database.query(true, "playlists", new String[]{"id"}, "file_id = ?", new String[]{playlist.uuid}, null, null, null, null) :
            null;

        long id = -1;
        if (c != null)
        {
            if (c.moveToNext())
            {
                id = c.getLong(0);
            }
            c.close();
        }

        // The id is read back by uuid whether or not the insert added a row, so it stays -1 only
        // when the database is closed or no row exists.
        if (id > -1)
        {
            playlist.id = id;
        }
    }

    /**
     * Adds or replaces a playlist in memory, writes its XML file, records it in the database,
     * notifies listeners and, unless skipSync, syncs it. Returns true when the in-memory list
     * changed; a failed file write is only logged. Expects loadPlaylists to have run so the list
     * exists.
     */
    public final boolean savePlaylist(Playlist playlist, boolean overwrite, boolean copyProgress, boolean skipSync)
    {
        Logger log = logger;

        if (playlist == null || !isPlaylistActive(playlist)) {
            // Expired playlists are not saved.
            return false;
        }

        // initialize the playlist's file name from the playlist name.
        // this is not the same thing as the id, which is a guid.
        if (playlist.fileName == null || playlist.fileName.length() == 0)
        {
            // Only playlists without a file name get a generated one; a replacement takes the
            // existing entry's name further down instead.
            playlist.fileName = generatePlaylistFileName(playlist.name);
        }

        boolean addNewPlaylist = false;
        int playlistIndex = -1;
        try
        {
            if (playlist.uuid == null)
            {
                // A playlist always leaves here with a uuid, since lookups, records and sync are
                // keyed by it.
                playlist.uuid = UUID.randomUUID().toString();
                log.error("Error AddPlaylist() - playlist has a null uuid - generating a new one.");
            }

            // Matching is by uuid, case-insensitively, the same rule findPlaylistByUuid uses.
            for (int i = 0; i < playlists.size(); i++)
            {
                if (playlist.uuid != null && playlist.uuid.equalsIgnoreCase(playlists.get(i).uuid))
                {
                    playlistIndex = i;
                    break;
                }
            }
        }
        catch (Exception ex)
        {
            log.error("Error searching for playlist in AddPlaylist() " + ex.getMessage());
        }

        // A uuid not in memory is appended, so it lands after the others in getOrderedPlaylists
        // unless the saved order names it.
        if (playlistIndex == -1)
        {
            playlists.add(playlist);
            addNewPlaylist = true;
        }
        else if (overwrite)
        {
            // The replacement reuses the existing file name so the existing file is overwritten
            // instead of leaving a second file with the same uuid.
            playlist.fileName = playlists.get(playlistIndex).fileName;

            if (copyProgress)
                copyPlaybackProgress(playlists.get(playlistIndex), playlist); // Save statistics.

            // Replacing at the same index keeps the playlist's place in the in-memory list.
            playlists.remove(playlistIndex);
            playlists.add(playlistIndex, playlist);
            addNewPlaylist = true;
        }
        else
        {
            // With overwrite false an existing uuid is left alone and the method returns false.
            log.error("Failed to save playlist '" + playlist.fileName + "'.\n" + "Playlist already exists and overwrite = false.");
        }

        if (addNewPlaylist)
        {
            try
            {
                String text = playlist.toXml();

                String playlistsPath = playlistFolderPath;
                String dest = playlist.fileName;

                // A bare file name is placed inside the playlist folder; a path already under the
                // folder is used as given.
                if (dest == null || !dest.startsWith(playlistsPath))
                    dest = FileUtils.resolvePath(playlistsPath, dest);

                FileUtils.writeText(text, dest);
                // The database record comes after the write, and the notification after that, so
                // listeners see the saved playlist and its id.
                savePlaylistRecord(playlist);

                // send a notification that a playlist was saved
                notifyPlaylistEvent("playlistsUpdated", playlist.uuid);
            }
            catch(Exception ex)
            {
                log.error("Failed to save playlist '" + playlist.fileName + "'.", ex);
            }

            // The final flag is false here, while deletePlaylist sends true for removals.
            if (!skipSync)
            {
                SyncManager.instance.updateContentRecordPlaylist(
                    playlist.fileName,
                    playlist.uuid,
                    playlist.name,
                        joinTagNames(getTagsForContent(playlist)), false);
            }
        }

        return addNewPlaylist;
    }

    /**
     * Replaces the order with the given playlists' uuids and persists it, so playlists left out
     * fall to the end of getOrderedPlaylists.
     */
    public final void savePlaylistOrder(@NonNull final List<Playlist> orderedPlaylists)
    {
        playlistOrder = new ArrayList<>();
        for (Playlist p : orderedPlaylists)
            playlistOrder.add(p.uuid);

        UserSettings.setObject("playlistsOrder", playlistOrder);
    }

    public final void deletePlaylist(@NonNull final Playlist playlist, final Boolean skipSyncBack)
    {
        String playlistDest = playlist.fileName;
        String path = playlistFolderPath;

        // Same path rule as savePlaylist: bare names are resolved inside the playlist folder.
        if (playlistDest == null || !playlistDest.startsWith(path))
            playlistDest = FileUtils.resolvePath(path, playlistDest);

        // Database, tag and list cleanup happens only after the file is gone, so a failed delete
        // leaves everything in place and is logged.
        if (FileUtils.deletePath(playlistDest))
        {
            // The record is removed by uuid, and tag mappings by playlist.id, so the id should
            // already have been set by savePlaylistRecord.
            deleteRows("playlists", "file_id = ?", new String[] { playlist.uuid });
            removeTagMappings(playlist);
            playlists.remove(playlist);

            // Hidden playlists are not shown, so no removal event is raised for them; the sync
            // below still runs.
            if (!playlist.hidden)
            {
                notifyPlaylistEvent("playlistRemoved", playlist.uuid);
            }

            if (!skipSyncBack)
            {
                SyncManager.instance.updateContentRecordPlaylist(
                    playlist.fileName,
                    playlist.uuid,
                    playlist.name,
                    "", true);
            }
        }
        else
        {
            String message = "Failed to delete playlist (" + playlistDest + ").";
            logger.error(message);
        }
    }

    public final boolean addTagsToContent(@NonNull final ArrayList<Tag> tags, @NonNull final UserContent content, final Boolean skipSyncBack)
    {
        // Replaces the content's whole tag set: old mappings are cleared first, so an empty list
        // removes every tag and still counts as success.
        removeTagMappings(content);

        boolean success = true;
        for(Tag t : tags)
        {
            // The class lookup gives the content_type matching the join queries, for example 0 for
            // a bookmark.
            final int contentTypeId = contentTypeIds.get(content.getClass());

            final ContentValues values = new ContentValues();
            values.put("tag_id", t.id);
            values.put("content_id", content.id);
            values.put("content_type", contentTypeId);
            values.put("created", System.currentTimeMillis());

            // One failed insert turns the result false but the loop continues, and the mappings
            // already cleared are not restored.
            success &= insertRow("tag_map", values) > -1;
        }

        // Notification and sync happen only when every insert succeeded.
        if (success)
        {
            notifyTagEvent("contentTagsUpdated");

            if (!skipSyncBack)
            {
                // Send keys and names of tags to server
                syncContent(content);
            }
        }

        return success;
    }

    // endregion playlist actions


    // region tag actions

    public final void saveTag(@NonNull final Tag tag)
    {
        final String lower = tag.name.toLowerCase();
        final long now = System.currentTimeMillis();

        final ContentValues values = new ContentValues();
        values.put("name", tag.name);
        values.put("name_lower", lower);
        values.put("created", now);

        long result = -1;
        // A negative id marks a tag not yet stored, which is inserted; any other id updates the
        // existing row.
        if (tag.id < 0)
        {
            result = insertRow("tags", values);
        }
        else
        {
            String[] where = { Long.toString(tag.id) };
            synchronized(this)
            {
                // Runs under the manager lock like the other writes; the result is the number of
                // rows updated.
                result = isDatabaseOpen() ? database.update("tags", values, "id = ?", where) : -1;
            }
        }

        // A result of 0 or -1 means nothing was written, for example an insert skipped because the
        // name already exists, and the tag object is left unchanged.
        if (result > 0)
        {
            // Only an insert returns a row id, so only a new tag takes its id from the result.
            if (tag.id < 0)
                tag.id = result;

            tag.created = now;
            tag.modified = now;

            notifyTagEvent("tagsUpdated");
        }
    }

    public final void deleteTag(@NonNull final Tag tag)
    {
        // Tagged content is collected before the tag is deleted, because afterwards the joins can
        // no longer find it.
        final ArrayList<Playlist> playlistsForTag = getPlaylistsForTag(tag);
        final ArrayList<Bookmark> bookmarksForTag = getBookmarksForTag(tag);
        final ArrayList<Highlight> highlightsForTag = getHighlightsForTag(tag);
        final ArrayList<UserNote> userNotesForTag = getUserNotesForTag(tag);

        final String[] tagIdArg = { Long.toString(tag.id) };

        // Remove the tag.
        if (deleteRows("tags", "id = ?", tagIdArg) > 0)
        {
            // Remove everything that had that tag.
            deleteRows("tag_map", "tag_id = ?", tagIdArg);
            // The event is raised only when the tag row was actually deleted.
            notifyTagEvent("tagsUpdated");
        }

        // Sync playlists that had the removed tag.
        for(Playlist p : playlistsForTag)
        {
            // Each item is synced with its tags read after the deletion, so the removed tag is no
            // longer in the list sent.
            SyncManager.instance.updateContentRecordPlaylist(p.fileName, p.uuid, p.name,
                joinTagNames(getTagsForContent(p)), false);
        }

        // Sync bookmarks that had the removed tag.
        for(Bookmark b : bookmarksForTag)
        {
            SyncManager.instance.updateContentRecord(b.position, "bookmark", b.text,
                joinTagNames(getTagsForContent(b)), false);
        }

        // Sync highlights that had the removed tag.
        for(Highlight h : highlightsForTag)
        {
            SyncManager.instance.updateContentRecord(h.position, "highlight", String.valueOf(h.color),
                joinTagNames(getTagsForContent(h)), false);
        }

        // Sync user notes that had the removed tag.
        for(UserNote n : userNotesForTag)
        {
            SyncManager.instance.updateContentRecord(n.position, "note", n.text,
                joinTagNames(getTagsForContent(n)), false);
        }
    }

    // endregion tag actions


    // region bookmarks

    public final void addBookmark(@NonNull final Bookmark bookmark, final Boolean safetyCheckBookmark)
    {
        // Bible version references should be full references so that we
        // can be sure the reference will load accurately each time we
        // navigate there.
        final String ref = Managers.get(Library.class).currentBible.getPositionTitle(bookmark.position, Bible.PositionTitleFormat.FULL_STANDARD);
        // The same timestamp is used for the stored modified value and the object's fields below.
        final long now = System.currentTimeMillis();

        // Keep the original creation time when there is one.
        final long created = bookmark.created > 0 ? bookmark.created : now;

        // A bookmark with a non-zero created time counts as an update, so no analytics event is
        // logged for it.
        if (bookmark.created != 0) // this is an update
        {
            bookmark.modified = System.currentTimeMillis();
        }
        else // this is a new bookmark
        {
            bookmark.modified = bookmark.created = System.currentTimeMillis();

            // Analytics is skipped for safety-check bookmarks, which are saved without user
            // action.
            if (!safetyCheckBookmark)
                AnalyticsTracker.getInstance().logEvent(0L,
                    "user content", "bookmark", bookmark.position.toFormalName());
        }

        final ContentValues values = new ContentValues();
        values.put("position", ref);
        values.put("text", bookmark.text);
        values.put("created", created);
        values.put("modified", now);

        // Upsert by position means one bookmark per verse; saving another bookmark for a verse
        // replaces its text and keeps its id.
        long result = upsertRow("bookmarks", values);
        // The new id, created and modified values are copied back only after a successful write,
        // so callers can pass the object to tag methods afterwards.
        if (result > 0)
        {
            bookmark.id = result;
            bookmark.created = created;
            bookmark.modified = now;

            // send a notification for the bookmark events
            notifyContentEvent("bookmarksUpdated", safetyCheckBookmark);

            // Safety-check bookmarks raise the event flagged as skip-sync and are not synced.
            if (!safetyCheckBookmark)
                syncContent(bookmark);
        }
    }

    /**
     * Removes the bookmark for a verse and its tag mappings; returns true only when a row was
     * deleted.
     */
    public final boolean removeBookmark(@NonNull final BiblePosition p, @NonNull final Boolean safetyCheckBookmark)
    {
        final String ref = Managers.get(Library.class).currentBible.getPositionTitle(p, Bible.PositionTitleFormat.FULL_STANDARD);
        // The bookmark is read before the delete because its id is needed afterwards to clear its
        // tag mappings.
        final Bookmark bookmark = findBookmark(p);
        final boolean result = deleteRows("bookmarks", "position = ?", new String[] { ref }) > 0;

        if (result) {
            removeTagMappings(bookmark);

            // send a notification for the bookmark events
            notifyContentEvent("bookmarksUpdated", safetyCheckBookmark);

            if (!safetyCheckBookmark)
                syncRemovedContent(bookmark);
        }

        return result;
    }

    // endregion bookmarks


    // region userNotes

    public final void saveUserNote(@NonNull final UserNote userNote, final Boolean skipMirror)
    {
        // The note's position is keyed by its full standard title with the current Bible, so the
        // upsert replaces any note already on that verse.
        final String positionTitle = Managers.get(Library.class).currentBible.getPositionTitle(userNote.position, Bible.PositionTitleFormat.FULL_STANDARD);
        final long now = System.currentTimeMillis();

        // Track the note creation event.
        if (userNote.created == 0 && !skipMirror)
            AnalyticsTracker.getInstance().logEvent(0L,
                "user content", "note", userNote.position.toFormalName());

        // Keep the original creation time when there is one.
        final long created = userNote.created > 0 ? userNote.created : now;

        final ContentValues values = new ContentValues();
        values.put("position", positionTitle);
        values.put("text", userNote.text);
        values.put("created", created);
        values.put("modified", now);

        // Like addBookmark, the id, created and modified values are copied back only when the
        // write succeeds.
        long result = upsertRow("user_notes", values);
        if (result > 0)
        {
            userNote.id = result;
            userNote.created = created;
            userNote.modified = now;

            notifyContentEvent("userNotesUpdated", skipMirror);

            if (!skipMirror)
                syncContent(userNote);
        }
    }

    public final boolean removeUserNote(@NonNull final BiblePosition p, @NonNull final Boolean skipMirror)
    {
        final String ref = Managers.get(Library.class).currentBible.getPositionTitle(p, Bible.PositionTitleFormat.FULL_STANDARD);
        // Read before the delete so the note's id is still there for clearing its tag mappings.
        final UserNote userNote = findUserNote(p);
        final boolean result = deleteRows("user_notes", "position = ?", new String[] { ref }) > 0;

        if (result)
        {
            removeTagMappings(userNote);

            notifyContentEvent("userNotesUpdated", skipMirror);

            if (!skipMirror)
                syncRemovedContent(userNote);
        }

        return result;
    }

    // endregion userNotes


    // region highlights

    public final boolean saveHighlight(@NonNull final Highlight highlight, final Boolean skipSyncBack, final boolean notifyContentEvent)
    {
        // Saving color 0 means no highlight, so the call removes any existing one; that removal
        // always syncs, whatever skipSyncBack is.
        if (highlight.color == 0)
        {
            // Highlighting with no color removes any existing highlight.
            return removeHighlight(highlight.position, false, notifyContentEvent);
        }

        final String ref = Managers.get(Library.class).currentBible.getPositionTitle(highlight.position, Bible.PositionTitleFormat.FULL_STANDARD);
        final long now = System.currentTimeMillis();

        if (highlight.created == 0 && !skipSyncBack)
            AnalyticsTracker.getInstance().logEvent(0L,
                "user content", "highlight", highlight.position.toFormalName());

        // An existing highlight keeps its original creation time; a new one is created now.
        final long created = highlight.created > 0 ? highlight.created : now;

        final ContentValues values = new ContentValues();
        values.put("position", ref);
        values.put("color", highlight.color);
        values.put("created", created);
        values.put("modified", now);

        // Upsert by position keeps one highlight per verse, so recoloring a verse updates the same
        // row and keeps its tag mappings.
        final long result = upsertRow("highlights", values);
        if (result > 0)
        {
            highlight.id = result;
            highlight.created = created;
            highlight.modified = now;

            if (notifyContentEvent)
                notifyContentEvent("highlightsUpdated", skipSyncBack);

            if (!skipSyncBack)
                syncContent(highlight);
        }

        // Returns true whether or not the write succeeded; only the color-0 path reports the
        // delete result.
        return true;
    }

    public final boolean removeHighlight(@NonNull final BiblePosition p, @NonNull final Boolean skipSyncBack, final boolean notifyContentEvent)
    {
        final String ref = Managers.get(Library.class).currentBible.getPositionTitle(p, Bible.PositionTitleFormat.FULL_STANDARD);
        // Read before the delete so its id can clear the tag mappings afterwards.
        final Highlight highlight = findHighlight(p);
        final boolean result = deleteRows("highlights", "position = ?", new String[] { ref }) > 0;

        if (result) {
            removeTagMappings(highlight);

            if (notifyContentEvent)
                notifyContentEvent("highlightsUpdated", skipSyncBack);

            if (!skipSyncBack)
                syncRemovedContent(highlight);
        }

        return result;
    }

    // endregion highlights

    // endregion ACTIONS


    // region events

    public final void notifyContentEvent(@NonNull final String name, final boolean skipSyncBack)
    {
        // Maps the event name to a notifier event carrying the skip flag; names other than these
        // three raise nothing.
        if (name.equals("bookmarksUpdated"))
            ((UserContentStatusNotifier) getNotifier()).notifyEvent(new TokenRefreshEvent(skipSyncBack, (byte) 2));
        else if (name.equals("highlightsUpdated"))
            ((UserContentStatusNotifier) getNotifier()).notifyEvent(new TokenRefreshEvent(skipSyncBack, (byte) 3));
        else if (name.equals("userNotesUpdated"))
            ((UserContentStatusNotifier) getNotifier()).notifyEvent(new TokenRefreshEvent(skipSyncBack, (byte) 4));
    }

    public final void notifyPlaylistEvent(@NonNull final String name, @NonNull final String uuid)
    {
        // Carries the playlist uuid so listeners know which playlist was saved or removed; other
        // names raise nothing.
        if (name.equals("playlistsUpdated"))
            ((UserContentStatusNotifier) getNotifier()).notifyEvent(new ProviderErrorEvent(uuid, (byte) 7));
        else if (name.equals("playlistRemoved"))
            ((UserContentStatusNotifier) getNotifier()).notifyEvent(new ProviderErrorEvent(uuid, (byte) 8));
    }

    public final void notifyTagEvent(@NonNull final String name)
    {
        // Only "tagsUpdated" and "contentTagsUpdated" raise events; other names are ignored.
        if (name.equals("tagsUpdated"))
            ((UserContentStatusNotifier) getNotifier()).notifyEvent(new AppLanguageChangedEvent((byte) 7));
        else if (name.equals("contentTagsUpdated"))
            ((UserContentStatusNotifier) getNotifier()).notifyEvent(new AppLanguageChangedEvent((byte) 8));
    }

    // endregion events


    // region COMPUTED PROPERTIES (Static)

    public final UserContent createFromValues(@NonNull final Class<?> clazz, @NonNull final ContentValues cv)
    {
        // Turns one row's values into a model object chosen by the requested class; classes other
        // than these five give null.
        if (clazz == Bookmark.class)
        {
            Bookmark obj = new Bookmark();
            // Ids are read as Integer here, so they fit in int range.
            obj.id = cv.getAsInteger("id");
            // Stored positions are full position titles, so they are parsed back into
            // BiblePosition objects.
            obj.position = VerseUtils.parseReference(cv.getAsString("position"));
            obj.text = cv.getAsString("text");
            obj.created = cv.getAsLong("created");
            obj.modified = cv.getAsLong("modified");

            return obj;
        }
        else if (clazz == Highlight.class)
        {
            Highlight obj = new Highlight();
            obj.id = cv.getAsInteger("id");
            obj.position = VerseUtils.parseReference(cv.getAsString("position"));
            obj.color = cv.getAsInteger("color");
            obj.created = cv.getAsLong("created");
            obj.modified = cv.getAsLong("modified");

            return obj;
        }
        else if (clazz == UserNote.class)
        {
            UserNote obj = new UserNote();
            obj.id = cv.getAsInteger("id");
            obj.position = VerseUtils.parseReference(cv.getAsString("position"));
            obj.text = cv.getAsString("text");
            obj.created = cv.getAsLong("created");
            obj.modified = cv.getAsLong("modified");

            return obj;
        }
        else if (clazz == Tag.class)
        {
            final Tag obj = new Tag();
            obj.id = cv.getAsInteger("id");
            obj.name = cv.getAsString("name");
            cv.getAsString("name_lower");
            obj.created = cv.getAsLong("created");
            return obj;
        }
        else if (clazz == Playlist.class)
        {
            String fileId = cv.getAsString("file_id");
            // Playlists are not rebuilt from the row; the file_id is looked up in the in-memory
            // list, so an unloaded playlist gives null.
            final Playlist playlist = findPlaylistByUuid(fileId);
            return playlist;
        }

        return null;
    }

    /**
     * Copies the completed flag of each section from targetPlaylist into updatePlaylist by index;
     * lastIndex is not copied, unlike mergePlaylists.
     */
    public static void copyPlaybackProgress(@NonNull final Playlist targetPlaylist, @NonNull final Playlist updatePlaylist)
    {
        // The flags are gathered first only to check that the source playlist has sections.
        final ArrayList<Boolean> sectionCompletions = new ArrayList<>();
        if (targetPlaylist.sections.size() > 0)
        {
            for (PlaylistSection section : Collections.unmodifiableList(targetPlaylist.sections))
            {
                sectionCompletions.add(section.completed);
            }
        }

        Boolean[] targetPlaylistProgress = sectionCompletions.toArray(new Boolean[0]);

        // Nothing is copied when section counts differ or the source is empty. Example: source
        // flags [true, false, true] and an update of three sections end as [true, false, true].
        if (targetPlaylistProgress.length > 0 && updatePlaylist.sections.size() == targetPlaylist.sections.size())
        {
            // Sections are matched by their index in the playlist.
            for (int index = 0; index < updatePlaylist.sections.size(); index++)
            {
                final PlaylistSection updateSection = updatePlaylist.getSection(index);
                final PlaylistSection targetSection = targetPlaylist.getSection(index);

                // getSection may return null, so both sides are checked before copying.
                if (updateSection != null && targetSection != null)
                {
                    updateSection.completed = targetSection.completed;
                }
            }
        }
    }

    // endregion COMPUTED PROPERTIES (Static)


    // region names callers use

    public final boolean isImportIntent(@NonNull final Intent intent) { return isPlaylistIntent(intent); }

    /**
     * Forwards to isPlaylistIntent, so only playlist files count as importable.
     */
    public final boolean canImport(@NonNull final Intent intent) { return isPlaylistIntent(intent); }

    /**
     * Import means playlist import; this forwards unchanged to importPlaylist.
     */
    public final void importContent(@Nullable final Context context, @NonNull final String text,
                                    @Nullable final ManagerHelper.CallbackUIWithResult callbackUI)
    {
        importPlaylist(context, text, callbackUI);
    }

    /**
     * The playlist folder.
     */
    public final String getDirectory() { return playlistFolderPath; }

    /**
     * Generates a unique file name in the playlist folder; it checks the disk each call, so two
     * calls before a write can return the same name.
     */
    public final String getPlaylistFileName(final String title) { return generatePlaylistFileName(title); }

    @Nullable public final Playlist findPlaylist(final String uuid) { return findPlaylistByUuid(uuid); }

    @Nullable public final Playlist getPlaylist(@NonNull final String uuid) { return findPlaylistByUuid(uuid); }

    @Nullable public final Playlist getPlaylistByUuid(@NonNull final String uuid) { return findPlaylistByUuid(uuid); }

    /**
     * The visible playlists in display order (see getOrderedPlaylists).
     */
    public final ArrayList<Playlist> getPlaylists() { return getOrderedPlaylists(); }

    public final ArrayList<Playlist> getPlaylists(@NonNull final Tag tag) { return getPlaylistsForTag(tag); }

    /**
     * Adds without copying progress and with sync; with overwrite false an existing uuid makes it
     * return false.
     */
    public final boolean addPlaylist(final Playlist playlist, final boolean overwrite)
    {
        return savePlaylist(playlist, overwrite, false, false);
    }

    /**
     * Forwards all four flags unchanged to savePlaylist.
     */
    public final boolean save(Playlist playlist, boolean overwrite, boolean copyProgress, boolean skipSync)
    {
        return savePlaylist(playlist, overwrite, copyProgress, skipSync);
    }

    public final boolean updatePlaylist(Playlist playlist, boolean overwrite, boolean copyProgress, boolean skipSync)
    {
        return savePlaylist(playlist, overwrite, copyProgress, skipSync);
    }

    /**
     * Merges a downloaded copy into the local playlist kept instead of it: a section completed in
     * either copy stays completed, and the further lastIndex is kept. Sections are matched by
     * index, and only when both have the same number of sections.
     */
    public static void mergePlaylists(@NonNull final Playlist downloaded, @NonNull final Playlist local)
    {
        if (downloaded.sections.size() != local.sections.size())
            return;

        for (int index = 0; index < local.sections.size(); index++)
        {
            final PlaylistSection localSection = local.getSection(index);
            final PlaylistSection downloadedSection = downloaded.getSection(index);
            // Example: local completed false with downloaded true gives true, and lastIndex 3
            // locally with 5 downloaded gives 5; progress is never lost from either copy.
            localSection.completed |= downloadedSection.completed;
            localSection.lastIndex = Math.max(localSection.lastIndex, downloadedSection.lastIndex);
        }
    }

    public final ArrayList<Bookmark> getBookmarks(@NonNull final Tag tag) { return getBookmarksForTag(tag); }

    public final void saveBookmark(@NonNull final Bookmark bookmark, final Boolean safetyCheckBookmark)
    {
        addBookmark(bookmark, safetyCheckBookmark);
    }

    public final ArrayList<Highlight> getHighlights(@NonNull final Tag tag) { return getHighlightsForTag(tag); }

    public final ArrayList<Highlight> getHighlightsBySort(int sortMode) { return getHighlights(sortMode); }

    @Nullable public final UserNote getNote(@NonNull final BiblePosition p) { return findUserNote(p); }

    public final ArrayList<UserNote> getNotes(int sortMode) { return getUserNotes(sortMode); }

    public final ArrayList<UserNote> sortedNotes(int sortMode) { return getUserNotes(sortMode); }

    public final ArrayList<UserNote> getUserNotes(@NonNull final Tag tag) { return getUserNotesForTag(tag); }

    /**
     * A null skipMirror counts as false: the note is saved as a user change and synced.
     */
    public final void addNote(@NonNull final UserNote userNote, @Nullable final Boolean skipMirror)
    {
        // The Boolean is unboxed here so a null flag does not reach saveUserNote.
        saveUserNote(userNote, skipMirror != null && skipMirror);
    }

    public final void saveNote(@NonNull final UserNote userNote, final Boolean skipMirror) { saveUserNote(userNote, skipMirror); }

    public final boolean removeNote(@NonNull final BiblePosition p, @NonNull final Boolean skipMirror) { return removeUserNote(p, skipMirror); }

    public final ArrayList<Tag> getTags() { return getAllTags(); }

    public final ArrayList<Tag> getTags(@NonNull final UserContent userContent) { return getTagsForContent(userContent); }

    public final ArrayList<Tag> tagsFor(@NonNull final UserContent userContent) { return getTagsForContent(userContent); }

    public final ArrayList<Tag> getTagsFor(@NonNull final UserContent userContent) { return getTagsForContent(userContent); }

    public final Tag findTag(@NonNull final String name) { return findTagByName(name); }

    /**
     * The tag with this name (tag cards pass the name as the "tag" extra).
     */
    public final Tag getTag(@NonNull final String name) { return findTagByName(name); }

    public final void addTag(@NonNull final Tag tag) { saveTag(tag); }

    /**
     * Copies into an ArrayList because addTagsToContent takes that type; the given tags replace
     * all existing ones.
     */
    public final boolean setTags(@NonNull final List<Tag> tags, @NonNull final UserContent content, final Boolean skipSyncBack)
    {
        return addTagsToContent(new ArrayList<>(tags), content, skipSyncBack);
    }

    public final boolean applyTags(@NonNull final List<Tag> tags, @NonNull final UserContent content, final Boolean skipSyncBack)
    {
        return addTagsToContent(new ArrayList<>(tags), content, skipSyncBack);
    }

    // endregion names callers use
}
