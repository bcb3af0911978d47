/*
 * Binds a TrackerInfo entity into an INSERT OR IGNORE statement, with its thirteen properties at
 * positions 1 to 13 in the same order as the column list. Nullable values become SQL NULL, and
 * Booleans become 1 or 0, matching the INTEGER columns the schema expects.
 */
package com.jalrafen.audiobible.data.tracker

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

@Suppress(
    "UNCHECKED_CAST",
    "RedundantVisibilityModifier",
    "UNUSED_PARAMETER",
    "DEPRECATION",
    "REDUNDANT_PROJECTION",
    "REMOVAL"
)
public class TrackerInfoInsertAdapter : EntityInsertAdapter<TrackerInfo>() {
  /**
   * nullif(?, 0) turns an ID of 0 into NULL, so SQLite assigns the next AUTOINCREMENT value. Any
   * other ID is inserted as given, and if that ID already exists, OR IGNORE skips the row instead
   * of raising an error.
   */
  protected override fun createQuery(): String =
      "INSERT OR IGNORE INTO `TrackerInfo` (`ID`,`translation`,`template`,`isGone`,`isActive`,`completed`,`autoCreated`,`position`,`bookCount`,`serverID`,`name`,`requiresSync`,`timestamp`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: TrackerInfo) {
    // The ID is bound as it is; the step that turns 0 into NULL happens in the SQL, not here.
    statement.bindLong(1, entity.ID)
    val _tmpTranslation: String? = entity.translation
    if (_tmpTranslation == null) {
      statement.bindNull(2)
    } else {
      statement.bindText(2, _tmpTranslation)
    }
    val _tmpTemplate: String? = entity.template
    if (_tmpTemplate == null) {
      statement.bindNull(3)
    } else {
      statement.bindText(3, _tmpTemplate)
    }
    // A three-way mapping: null stays NULL, true binds 1 and false binds 0. The same pattern
    // repeats for isActive, completed, autoCreated and requiresSync.
    val _tmpIsGone: Boolean? = entity.isGone
    val _tmp: Int?
    _tmp = if (_tmpIsGone == null) {
      null
    } else {
      if (_tmpIsGone) 1 else 0
    }
    if (_tmp == null) {
      statement.bindNull(4)
    } else {
      statement.bindLong(4, _tmp.toLong())
    }
    val _tmpIsActive: Boolean? = entity.isActive
    val _tmp_1: Int?
    _tmp_1 = if (_tmpIsActive == null) {
      null
    } else {
      if (_tmpIsActive) 1 else 0
    }
    if (_tmp_1 == null) {
      statement.bindNull(5)
    } else {
      statement.bindLong(5, _tmp_1.toLong())
    }
    val _tmpCompleted: Boolean? = entity.completed
    val _tmp_2: Int?
    _tmp_2 = if (_tmpCompleted == null) {
      null
    } else {
      if (_tmpCompleted) 1 else 0
    }
    if (_tmp_2 == null) {
      statement.bindNull(6)
    } else {
      statement.bindLong(6, _tmp_2.toLong())
    }
    val _tmpAutoCreated: Boolean? = entity.autoCreated
    val _tmp_3: Int?
    _tmp_3 = if (_tmpAutoCreated == null) {
      null
    } else {
      if (_tmpAutoCreated) 1 else 0
    }
    if (_tmp_3 == null) {
      statement.bindNull(7)
    } else {
      statement.bindLong(7, _tmp_3.toLong())
    }
    // Int values are widened with toLong for bindLong, and null binds NULL.
    val _tmpPosition: Int? = entity.position
    if (_tmpPosition == null) {
      statement.bindNull(8)
    } else {
      statement.bindLong(8, _tmpPosition.toLong())
    }
    val _tmpBookCount: Int? = entity.bookCount
    if (_tmpBookCount == null) {
      statement.bindNull(9)
    } else {
      statement.bindLong(9, _tmpBookCount.toLong())
    }
    val _tmpServerId: String? = entity.serverID
    if (_tmpServerId == null) {
      statement.bindNull(10)
    } else {
      statement.bindText(10, _tmpServerId)
    }
    val _tmpName: String? = entity.name
    if (_tmpName == null) {
      statement.bindNull(11)
    } else {
      statement.bindText(11, _tmpName)
    }
    val _tmpRequiresSync: Boolean? = entity.requiresSync
    val _tmp_4: Int?
    _tmp_4 = if (_tmpRequiresSync == null) {
      null
    } else {
      if (_tmpRequiresSync) 1 else 0
    }
    if (_tmp_4 == null) {
      statement.bindNull(12)
    } else {
      statement.bindLong(12, _tmp_4.toLong())
    }
    // Position 13 is the last one; a new column needs its own placeholder and a binding at the
    // matching position here.
    val _tmpTimestamp: String? = entity.timestamp
    if (_tmpTimestamp == null) {
      statement.bindNull(13)
    } else {
      statement.bindText(13, _tmpTimestamp)
    }
  }
}
