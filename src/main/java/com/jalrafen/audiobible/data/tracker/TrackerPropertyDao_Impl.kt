/*
 * Keeps tracker settings as name-value rows in the properties table. getProperty reads the first
 * row with a given name. doInsertProperty, doUpdateProperty and deleteProperty each write one
 * entity through its adapter inside a writable transaction. setProperty runs the interface's
 * default body inside runInTransaction, so its steps commit or roll back together.
 */
package com.jalrafen.audiobible.data.tracker

import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement

/**
 * TrackerPropertyDao on the hand-written adapters. Every Properties column is NOT NULL.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName", "FunctionName")
internal class TrackerPropertyDao_Impl(
  __db: RoomDatabase,
) : TrackerPropertyDao {
  private val __db: RoomDatabase = __db

  private val __insertAdapterOfTrackerProperty: TrackerPropertyInsertAdapter = TrackerPropertyInsertAdapter()

  private val __updateAdapterOfTrackerProperty: TrackerPropertyUpdateAdapter = TrackerPropertyUpdateAdapter()

  private val __deleteAdapterOfTrackerProperty: TrackerPropertyDeleteAdapter = TrackerPropertyDeleteAdapter()

  override fun getProperty(name: String): TrackerProperty? {
    // SQLite ignores case in table names, so properties here is the same table as Properties.
    val _sql: String = "SELECT * FROM properties WHERE name=? LIMIT 1"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, name)
        if (_stmt.step()) {
          // getText is called without null checks and relies on the NOT NULL columns; no row gives
          // null below.
          TrackerProperty(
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

  override fun doInsertProperty(property: TrackerProperty): Long = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfTrackerProperty.insertAndReturnId(_connection, property)
  }

  override fun doUpdateProperty(property: TrackerProperty): Unit = performBlocking(__db, false, true) { _connection ->
    __updateAdapterOfTrackerProperty.handle(_connection, property)
  }

  /**
   * The delete adapter receives the whole entity.
   */
  override fun deleteProperty(property: TrackerProperty): Unit = performBlocking(__db, false, true) { _connection ->
    __deleteAdapterOfTrackerProperty.handle(_connection, property)
  }

  override fun setProperty(name: String, value: String) {
    // super.setProperty is the interface's default body; the transaction means a failure part way
    // through leaves the table as it was.
    __db.runInTransaction { super.setProperty(name, value) }
  }
}
