/*
 * Binds a SyncProperty to a DELETE of the Properties row with the same ID. Only the ID is read, so
 * name and value need not match the stored row.
 */
package com.jalrafen.audiobible.data.sync

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

/** @suppress */
@Suppress("ClassName", "LocalVariableName", "MemberVisibilityCanBePrivate", "PrivatePropertyName", "RedundantSuppression", "PropertyName")
public class SyncPropertyDeleteAdapter : EntityDeleteOrUpdateAdapter<SyncProperty>() {
  override fun createQuery(): String =
      "DELETE FROM `Properties` WHERE `ID` = ?"

  override fun bind(statement: SQLiteStatement, entity: SyncProperty) {
    statement.bindLong(1, entity.ID)
  }
}
