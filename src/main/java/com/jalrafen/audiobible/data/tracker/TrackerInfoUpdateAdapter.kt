/*
 * Binds every field of a TrackerInfo entity into an UPDATE of the row with the same ID: positions
 * 1 to 13 fill the SET list, and position 14 fills the WHERE clause. All columns are overwritten,
 * so a null property clears its column rather than keeping the stored value.
 */
package com.jalrafen.audiobible.data.tracker

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

@Suppress(
    "UNCHECKED_CAST",
    "RedundantVisibilityModifier",
    "UNUSED_PARAMETER",
    "DEPRECATION",
    "REDUNDANT_PROJECTION",
    "REMOVAL"
)
public class TrackerInfoUpdateAdapter : EntityDeleteOrUpdateAdapter<TrackerInfo>() {
  /**
   * OR ABORT backs out this statement and raises an error on a constraint violation; an ID that
   * matches no row updates nothing and raises no error.
   */
  protected override fun createQuery(): String =
      "UPDATE OR ABORT `TrackerInfo` SET `ID` = ?,`translation` = ?,`template` = ?,`isGone` = ?,`isActive` = ?,`completed` = ?,`autoCreated` = ?,`position` = ?,`bookCount` = ?,`serverID` = ?,`name` = ?,`requiresSync` = ?,`timestamp` = ? WHERE `ID` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: TrackerInfo) {
    // The ID bound to SET ID is the same one bound to the WHERE clause, so the key never changes
    // through this adapter.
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
    // As in the insert adapter, null binds NULL, true binds 1 and false binds 0, so both adapters
    // write Booleans the same way; the pattern repeats for the other Boolean fields.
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
    val _tmpTimestamp: String? = entity.timestamp
    if (_tmpTimestamp == null) {
      statement.bindNull(13)
    } else {
      statement.bindText(13, _tmpTimestamp)
    }
    // Position 14 is the WHERE ID = ? placeholder. For an entity with ID 7, positions 1 and 14
    // both receive 7, so row 7 is rewritten in place.
    statement.bindLong(14, entity.ID)
  }
}
