/*
 * Declares the queries and writes for TrackerBookInfo rows, which are looked up by book and
 * tracker or listed per tracker in book order. Upsert chooses between insert and update using the
 * in-memory ID.
 */
package com.jalrafen.audiobible.data.tracker

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface TrackerBookInfoDao {
    /**
     * Under IGNORE, a row that breaks a constraint is not written, and Room then returns -1
     * instead of a row ID.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insert(bookInfo: TrackerBookInfo): Long

    /**
     * LIMIT 1 returns only the first match if several rows share a book and tracker, and null if
     * none exist.
     */
    @Query("SELECT * FROM TrackerBookInfo WHERE book == :book AND localTrackerID == :trackerId LIMIT 1")
    fun findByBookAndTrackerId(book: Int, trackerId: Long): TrackerBookInfo?

    @Query("SELECT * FROM TrackerBookInfo WHERE localTrackerID == :trackerId ORDER BY book ASC")
    fun findByTrackerId(trackerId: Long): List<TrackerBookInfo>

    @Update
    fun update(bookInfo: TrackerBookInfo)

    // Rows without an assigned ID are inserted and take the new row ID; others are updated.
    fun upsert(bookInfo: TrackerBookInfo) {
        // A fresh row built with ID 0 goes to insert, and the returned row ID is stored back on
        // the object.
        if (bookInfo.ID <= 0) {
            bookInfo.ID = insert(bookInfo)
        } else {
            update(bookInfo)
        }
    }
}
