/*
 * Keeps items of type T in a SQLite file and converts query rows into items. Subclasses call
 * openDatabase with a file path first, then use the query and write helpers, and createItem turns
 * each row into an item. openDatabase chooses its hook by whether the file existed beforehand, so
 * schema setup can go in onDatabaseCreated and later checks in onDatabaseOpened.
 */
package com.jalrafen.audiobible.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalrafen.audiobible.util.FileUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class DatabaseManager<T> implements IManager {
    private SQLiteDatabase _database;

    protected void openDatabase(String database) {
        // Existence is checked before opening because openOrCreateDatabase makes the file, which
        // would hide that it is new; parent folders are made only in that case.
        boolean create = !FileUtils.exists(database);

        if (create)
            FileUtils.mkdir(FileUtils.getParentDir(database));

        _database = SQLiteDatabase.openOrCreateDatabase(database, null);

        if (create)
            onDatabaseCreated();
        else
            onDatabaseOpened();
    }

    protected void onDatabaseOpened() {
    }
    protected void onDatabaseCreated() {
    }

    protected boolean isOpened() {
        // Stays false until openDatabase has run, and the other helpers use _database without
        // checking it.
        return _database != null;
    }

    protected void execSQL(String sql) {
        _database.execSQL(sql);
    }

    protected final List<T> getAll(String table, String[] columns, String where, String[] whereArgs) {
        ArrayList<T> items = new ArrayList<T>();

        Cursor cursor = _database.query(table, columns, where, whereArgs, null, null, null);

        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                ContentValues values = new ContentValues();
                // Only string and integer columns are copied, with integers stored as long; null,
                // float and blob columns are left out, so createItem has to cope with missing
                // keys.
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    if (cursor.getType(i) == Cursor.FIELD_TYPE_STRING)
                        values.put(cursor.getColumnName(i), cursor.getString(i));
                    else if (cursor.getType(i) == Cursor.FIELD_TYPE_INTEGER)
                        values.put(cursor.getColumnName(i), cursor.getLong(i));
                }

                T item = createItem(values);

                items.add(item);
            }
        }

        cursor.close();

        return items;
    }

    protected final long insertItem(String table, ContentValues values) {
        // Returns the new row id, or -1 when a constraint conflict makes SQLite skip the row under
        // CONFLICT_IGNORE.
        return _database.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Returns the number of rows changed, as removeItem does for rows deleted; a null where clause
     * affects the whole table.
     */
    protected final int updateItem(String table, ContentValues values, String where, String[] whereArgs) {
        return _database.update(table, values, where, whereArgs);
    }

    protected final int removeItem(String table, String where, String[] whereArgs) {
        return _database.delete(table, where, whereArgs);
    }

    protected abstract T createItem(ContentValues values);
}
