/*
 * DAO for TrackerInfo rows, offering lists, single rows, or Flows that re-emit as the table
 * changes. upsert picks insert or update inside one transaction.
 */
package com.jalrafen.audiobible.data.tracker

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface TrackerInfoDao {
    @Query("SELECT * FROM TrackerInfo")
    fun observeAll(): Flow<List<TrackerInfo>>

    @Query("SELECT * FROM TrackerInfo WHERE ID = :id LIMIT 1")
    fun getById(id: Long): TrackerInfo
    /**
     * Runs the same query as getById but returns null when no row has this ID.
     */
    @Query("SELECT * FROM TrackerInfo WHERE ID = :id LIMIT 1")
     fun findById(id: Long): TrackerInfo?

    @Query("SELECT * FROM TrackerInfo WHERE ID = :id LIMIT 1")
    fun observeById(id: Long): Flow<TrackerInfo?>

    @Query("SELECT * FROM TrackerInfo WHERE isGone = :isGone")
    fun getByGoneStatus(isGone: Boolean): List<TrackerInfo>

    /**
     * IGNORE leaves an existing row with the same ID untouched instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insert(trackerInfo: TrackerInfo) : Long

    @Delete
    fun delete(trackerInfo: TrackerInfo)

    @Update
    fun update(trackerInfo: TrackerInfo)

    /** Inserts the row when it has no ID yet, otherwise updates it; returns the row's ID. */
    @Transaction
    fun upsert(trackerInfo: TrackerInfo): Long {
        // For example, ID 0 inserts the row and stores the ID the database assigned, while ID 7
        // updates row 7.
        if (trackerInfo.ID <= 0) {
            trackerInfo.ID = insert(trackerInfo)
        } else {
            update(trackerInfo)
        }
        return trackerInfo.ID
    }
}
