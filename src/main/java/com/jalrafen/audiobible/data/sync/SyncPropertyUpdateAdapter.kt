package com.jalrafen.audiobible.data.sync

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

/** @suppress */
@Suppress("ClassName", "LocalVariableName", "MemberVisibilityCanBePrivate", "PrivatePropertyName", "RedundantSuppression", "PropertyName")
public class SyncPropertyUpdateAdapter : EntityDeleteOrUpdateAdapter<SyncProperty>() {
  /**
   * OR IGNORE skips a constraint failure without error. The ID is bound as both new value and
   * WHERE key, so it never changes.
   */
  override fun b(): String =
      "UPDATE OR IGNORE `Properties` SET `ID` = ?,`name` = ?,`value` = ? WHERE `ID` = ?"

  override fun a(statement: SQLiteStatement, entity: SyncProperty) {
    statement.z(1, entity.ID)
    statement.T(2, entity.name)
    statement.T(3, entity.value)
    statement.z(4, entity.ID)
  }
}
