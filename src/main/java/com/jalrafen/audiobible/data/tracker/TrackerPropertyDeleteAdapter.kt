/*
 * Deletes a Properties row by its primary key alone.
 */
package com.jalrafen.audiobible.data.tracker

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

@Suppress("unused", "UNCHECKED_CAST")
class TrackerPropertyDeleteAdapter : EntityDeleteOrUpdateAdapter<TrackerProperty>() {
    protected override fun createQuery(): String = "DELETE FROM `Properties` WHERE `ID` = ?"
    protected override fun bind(statement: SQLiteStatement, entity: TrackerProperty) {
        // Only the id is bound, so a row is removed whatever its name and value are.
        statement.bindLong(1, entity.id)
    }
}
