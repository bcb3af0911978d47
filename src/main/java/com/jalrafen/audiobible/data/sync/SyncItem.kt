/*
 * Defines one row of the SyncItems table, with a nullable property for each column and an ID that
 * Room generates. SyncItemDao loads and saves these rows. The SyncItem insert and update adapters
 * bind each field to the column of the same name, turning the Boolean? fields into 1, 0 or NULL.
 */
package com.jalrafen.audiobible.data.sync

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(
    tableName = "SyncItems"
)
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
) {
    // Names the sync code uses for the stored columns.
    var id: Long get() = ID; set(value) { ID = value }
    /**
     * Read-only because itemType is a val. None of these aliases has a backing field, so they add
     * no columns to the table, and every write goes to the column property behind it.
     */
    val type: String? get() = itemType
    var value: String? get() = data; set(value) { data = value }
    var remoteId: String? get() = itemID; set(value) { itemID = value }
    var isDeleted: Boolean? get() = isGone; set(value) { isGone = value }
    var isDirty: Boolean? get() = requiresSync; set(value) { requiresSync = value }
    var hasFile: Boolean? get() = file; set(value) { file = value }
    var fileName: String? get() = localFilename; set(value) { localFilename = value }
}
