/*
 * Keeps the per-book progress rows of reading trackers in TrackerBookInfo, keyed by book number
 * and the local tracker row ID. Writes go through the adapters inside performBlocking as writable
 * transactions. Reads run read-only without a transaction: they bind the numbers, map each row
 * with __readTrackerBookInfo and close the statement in finally.
 */
package com.jalrafen.audiobible.data.tracker

import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement

/**
 * TrackerBookInfoDao on the hand-written adapters. Booleans are stored as 1 or 0 and a NULL stays
 * null.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName", "FunctionName")
internal class TrackerBookInfoDao_Impl(
  __db: RoomDatabase,
) : TrackerBookInfoDao {
  private val __db: RoomDatabase = __db

  private val __insertAdapterOfTrackerBookInfo: TrackerBookInfoInsertAdapter = TrackerBookInfoInsertAdapter()

  private val __updateAdapterOfTrackerBookInfo: TrackerBookInfoUpdateAdapter = TrackerBookInfoUpdateAdapter()

  override fun insert(bookInfo: TrackerBookInfo): Long = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfTrackerBookInfo.insertAndReturnId(_connection, bookInfo)
  }

  override fun findByBookAndTrackerId(book: Int, trackerId: Long): TrackerBookInfo? {
    // With LIMIT 1, if several rows share a book and tracker, SQLite decides which one comes back;
    // no row gives null.
    val _sql: String = "SELECT * FROM TrackerBookInfo WHERE book == ? AND localTrackerID == ? LIMIT 1"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The Int is widened because the statement binds integers only as Long.
        _stmt.bindLong(1, book.toLong())
        _stmt.bindLong(2, trackerId)
        if (_stmt.step()) __readTrackerBookInfo(_stmt) else null
      } finally {
        _stmt.close()
      }
    }
  }

  override fun findByTrackerId(trackerId: Long): List<TrackerBookInfo> {
    // ORDER BY book returns the rows in book order, e.g. 1, 2, 3, whatever order they were
    // inserted in; an unknown tracker gives an empty list.
    val _sql: String = "SELECT * FROM TrackerBookInfo WHERE localTrackerID == ? ORDER BY book ASC"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, trackerId)
        val _result: MutableList<TrackerBookInfo> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__readTrackerBookInfo(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  override fun update(bookInfo: TrackerBookInfo): Unit = performBlocking(__db, false, true) { _connection ->
    __updateAdapterOfTrackerBookInfo.handle(_connection, bookInfo)
  }

  private fun __readTrackerBookInfo(_stmt: SQLiteStatement): TrackerBookInfo {
    fun text(column: String): String? {
      val _index: Int = getColumnIndexOrThrow(_stmt, column)
      return if (_stmt.isNull(_index)) null else _stmt.getText(_index)
    }
    fun number(column: String): Int? {
      val _index: Int = getColumnIndexOrThrow(_stmt, column)
      // toInt keeps the low 32 bits of the stored 64-bit integer.
      return if (_stmt.isNull(_index)) null else _stmt.getLong(_index).toInt()
    }
    // ID and localTrackerID are read with getLong and no null check, unlike the other columns. The
    // flags come from number, so any nonzero value is true. The arguments follow TrackerBookInfo's
    // constructor order.
    return TrackerBookInfo(
      _stmt.getLong(getColumnIndexOrThrow(_stmt, "ID")),
      _stmt.getLong(getColumnIndexOrThrow(_stmt, "localTrackerID")),
      number("completed")?.let { it != 0 },
      number("book"),
      number("chapterCount"),
      text("chapterFlags"),
      text("serverID"),
      number("requiresSync")?.let { it != 0 },
      text("timestamp"),
    )
  }
}
