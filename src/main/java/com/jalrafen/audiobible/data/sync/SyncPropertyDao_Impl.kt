/*
 * Keeps name-value settings for the sync layer in the Properties table. getProperty reads one row
 * by name. insert and update hand the entity to the adapters inside a writable transaction.
 * saveValue runs the interface's default body inside runInTransaction, so whatever it reads and
 * writes commits or rolls back as one unit.
 */
package com.jalrafen.audiobible.data.sync

import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement

/**
 * SyncPropertyDao on the hand-written adapters. Every Properties column is NOT NULL.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName", "FunctionName")
public class SyncPropertyDao_Impl(
  __db: RoomDatabase,
) : SyncPropertyDao {
  private val __db: RoomDatabase = __db

  private val __insertAdapterOfSyncProperty: SyncPropertyInsertAdapter = SyncPropertyInsertAdapter()

  private val __updateAdapterOfSyncProperty: SyncPropertyUpdateAdapter = SyncPropertyUpdateAdapter()

  public override fun saveValue(name: String, value: String) {
    __db.runInTransaction { super.saveValue(name, value) }
  }

  public override fun insert(property: SyncProperty): Long = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfSyncProperty.insertAndReturnId(_connection, property)
  }

  public override fun update(property: SyncProperty): Unit = performBlocking(__db, false, true) { _connection ->
    __updateAdapterOfSyncProperty.handle(_connection, property)
  }

  public override fun getProperty(name: String): SyncProperty? {
    // The query has no LIMIT, but only the first row is stepped, so any further row with the same
    // name is ignored.
    val _sql: String = "SELECT * FROM Properties where name = ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, name)
        if (_stmt.step()) {
          // getText is called without null checks and relies on the NOT NULL columns; no matching
          // row gives null below.
          SyncProperty(
            _stmt.getLong(getColumnIndexOrThrow(_stmt, "ID")),
            _stmt.getText(getColumnIndexOrThrow(_stmt, "name")),
            _stmt.getText(getColumnIndexOrThrow(_stmt, "value")),
          )
        } else {
          null
        }
      } finally {
        _stmt.close()
      }
    }
  }
}
