package com.jalrafen.audiobible.data.sync

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

/** @suppress */
@Suppress("ClassName", "LocalVariableName", "MemberVisibilityCanBePrivate", "PrivatePropertyName", "RedundantSuppression", "PropertyName")
public class SyncPropertyInsertAdapter : EntityInsertAdapter<SyncProperty>() {
  /**
   * nullif maps ID 0 to NULL so SQLite assigns the key. A row whose ID already exists is skipped.
   */
  override fun b(): String =
      "INSERT OR IGNORE INTO `Properties` (`ID`,`name`,`value`) VALUES (nullif(?, 0),?,?)"

  override fun a(statement: SQLiteStatement, entity: SyncProperty) {
    statement.z(1, entity.ID)
    statement.T(2, entity.name)
    statement.T(3, entity.value)
  }
}
