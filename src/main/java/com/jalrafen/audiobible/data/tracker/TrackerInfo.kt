/*
 * Room entity for one tracker row. Each constructor property maps to the same-named column and is
 * nullable like that column, except ID, which the database assigns when the row is inserted with
 * ID 0.
 */
package com.jalrafen.audiobible.data.tracker

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Row of the `TrackerInfo` table.
 */
@Entity(tableName = "TrackerInfo")
data class TrackerInfo (
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "ID") var ID: Long,
    @ColumnInfo(name = "translation") var translation: String?,
    @ColumnInfo(name = "template") var template: String?,
    @ColumnInfo(name = "isGone") var isGone: Boolean?,
    @ColumnInfo(name = "isActive") var isActive: Boolean?,
    @ColumnInfo(name = "completed") var completed: Boolean?,
    @ColumnInfo(name = "autoCreated") var autoCreated: Boolean?,
    @ColumnInfo(name = "position") var position: Int?,
    @ColumnInfo(name = "bookCount") var bookCount: Int?,
    @ColumnInfo(name = "serverID") var serverID: String?,
    @ColumnInfo(name = "name") var name: String?,
    @ColumnInfo(name = "requiresSync") var requiresSync: Boolean?,
    @ColumnInfo(name = "timestamp") var timestamp: String?) {
    /**
     * These aliases read and write ID and serverID; they have no backing field, and the table
     * schema has no column for them.
     */
    var rowId: Long get() = ID; set(value) { ID = value }
    var serverId: String? get() = serverID; set(value) { serverID = value }
}
