/*
 * Describes one stored table row per book of a local tracker, holding the book and chapter counts,
 * a flag string, a server ID, a sync flag and a timestamp. The property aliases let callers use
 * camel-case names for the same columns.
 */
package com.jalrafen.audiobible.data.tracker

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * With no table name given, the table is named TrackerBookInfo, which is the name the DAO queries
 * and adapters use.
 */
@Entity
data class TrackerBookInfo(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "ID") var ID: Long,
    @ColumnInfo(name = "localTrackerID") var localTrackerID: Long,
    @ColumnInfo(name = "completed") var completed: Boolean?,
    @ColumnInfo(name = "book") var book: Int?,
    @ColumnInfo(name = "chapterCount") var chapterCount: Int?,
    @ColumnInfo(name = "chapterFlags") var chapterFlags: String?,
    @ColumnInfo(name = "serverID") var serverID: String?,
    @ColumnInfo(name = "requiresSync") var requiresSync: Boolean?,
    @ColumnInfo(name = "timestamp") var timestamp: String?
) {
    /**
     * Reads and writes go straight to localTrackerID, so both names always hold one value.
     */
    var localTrackerId: Long get() = localTrackerID; set(value) { localTrackerID = value }
    var serverId: String? get() = serverID; set(value) { serverID = value }
}
