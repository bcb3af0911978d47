/*
 * Inserts a Properties row, letting the database choose the key and skipping rows that would break
 * a key or the name index.
 */
package com.jalrafen.audiobible.data.tracker

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

@Suppress("unused", "UNCHECKED_CAST")
class TrackerPropertyInsertAdapter : EntityInsertAdapter<TrackerProperty>() {
    /**
     * nullif turns an id of 0 into NULL so SQLite assigns a new key; OR IGNORE skips a row whose
     * id or name already exists, without an error.
     */
    protected override fun createQuery(): String = "INSERT OR IGNORE INTO `Properties` (`ID`,`name`,`value`) VALUES (nullif(?, 0),?,?)"
    protected override fun bind(statement: SQLiteStatement, entity: TrackerProperty) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.value)
    }
}
