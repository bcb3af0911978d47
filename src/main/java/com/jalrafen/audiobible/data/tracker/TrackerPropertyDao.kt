/*
 * Room data access for the Properties table, with setProperty as an upsert by name built from a
 * lookup, an ignoring insert and an update, all in one transaction.
 */
package com.jalrafen.audiobible.data.tracker

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update

@Dao
@Suppress("unused")
interface TrackerPropertyDao {
    /**
     * Returns null when no row has that name; the unique index means at most one row can match.
     */
    @Query("SELECT * FROM properties WHERE name=:name LIMIT 1")
    fun getProperty(name: String): TrackerProperty?

    @Insert(onConflict = OnConflictStrategy.IGNORE) fun doInsertProperty(property: TrackerProperty): Long

    @Update(onConflict = OnConflictStrategy.IGNORE) fun doUpdateProperty(property: TrackerProperty)

    @Delete fun deleteProperty(property: TrackerProperty)

    @Transaction
    fun setProperty(name: String, value: String) {
        with (getProperty(name) ?: TrackerProperty(0L, name, value = value)) {
            this.value = value
            // An ignored insert (existing row) returns a non-positive id, so update instead
            if (doInsertProperty(this) <= 0L) {
                doUpdateProperty(this)
            }
        }
    }
}
