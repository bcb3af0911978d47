/*
 * Room database over three entity tables at schema version 1, exposing DAOs through abstract
 * methods and property aliases for two of them.
 */
package com.jalrafen.audiobible.data.tracker

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [TrackerInfo::class, TrackerBookInfo::class, TrackerProperty::class], version = 1, exportSchema = false)
abstract class TrackerDatabase : RoomDatabase() {
    abstract fun trackerInfoDao(): TrackerInfoDao
    abstract fun trackerBookInfoDao(): TrackerBookInfoDao
    abstract fun trackerPropertyDao(): TrackerPropertyDao
    val trackerInfoDao: TrackerInfoDao get() = trackerInfoDao()
    val trackerBookInfoDao: TrackerBookInfoDao get() = trackerBookInfoDao()

    companion object {
        // Starts null, and nothing here assigns it.
        var instance: TrackerDatabase? = null
    }
}
