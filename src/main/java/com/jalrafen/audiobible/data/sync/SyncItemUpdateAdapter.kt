/*
 * Binds a SyncItem to an UPDATE that rewrites all eleven columns of the row whose ID matches the
 * item's ID. Fields are bound as in SyncItemInsertAdapter, plus a twelfth parameter for the WHERE
 * clause.
 */
package com.jalrafen.audiobible.data.sync

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

/** @suppress */
@Suppress("ClassName", "LocalVariableName", "MemberVisibilityCanBePrivate", "PrivatePropertyName", "RedundantSuppression", "PropertyName")
public class SyncItemUpdateAdapter : EntityDeleteOrUpdateAdapter<SyncItem>() {
  /**
   * ID appears twice: SET ID = ? and WHERE ID = ? get the same value, so the key never changes. OR
   * ABORT rolls back this statement and raises an error on a constraint failure. An item whose ID
   * matches no row changes nothing.
   */
  override fun createQuery(): String =
      "UPDATE OR ABORT `SyncItems` SET `ID` = ?,`data` = ?,`file` = ?,`isGone` = ?,`itemID` = ?,`itemType` = ?,`localFilename` = ?,`name` = ?,`requiresSync` = ?,`tags` = ?,`timestamp` = ? WHERE `ID` = ?"

  override fun bind(statement: SQLiteStatement, entity: SyncItem) {
    // There is no nullif here, so an item with ID 0 binds 0 and matches no row.
    statement.bindLong(1, entity.ID)
    val _tmpdata: String? = entity.data
    if (_tmpdata == null) {
      statement.bindNull(2)
    } else {
      statement.bindText(2, _tmpdata)
    }
    // true, false and null become 1, 0 and NULL, as in the insert adapter.
    val _tmp: Int?
    val _tmpValue: Boolean? = entity.file
    if (_tmpValue == null) {
      _tmp = null
    } else {
      _tmp = if (_tmpValue) 1 else 0
    }
    if (_tmp == null) {
      statement.bindNull(3)
    } else {
      statement.bindLong(3, _tmp.toLong())
    }
    val _tmp_1: Int?
    val _tmpValue_1: Boolean? = entity.isGone
    if (_tmpValue_1 == null) {
      _tmp_1 = null
    } else {
      _tmp_1 = if (_tmpValue_1) 1 else 0
    }
    if (_tmp_1 == null) {
      statement.bindNull(4)
    } else {
      statement.bindLong(4, _tmp_1.toLong())
    }
    val _tmpitemID: String? = entity.itemID
    if (_tmpitemID == null) {
      statement.bindNull(5)
    } else {
      statement.bindText(5, _tmpitemID)
    }
    val _tmpitemType: String? = entity.itemType
    if (_tmpitemType == null) {
      statement.bindNull(6)
    } else {
      statement.bindText(6, _tmpitemType)
    }
    val _tmplocalFilename: String? = entity.localFilename
    if (_tmplocalFilename == null) {
      statement.bindNull(7)
    } else {
      statement.bindText(7, _tmplocalFilename)
    }
    val _tmpname: String? = entity.name
    if (_tmpname == null) {
      statement.bindNull(8)
    } else {
      statement.bindText(8, _tmpname)
    }
    val _tmp_2: Int?
    val _tmpValue_2: Boolean? = entity.requiresSync
    if (_tmpValue_2 == null) {
      _tmp_2 = null
    } else {
      _tmp_2 = if (_tmpValue_2) 1 else 0
    }
    if (_tmp_2 == null) {
      statement.bindNull(9)
    } else {
      statement.bindLong(9, _tmp_2.toLong())
    }
    val _tmptags: String? = entity.tags
    if (_tmptags == null) {
      statement.bindNull(10)
    } else {
      statement.bindText(10, _tmptags)
    }
    val _tmptimestamp: String? = entity.timestamp
    if (_tmptimestamp == null) {
      statement.bindNull(11)
    } else {
      statement.bindText(11, _tmptimestamp)
    }
    // The WHERE parameter: for an item with ID 5, the statement touches only row 5.
    statement.bindLong(12, entity.ID)
  }
}
