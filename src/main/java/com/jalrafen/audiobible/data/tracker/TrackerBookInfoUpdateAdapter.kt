/*
 * Builds and binds the update statement that rewrites every column of one TrackerBookInfo row,
 * chosen by its ID. The first nine placeholders use the same bindings and order as the insert
 * statement. The tenth binds the ID again for the WHERE clause.
 */
package com.jalrafen.audiobible.data.tracker

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

public class TrackerBookInfoUpdateAdapter : EntityDeleteOrUpdateAdapter<TrackerBookInfo>() {
  /**
   * OR ABORT stops the statement at a constraint violation and undoes its changes. If no row has
   * the given ID, nothing is updated.
   */
  protected override fun createQuery(): String =
      "UPDATE OR ABORT `TrackerBookInfo` SET `ID` = ?,`localTrackerID` = ?,`completed` = ?,`book` = ?,`chapterCount` = ?,`chapterFlags` = ?,`serverID` = ?,`requiresSync` = ?,`timestamp` = ? WHERE `ID` = ?"

  /**
   * Booleans are stored as 1 or 0, and nullable fields bind NULL, in the same nine-column order as
   * the SET list.
   */
  protected override fun bind(statement: SQLiteStatement, entity: TrackerBookInfo) {
    statement.bindLong(1, entity.ID)
    statement.bindLong(2, entity.localTrackerID)
    val _tmpCompleted: Int? = entity.completed?.let { if (it) 1 else 0 }
    if (_tmpCompleted == null) {
      statement.bindNull(3)
    } else {
      statement.bindLong(3, _tmpCompleted.toLong())
    }
    val _tmpBook: Int? = entity.book
    if (_tmpBook == null) {
      statement.bindNull(4)
    } else {
      statement.bindLong(4, _tmpBook.toLong())
    }
    val _tmpChapterCount: Int? = entity.chapterCount
    if (_tmpChapterCount == null) {
      statement.bindNull(5)
    } else {
      statement.bindLong(5, _tmpChapterCount.toLong())
    }
    val _tmpChapterFlags: String? = entity.chapterFlags
    if (_tmpChapterFlags == null) {
      statement.bindNull(6)
    } else {
      statement.bindText(6, _tmpChapterFlags)
    }
    val _tmpServerId: String? = entity.serverID
    if (_tmpServerId == null) {
      statement.bindNull(7)
    } else {
      statement.bindText(7, _tmpServerId)
    }
    val _tmpRequiresSync: Int? = entity.requiresSync?.let { if (it) 1 else 0 }
    if (_tmpRequiresSync == null) {
      statement.bindNull(8)
    } else {
      statement.bindLong(8, _tmpRequiresSync.toLong())
    }
    val _tmpTimestamp: String? = entity.timestamp
    if (_tmpTimestamp == null) {
      statement.bindNull(9)
    } else {
      statement.bindText(9, _tmpTimestamp)
    }
    // Binding the same ID here finds the row by its current key, so an entity with ID 7 rewrites
    // row 7 and keeps its key.
    statement.bindLong(10, entity.ID)
  }
}
