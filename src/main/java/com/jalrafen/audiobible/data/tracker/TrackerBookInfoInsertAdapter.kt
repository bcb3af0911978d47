/*
 * Builds and binds the insert statement for a TrackerBookInfo row. The query lists the nine
 * columns, and bind fills the placeholders in that same order from the entity's fields. Nullable
 * values are bound as SQL NULL rather than skipped.
 */
package com.jalrafen.audiobible.data.tracker

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class TrackerBookInfoInsertAdapter : EntityInsertAdapter<TrackerBookInfo>() {
  protected override fun createQuery(): String =
      "INSERT OR IGNORE INTO `TrackerBookInfo` (`ID`,`localTrackerID`,`completed`,`book`,`chapterCount`,`chapterFlags`,`serverID`,`requiresSync`,`timestamp`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)"

  /**
   * Placeholder indices 1 to 9 must follow the column order in createQuery, since a shifted index
   * writes values into the wrong columns.
   */
  protected override fun bind(statement: SQLiteStatement, entity: TrackerBookInfo) {
    statement.bindLong(1, entity.ID)
    statement.bindLong(2, entity.localTrackerID)
    // Booleans are stored as 1 or 0, and a null Boolean stays NULL, so true becomes 1 and null
    // binds NULL.
    val _tmpCompleted: Int? = entity.completed?.let { if (it) 1 else 0 }
    if (_tmpCompleted == null) {
      statement.bindNull(3)
    } else {
      statement.bindLong(3, _tmpCompleted.toLong())
    }
    // Int columns are widened to Long for binding, and null book, chapter count or later text
    // fields bind NULL.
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
  }
}
