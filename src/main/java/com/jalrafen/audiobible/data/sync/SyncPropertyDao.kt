/*
 * Keeps string values keyed by name in Properties; saveValue loads or builds the row and writes it
 * in one transaction.
 */
package com.jalrafen.audiobible.data.sync

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update

@Dao
interface SyncPropertyDao {

    @Transaction
    fun saveValue(name: String, value: String) {

        var property = getProperty(name)

        if (property == null) {

            property = SyncProperty(0, name, value)
        }

        property.value = value

        // A loaded row keeps its ID, so the IGNORE insert conflicts, returns no positive ID, and
        // the update rewrites the row. A new row has ID 0 and is inserted with a fresh ID.
        if (insert(property) <= 0) {

            update(property)
        }
    }

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insert(property: SyncProperty) : Long

    @Update
    fun update(property: SyncProperty)

    @Query("SELECT * FROM Properties where name = :name")
    fun getProperty(name: String): SyncProperty?
}
