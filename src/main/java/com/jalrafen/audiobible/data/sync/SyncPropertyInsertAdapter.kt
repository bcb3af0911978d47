/*
 * Binds a SyncProperty to an INSERT OR IGNORE into Properties; name and value are bound directly
 * because both are non-null.
 */
package com.jalrafen.audiobible.data.sync

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

/** @suppress */
@Suppress("ClassName", "LocalVariableName", "MemberVisibilityCanBePrivate", "PrivatePropertyName", "RedundantSuppression", "PropertyName")
public class SyncPropertyInsertAdapter : EntityInsertAdapter<SyncProperty>() {
  /**
   * nullif(?, 0) gives ID 0 a new ID, while an ID that already exists makes OR IGNORE skip the
   * row, leaving it unchanged.
   */
  override fun createQuery(): String =
      "INSERT OR IGNORE INTO `Properties` (`ID`,`name`,`value`) VALUES (nullif(?, 0),?,?)"

  override fun bind(statement: SQLiteStatement, entity: SyncProperty) {
    statement.bindLong(1, entity.ID)
    statement.bindText(2, entity.name)
    statement.bindText(3, entity.value)
  }
}
