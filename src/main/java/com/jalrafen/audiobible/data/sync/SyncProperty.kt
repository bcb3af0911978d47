/*
 * One name/value row of Properties. value is mutable so SyncPropertyDao.saveValue can overwrite
 * it, and ID 0 marks a row not yet saved.
 */
package com.jalrafen.audiobible.data.sync

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(
    tableName = "Properties"
)
data class SyncProperty(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "ID")
    val ID: Long,
    @ColumnInfo(name = "name")
    val name: String,
    @ColumnInfo(name = "value")
    var value: String
)
