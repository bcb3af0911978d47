/*
 * Reads and writes tracker rows in TrackerInfo. Blocking reads run through performBlocking without
 * a transaction, and writes run inside one through the insert, delete and update adapters. The
 * observe methods instead build flows with createFlow that watch the TrackerInfo table and rerun
 * their query whenever it changes. Each row is mapped by __readTrackerInfo. upsert runs the
 * interface's default body in one transaction and returns the ID that body produces.
 */
package com.jalrafen.audiobible.data.tracker

import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow

/**
 * TrackerInfoDao on the hand-written adapters. The observe* queries emit again after every write
 * to TrackerInfo. Booleans are stored as 1 or 0 and a NULL stays null.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName", "FunctionName")
internal class TrackerInfoDao_Impl(
  __db: RoomDatabase,
) : TrackerInfoDao {
  private val __db: RoomDatabase = __db

  private val __insertAdapterOfTrackerInfo: TrackerInfoInsertAdapter = TrackerInfoInsertAdapter()

  private val __deleteAdapterOfTrackerInfo: TrackerInfoDeleteAdapter = TrackerInfoDeleteAdapter()

  private val __updateAdapterOfTrackerInfo: TrackerInfoUpdateAdapter = TrackerInfoUpdateAdapter()

  /**
   * Each emission is a fresh list of every row, including rows marked isGone; no filter is
   * applied.
   */
  override fun observeAll(): Flow<List<TrackerInfo>> {
    val _sql: String = "SELECT * FROM TrackerInfo"
    // The false runs the query outside a transaction, and the array names the tables whose changes
    // make the flow query again.
    return createFlow(__db, false, arrayOf("TrackerInfo")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<TrackerInfo> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__readTrackerInfo(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same query as findById, but a missing row becomes an IllegalStateException instead of null.
   */
  override fun getById(id: Long): TrackerInfo = findById(id)
      ?: throw IllegalStateException("The query result was empty, but expected a single row to return a NON-NULL object of type <TrackerInfo>.")

  override fun findById(id: Long): TrackerInfo? {
    val _sql: String = "SELECT * FROM TrackerInfo WHERE ID = ? LIMIT 1"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, id)
        if (_stmt.step()) __readTrackerInfo(_stmt) else null
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits null while no row has this ID, e.g. after the tracker is deleted, and the flow stays
   * open to emit again on later changes.
   */
  override fun observeById(id: Long): Flow<TrackerInfo?> {
    val _sql: String = "SELECT * FROM TrackerInfo WHERE ID = ? LIMIT 1"
    return createFlow(__db, false, arrayOf("TrackerInfo")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, id)
        if (_stmt.step()) __readTrackerInfo(_stmt) else null
      } finally {
        _stmt.close()
      }
    }
  }

  override fun getByGoneStatus(isGone: Boolean): List<TrackerInfo> {
    val _sql: String = "SELECT * FROM TrackerInfo WHERE isGone = ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The flag is bound as 1 or 0, so a row whose isGone is NULL matches neither
        // getByGoneStatus(true) nor getByGoneStatus(false).
        _stmt.bindLong(1, if (isGone) 1L else 0L)
        val _result: MutableList<TrackerInfo> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__readTrackerInfo(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  override fun insert(trackerInfo: TrackerInfo): Long = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfTrackerInfo.insertAndReturnId(_connection, trackerInfo)
  }

  override fun delete(trackerInfo: TrackerInfo): Unit = performBlocking(__db, false, true) { _connection ->
    __deleteAdapterOfTrackerInfo.handle(_connection, trackerInfo)
  }

  override fun update(trackerInfo: TrackerInfo): Unit = performBlocking(__db, false, true) { _connection ->
    __updateAdapterOfTrackerInfo.handle(_connection, trackerInfo)
  }

  override fun upsert(trackerInfo: TrackerInfo): Long {
    // runInTransaction is given a block with no result here, so the ID the default upsert returns
    // is carried out through this variable.
    var _id = 0L
    __db.runInTransaction { _id = super.upsert(trackerInfo) }
    return _id
  }

  /**
   * Columns are found by name, and a missing one throws. Only ID skips the null check. The
   * arguments follow TrackerInfo's constructor order.
   */
  private fun __readTrackerInfo(_stmt: SQLiteStatement): TrackerInfo {
    fun text(column: String): String? {
      val _index: Int = getColumnIndexOrThrow(_stmt, column)
      return if (_stmt.isNull(_index)) null else _stmt.getText(_index)
    }
    fun number(column: String): Int? {
      val _index: Int = getColumnIndexOrThrow(_stmt, column)
      // Flags are read through this as well and then compared with zero, so a stored 2 also reads
      // as true.
      return if (_stmt.isNull(_index)) null else _stmt.getLong(_index).toInt()
    }
    return TrackerInfo(
      _stmt.getLong(getColumnIndexOrThrow(_stmt, "ID")),
      text("translation"),
      text("template"),
      number("isGone")?.let { it != 0 },
      number("isActive")?.let { it != 0 },
      number("completed")?.let { it != 0 },
      number("autoCreated")?.let { it != 0 },
      number("position"),
      number("bookCount"),
      text("serverID"),
      text("name"),
      number("requiresSync")?.let { it != 0 },
      text("timestamp"),
    )
  }
}
