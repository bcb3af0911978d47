/*
 * Reads and writes SyncItems rows. Inserts and updates pass the entity to the adapter objects
 * inside performBlocking as a writable transaction. Queries run read-only without a transaction:
 * they prepare a statement, bind parameters by position, step through the rows and turn each into
 * a SyncItem with __readSyncItem. The statement is closed in finally, even when mapping throws.
 * save runs the interface's default body inside one database transaction.
 */
package com.jalrafen.audiobible.data.sync

import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement

/**
 * SyncItemDao on the hand-written adapters. Reads map every column of SyncItems by name; booleans
 * are stored as 1 or 0 and a NULL stays null.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName", "FunctionName")
public class SyncItemDao_Impl(
  __db: RoomDatabase,
) : SyncItemDao {
  private val __db: RoomDatabase = __db

  private val __insertAdapterOfSyncItem: SyncItemInsertAdapter = SyncItemInsertAdapter()

  private val __updateAdapterOfSyncItem: SyncItemUpdateAdapter = SyncItemUpdateAdapter()

  /**
   * Returns the row ID that the insert adapter reports for the new row.
   */
  public override fun insert(syncItem: SyncItem): Long = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfSyncItem.insertAndReturnId(_connection, syncItem)
  }

  public override fun update(syncItem: SyncItem): Unit = performBlocking(__db, false, true) { _connection ->
    __updateAdapterOfSyncItem.handle(_connection, syncItem)
  }

  public override fun save(syncItem: SyncItem) {
    // super.save is the interface's default body; inside runInTransaction, whatever it reads and
    // writes commits or rolls back as one unit.
    __db.runInTransaction { super.save(syncItem) }
  }

  public override fun findByTypeAndName(itemType: String, name: String): SyncItem? {
    val _sql: String = "SELECT * FROM SyncItems WHERE itemType = ? and name = ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, itemType)
        _stmt.bindText(2, name)
        // Only the first matching row is read, so a second row with the same type and name is
        // ignored; no match gives null.
        if (_stmt.step()) __readSyncItem(_stmt) else null
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * This body returns an empty list, not null, when no row has the type, even though the return
   * type is nullable.
   */
  public override fun getAllByType(itemType: String): List<SyncItem>? {
    val _sql: String = "SELECT * FROM SyncItems WHERE itemType = ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, itemType)
        val _result: MutableList<SyncItem> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__readSyncItem(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Columns are found by name, so their order in SELECT * does not matter, but a missing column
   * makes getColumnIndexOrThrow throw. The arguments are positional and must follow SyncItem's
   * constructor order.
   */
  private fun __readSyncItem(_stmt: SQLiteStatement): SyncItem {
    fun text(column: String): String? {
      val _index: Int = getColumnIndexOrThrow(_stmt, column)
      return if (_stmt.isNull(_index)) null else _stmt.getText(_index)
    }
    fun flag(column: String): Boolean? {
      val _index: Int = getColumnIndexOrThrow(_stmt, column)
      // Only zero reads as false: a stored 1 or 2 gives true, 0 gives false.
      return if (_stmt.isNull(_index)) null else _stmt.getLong(_index).toInt() != 0
    }
    return SyncItem(
      _stmt.getLong(getColumnIndexOrThrow(_stmt, "ID")),
      text("data"),
      flag("file"),
      flag("isGone"),
      text("itemID"),
      text("itemType"),
      text("localFilename"),
      text("name"),
      flag("requiresSync"),
      text("tags"),
      text("timestamp"),
    )
  }
}
