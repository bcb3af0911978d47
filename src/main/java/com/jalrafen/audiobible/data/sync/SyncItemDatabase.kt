/*
 * Declares the Room database at version 2 over the SyncItems and Properties tables, with one DAO
 * for each.
 */
package com.jalrafen.audiobible.data.sync

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [SyncItem::class, SyncProperty::class],
    version = 2,
    exportSchema = false
)
abstract class SyncItemDatabase : RoomDatabase() {

    companion object {

        @JvmField
        var instance: SyncItemDatabase? = null

        /**
         * migrate runs no SQL, so a version 1 file keeps its tables as they are, and Room then
         * validates them against the version 2 schema.
         */
        val MIGRATION_1_2 = object: Migration(1, 2) {

            override fun migrate(database: SupportSQLiteDatabase) {
                // Nothing to migrate.
            }
        }
    }

    abstract fun syncItemDao(): SyncItemDao
    abstract fun syncPropertyDao(): SyncPropertyDao
}
