/*
 * Keeps Bible extensions, the links that tie them to Bible locations, and extension packages in a
 * local SQLite database, and builds the SQL that finds extensions for a position. saveExtension
 * inserts a row into extensions, or updates the row that findExtensionId locates. It then parses
 * the extension's semicolon-separated bibleLocations into testament, book, chapter and verse
 * links, and inserts each one through insertLink only when linkExists finds no identical row.
 * buildExtensionQuery joins extensions to extensionLinks and matches links at verse, chapter, book
 * or testament level. Chapters and verses are stored 1-based, with -1 meaning the whole book or
 * chapter.
 */
package com.jalrafen.audiobible.data.bibleextensions;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Book;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.VerseUtils;

import java.util.ArrayList;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BibleExtensionsDatabase extends SQLiteOpenHelper {
    public Logger logger;
    /**
     * The logger is created on the first call and reused after that.
     */
    public final Logger getLogger() {
        if(this.logger == null) {
            this.logger = LoggerFactory.getLogger(this.getClass());
        }
        return this.logger;
    }

    /**
     * The database file is not opened here. SQLiteOpenHelper opens it, and runs onCreate or
     * onUpgrade, on the first call to getReadableDatabase or getWritableDatabase.
     */
    public BibleExtensionsDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * Runs only when the database file does not yet exist, and creates all three tables at the
     * current schema. extensionLinks.extensionID holds the _id of an extensions row; the link has
     * no foreign-key constraint.
     */
    @Override
    public final void onCreate(SQLiteDatabase db) {
        getLogger().info("Creating tables");
        db.execSQL("CREATE TABLE " +
                "extensions" +
                "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "type TEXT," +
                "subType TEXT," +
                "mediaType TEXT," +
                "bibleTranslation TEXT," +
                "language TEXT," +
                "title TEXT," +
                "description TEXT," +
                "author TEXT," +
                "copyright TEXT," +
                "date TEXT," +
                "imageUrl TEXT," +
                "contentLink TEXT," +
                "bibleLocations TEXT," +
                "extensionSource TEXT," +
                "sku TEXT," +
                "itemId TEXT," +
                "extensionSourceID TEXT," +
                "context1 TEXT," +
                "context2 TEXT," +
                "context3 TEXT," +
                "orgID TEXT," +
                "favorite INTEGER," +
                "tags TEXT," +
                "localTimestamp INTEGER)");

        db.execSQL("CREATE TABLE extensionLinks(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "extensionID INTEGER," +
                "oldTestament INTEGER," +
                "newTestament INTEGER," +
                "book TEXT," +
                "chapter INTEGER," +
                "verse INTEGER" +
                ")");

        // Uses the same schema as the table onUpgrade adds, so a fresh install and an upgraded one
        // end up with the same extensionPackages table.
        db.execSQL("CREATE TABLE extensionPackages" +
                   "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                   "packageID TEXT," +
                   "version TEXT," +
                   "name TEXT," +
                   "description TEXT," +
                   "sku TEXT," +
                   "type TEXT," +
                   "showOnBuyPage INTEGER," +
                   "imageURL TEXT," +
                   "copyright TEXT," +
                   "favorite INTEGER," +
                   "date TEXT," +
                   "localTimestamp INTEGER)");
    }

    /**
     * SQLiteOpenHelper calls this when the stored version is lower than the one passed to the
     * constructor. It changes the schema only when the target version is 2, by adding the
     * extensionPackages table; for any other target it only logs.
     */
    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        getLogger().info(String.format(Locale.US,"Upgrading db %d to %d", oldVersion, newVersion));

        if (newVersion == 2) {
            db.execSQL("CREATE TABLE extensionPackages" +
                    "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "packageID TEXT," +
                    "version TEXT," +
                    "name TEXT," +
                    "description TEXT," +
                    "sku TEXT," +
                    "type TEXT," +
                    "showOnBuyPage INTEGER," +
                    "imageURL TEXT," +
                    "copyright TEXT," +
                    "favorite INTEGER," +
                    "date TEXT," +
                    "localTimestamp INTEGER)");

        }
    }

    /**
     * Returns null when the current Bible has no book for the position, so callers must check the
     * result before running it. extensionColumns is inserted into the select list as written.
     * Example: a first-testament book at chapter index 2 and verse index 4 becomes chapter 3,
     * verse 5. The query then matches links for exactly 3:5, for all of chapter 3, for the whole
     * book, or any link with oldTestament=1.
     */
    public static String buildExtensionQuery(BiblePosition position, String extensionType, String extensionColumns) {
        Bible bible = Managers.get(Library.class).currentBible;
        Book book = bible.getBook(position);
        if (book != null) {
            String bookName = book.standardName;
            // The first entry in the Bible's testament list is taken as the old testament, which
            // decides which link flag column the query tests.
            boolean oldTestament = bible.getTestaments().indexOf(book.testament) == 0;
            String query = "select " +
                extensionColumns +
                " from extensions INNER JOIN extensionLinks";

            // The join condition sits in the where clause; the space added later yields "INNER
            // JOIN extensionLinks where ...".
            String where = "where (extensions._id=extensionLinks.extensionID) and ";
            // Positions are 0-based with -1 for none, while links are 1-based. So index 0 becomes
            // 1, and -1 stays -1 so it still matches whole-book or whole-chapter links.
            int chapter = (position.chapter > -1) ? position.chapter + 1 : -1;
            int verse = (position.verse > -1) ? position.verse + 1 : -1;
            if(bookName != null) {
                // Doubling single quotes keeps a name that contains an apostrophe inside the
                // quoted SQL literal.
                bookName = bookName.replace("'", "''");
            }
            StringBuilder queryBuilder = new StringBuilder();
            queryBuilder.append(" ((extensionLinks.book ='");
            queryBuilder.append(bookName);
            queryBuilder.append("' and extensionLinks.chapter=");
            queryBuilder.append(chapter);
            queryBuilder.append(" and extensionLinks.verse=");
            queryBuilder.append(verse);
            queryBuilder.append(") or (");
            queryBuilder.append((oldTestament ? "extensionLinks.oldTestament" : "extensionLinks.newTestament"));
            queryBuilder.append("=1) ");
            queryBuilder.append("or (extensionLinks.book ='");
            queryBuilder.append(bookName);
            queryBuilder.append("' and extensionLinks.chapter=-1 and extensionLinks.verse=-1)");
            // The chapter-wide clause is added only when the position has a chapter. With chapter
            // -1, the book-wide clause above already covers it.
            if (chapter > -1) {
                queryBuilder.append(" or (extensionLinks.book ='");
                queryBuilder.append(bookName);
                queryBuilder.append("' and extensionLinks.chapter =");
                queryBuilder.append(chapter);
                queryBuilder.append(" and extensionLinks.verse=-1)");
            }
            queryBuilder.append(")");
            where += queryBuilder.toString();
            // A null extensionType leaves subType unfiltered; otherwise only extensions with
            // exactly that subType match.
            if (extensionType != null) {
                extensionType = extensionType.replace("'", "''");
                where += " and extensions.subType ='" + extensionType + "'";
            }
            query += " " + where;
            return query;
        }
        return null;
    }

    public static String buildPositionQuery(BiblePosition position, String extensionType, String extensionColumns) {
        return buildExtensionQuery(position, extensionType, extensionColumns);
    }

    public static BibleExtension[] readExtensions(Cursor cursor) {
        return toExtensionArray(cursor);
    }

    public final void addExtension(BibleExtension extension) {
        saveExtension(extension);
    }

    /**
     * Closes the cursor in every case, including when an exception is thrown, so callers must not
     * use it afterwards. Rows are converted in cursor order by BibleExtension.fromCursor. An empty
     * cursor yields a zero-length array rather than null.
     */
    public static BibleExtension[] toExtensionArray(Cursor cursor) {
        ArrayList<BibleExtension> extensionList = null;

        try {
            int count = cursor.getCount();
            if (count > 0) {
                extensionList = new ArrayList<>(count);
                cursor.moveToFirst();
                do {
                    extensionList.add(BibleExtension.fromCursor(cursor));
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return extensionList != null ?
                extensionList.toArray(new BibleExtension[0]) :
                new BibleExtension[0];
    }


    /**
     * Synchronized so that the find-then-insert step and the link checks from two threads on this
     * helper instance cannot interleave. Returns without saving when no Library is registered with
     * Managers. Any exception is caught and logged, so callers get no failure signal, and the
     * extension row may already be written when link handling fails.
     */
    public final synchronized void saveExtension(BibleExtension updatedExtension) {
        if(Managers.get(Library.class) == null) {
            return;
        }
        try {
            int nt = 0;
            int ot = 0;
            // findExtensionId returns -1 both when no row matches and when its query fails, and
            // either case leads to an insert.
            long extensionID = findExtensionId(updatedExtension);
            ContentValues values = updatedExtension.toContentValues();
            SQLiteDatabase db = getWritableDatabase();
            if(extensionID > -1) {
                // Updates by the _id that was found. An update affecting 0 rows, or more than 1,
                // is only logged.
                int rowCount = db.update("extensions", values,"_id=?", new String[]{String.valueOf(extensionID)});
                if (rowCount == 0) {
                    getLogger().warn("Failed to update extension: " + values.toString());
                } else if (rowCount > 1) {
                    getLogger().warn("More than one row updated for extension [" + rowCount + " rows updated]: " + values.toString());

                }
            }
            else {
                // db.insert returns the new row id, or -1 on failure; -1 skips link creation
                // below.
                extensionID = db.insert("extensions", null, values);
            }
            //if the insert/update was successful
            if(extensionID > -1) {

                // Entries are split on semicolons, trimmed, and skipped when empty. Example: "OT;
                // Genesis 3; John 3:16; Ruth" gives the old-testament flag, a chapter position,
                // verse positions from VerseUtils, and a whole-book position, as long as the book
                // names are found.
                String[] locations = updatedExtension.bibleLocations.split("[;]");
                ArrayList<BiblePosition> positions = new ArrayList<>();
                Bible bible = Managers.get(Library.class).currentBible;
                for (String s : locations) {
                    s = s.trim();
                    if (!s.isEmpty()) {
                        boolean isChapter = false;
                        // A trailing colon, as in "Psalms 23:", marks a chapter reference. A
                        // reference with no colon that ends in a digit is also a chapter. A bare
                        // name is a whole book.
                        if (s.endsWith(":")) {
                            s = s.substring(0, s.length() - 1);
                            isChapter = true;
                        } else {
                            if ((!s.contains(":")) && (Character.isDigit(s.charAt(s.length() - 1)))) {
                                isChapter = true;
                            }
                        }
                        s = s.trim();
                        if (s.equalsIgnoreCase("ot") || s.equalsIgnoreCase("oldtestament")) {
                            ot = 1;
                        } else if (s.equalsIgnoreCase("nt") || s.equalsIgnoreCase("newtestament")) {
                            nt = 1;
                        } else if (isChapter) {
                            String number;
                            String book;
                            // The last space splits the book name from the chapter number, so "1
                            // Kings 2" gives book "1 Kings" and chapter 2.
                            int pos = s.lastIndexOf(' ');
                            if (pos > -1) {
                                book = s.substring(0, pos).trim();
                                number = s.substring(pos).trim();
                                try {
                                    int chapter = Integer.parseInt(number);
                                    BiblePosition biblePosition = bible.getPositionForBook(book);
                                    if (!biblePosition.isEmpty()) {
                                        // Chapter numbers in the text are 1-based and are stored
                                        // 0-based in the position; verse -1 marks the whole
                                        // chapter.
                                        biblePosition.chapter = chapter - 1;
                                        biblePosition.verse = -1;
                                        positions.add(biblePosition);
                                    } else {
                                        getLogger().warn("Bad Bible location: " + s);
                                    }
                                } catch (NumberFormatException nfe) {
                                    getLogger().warn("Bad Bible location: " + s);
                                }
                            } else {
                                getLogger().warn("Bad Bible location: " + s);
                            }
                        } else if ((s.contains(":")) && (Character.isDigit(s.charAt(s.length() - 1)))) {
                            ArrayList<BiblePosition> verses = VerseUtils.parseVerseReferences(s);
                            if (verses.size() > 0) {
                                positions.addAll(verses);
                            } else {
                                getLogger().warn("Bad Bible location: " + s);
                            }
                        } else {
                            BiblePosition biblePosition = bible.getPositionForBook(s);
                            if (!biblePosition.isEmpty()) {
                                biblePosition.chapter = -1;
                                biblePosition.verse = -1;
                                positions.add(biblePosition);
                            } else {
                                getLogger().warn("Bad Bible location: " + s);
                            }
                        }
                    }
                }

                // The ot and nt flags gathered from all entries share one link. insertLink writes
                // selected to oldTestament and pending to newTestament.
                if (nt != 0 || ot != 0) {
                    BibleExtensionLink link = new BibleExtensionLink(extensionID);
                    link.selected = ot == 1;
                    link.pending = nt == 1;
                    if(!linkExists(link)) {
                        insertLink(link);
                    }
                }

                // Each link stores the standard book name in note, the 1-based chapter in
                // sortOrder and the 1-based verse in status, with -1 for a whole chapter or book.
                // This matches the values buildExtensionQuery searches for. Positions whose book
                // is not found are skipped without logging.
                for (BiblePosition biblePosition : positions) {
                    BibleExtensionLink link = new BibleExtensionLink(extensionID);
                    Book book = bible.getBook(biblePosition);
                    if (book != null) {
                        link.note = book.standardName;
                        link.sortOrder = (biblePosition.chapter == -1) ? -1 : biblePosition.chapter + 1;
                        link.status = (biblePosition.verse == -1) ? -1 : biblePosition.verse + 1;
                        if(!linkExists(link)) {
                            insertLink(link);
                        }
                    }
                }
            }
        } catch(Exception e){
            getLogger().error("updateBibleExtension", e);
        }
    }


    /**
     * Looks up the package by packageID and updates that row if one exists, otherwise inserts a
     * new one. The try-with-resources closes the lookup cursor, and errors are logged rather than
     * rethrown.
     */
    public final void savePackage(BibleExtensionPackage fpkg) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            try (Cursor cursor = db.rawQuery("select * from extensionPackages where packageID =?", new String[]{fpkg.packageId})) {
                int count = cursor.getCount();
                if(count == 0) {
                    long id = db.insert("extensionPackages", null, fpkg.toContentValues());
                    if (id == -1) {
                        getLogger().error("Failed to insert package record for id :" + fpkg.packageId);
                    }
                }
                else {
                    cursor.moveToFirst();
                    cursor.getInt(0);
                    int result = db.update("extensionPackages", fpkg.toContentValues(), "packageID =?", new String[] {fpkg.packageId});
                    if(result == 0) {
                        getLogger().error("Failed to update package record for id :" + fpkg.packageId);
                    }
                }
            }
        }
        catch (Exception e){
            getLogger().error("error updating extension package", e);
        }
    }

    /**
     * The link fields map to columns as follows: linkId to extensionID, selected to oldTestament,
     * pending to newTestament, note to book, sortOrder to chapter and status to verse. The
     * booleans are stored as 1 or 0, which is what linkExists compares against. A failed insert is
     * only logged.
     */
    public final void insertLink(BibleExtensionLink link) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("extensionID", link.linkId);
        values.put("oldTestament", link.selected);
        values.put("newTestament", link.pending);
        values.put("book", link.note);
        values.put("chapter", link.sortOrder);
        values.put("verse", link.status);
        if(db.insert("extensionLinks", null, values) == -1) {
            getLogger().warn("Error adding link");
        }
    }

    /**
     * Compares every stored column of the link. The numbers are formatted into the SQL with
     * Locale.US so the digits stay ASCII, while the book name is bound as a query argument.
     */
    public final boolean linkExists(BibleExtensionLink link) {
        boolean result = false;
        SQLiteDatabase db = getReadableDatabase();
        int selected = link.selected ? 1 : 0;
        int pending = link.pending ? 1 : 0;
        String query = String.format(Locale.US, "select _id from extensionLinks" +
                        " where extensionID=%d and oldTestament=%d and newTestament=%d" +
                        " and book=? and chapter=%d and verse=%d"
                , link.linkId, selected, pending, link.sortOrder, link.status);
        Cursor cursor = db.rawQuery(query, new String[]{link.note});
        if(cursor != null) {
            try {
                result = cursor.getCount() > 0;
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Identifies an extension by type, subType, itemId and extensionSourceID together. When
     * several rows match, it warns and returns the first row's _id. It returns -1 when nothing
     * matches or the query fails.
     */
    public final int findExtensionId(BibleExtension info) {
        int result = -1;
        SQLiteDatabase db = getReadableDatabase();
        try {
            String query = "select _id from extensions" +
                    " where type=? and subType=? and itemId=? and extensionSourceID=?";
            Cursor cursor = db.rawQuery(query, new String[]{info.type, info.subType, info.itemId, info.extensionSourceId});
            try {
                int count = cursor.getCount();
                if (count > 0) {
                    cursor.moveToFirst();
                    result = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                    if(count > 1) {
                        getLogger().warn(count + 
                                " bible extensions match the extension query: " +
                                " where type=? and subType=? and itemId=? and extensionSourceID=? : returning 1st match");
                    }
                }
            } finally {
                cursor.close();
            }
        } catch(Exception e) {
            getLogger().error("error getting extension id", e);
        }

        return result;
    }

}
