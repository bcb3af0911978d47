/*
 * Updates a Properties row found by its id, writing all three columns.
 */
package com.jalrafen.audiobible.data.tracker

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

@Suppress("unused", "UNCHECKED_CAST")
class TrackerPropertyUpdateAdapter : EntityDeleteOrUpdateAdapter<TrackerProperty>() {
    /**
     * OR IGNORE leaves the row unchanged, without an error, if the new name would duplicate
     * another row's name.
     */
    protected override fun createQuery(): String = "UPDATE OR IGNORE `Properties` SET `ID` = ?,`name` = ?,`value` = ? WHERE `ID` = ?"
    protected override fun bind(statement: SQLiteStatement, entity: TrackerProperty) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.value)
        // The id is bound twice, once as the value written and once to find the row, so the key
        // itself never changes.
        statement.bindLong(4, entity.id)
    }
}
