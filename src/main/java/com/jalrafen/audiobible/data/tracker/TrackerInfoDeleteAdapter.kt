/*
 * Deletes a TrackerInfo row by its primary key only: the entity's other fields are ignored, and an
 * ID that matches no row deletes nothing.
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
public class TrackerInfoDeleteAdapter : EntityDeleteOrUpdateAdapter<TrackerInfo>() {
  protected override fun createQuery(): String = "DELETE FROM `TrackerInfo` WHERE `ID` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: TrackerInfo) {
    statement.bindLong(1, entity.ID)
  }
}
