/*
 * Binds a SyncProperty to an UPDATE of the Properties row with the same ID.
 */
package com.jalrafen.audiobible.data.sync

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

/** @suppress */
@Suppress("ClassName", "LocalVariableName", "MemberVisibilityCanBePrivate", "PrivatePropertyName", "RedundantSuppression", "PropertyName")
public class SyncPropertyUpdateAdapter : EntityDeleteOrUpdateAdapter<SyncProperty>() {
  /**
   * OR IGNORE means a constraint conflict skips the row silently instead of raising an error,
   * unlike the SyncItems update. ID is bound in both SET and WHERE, so the key stays the same.
   */
  override fun createQuery(): String =
      "UPDATE OR IGNORE `Properties` SET `ID` = ?,`name` = ?,`value` = ? WHERE `ID` = ?"

  override fun bind(statement: SQLiteStatement, entity: SyncProperty) {
    statement.bindLong(1, entity.ID)
    statement.bindText(2, entity.name)
    statement.bindText(3, entity.value)
    statement.bindLong(4, entity.ID)
  }
}
