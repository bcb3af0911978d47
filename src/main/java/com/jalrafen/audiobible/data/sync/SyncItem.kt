package com.jalrafen.audiobible.data.sync

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(
    tableName = "SyncItems"
)
/**
 * Every column but ID is nullable, so rows read back may hold nulls. An ID of 0 marks an item not
 * yet inserted.
 */
data class SyncItem(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "ID")
    var ID: Long,
    @ColumnInfo(name = "data")
    var data: String?,
    @ColumnInfo(name = "file")
    var file: Boolean?,
    @ColumnInfo(name = "isGone")
    var isGone: Boolean?,
    @ColumnInfo(name = "itemID")
    var itemID: String?,
    @ColumnInfo(name = "itemType")
    val itemType: String?,
    @ColumnInfo(name = "localFilename")
    var localFilename: String?,
    @ColumnInfo(name = "name")
    val name: String?,
    @ColumnInfo(name = "requiresSync")
    var requiresSync: Boolean?,
    @ColumnInfo(name = "tags")
    var tags: String?,
    @ColumnInfo(name = "timestamp")
    var timestamp: String?
)
