/*
 * Reads and writes SyncItems rows. save chooses insert or update from the item's ID and writes the
 * new ID back into the item, so calling save again on the same item updates its row.
 */
package com.jalrafen.audiobible.data.sync

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update

@Dao
interface SyncItemDao {

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insert(syncItem: SyncItem): Long

    @Update
    fun update(syncItem: SyncItem)

    @Transaction
    fun save(syncItem: SyncItem) {

        // Example: an item from createSyncItem has ID 0 and is inserted. If insert returns 5, ID
        // becomes 5, and the next save updates the row WHERE ID = 5.
        if (syncItem.ID <= 0) {

            syncItem.ID = insert(syncItem)
        }
        else {

            update(syncItem)
        }
    }

    @Query("SELECT * FROM SyncItems WHERE itemType = :itemType and name = :name")
    fun findByTypeAndName(itemType: String, name: String): SyncItem?

    @Query("SELECT * FROM SyncItems WHERE itemType = :itemType")
    fun getAllByType(itemType: String): List<SyncItem>?
}
