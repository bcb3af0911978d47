/*
 * Concrete Room database for the tracker data. It creates, drops and validates the TrackerInfo,
 * Properties and TrackerBookInfo tables, tracks changes to them, and hands out one DAO instance
 * per DAO type. When the file is opened, the library drives the delegate returned by
 * createOpenDelegate. createAllTables runs for a fresh file, onValidateSchema checks an existing
 * file against the expected columns, and onOpen then starts the invalidation tracker that
 * observing queries depend on. The three table names recur in createAllTables, dropAllTables,
 * createInvalidationTracker and clearAllTables, so they must stay in step with the entity classes.
 */
package com.jalrafen.audiobible.data.tracker

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.RoomOpenDelegateMarker
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.Lazy
import kotlin.reflect.KClass

/**
 * Implements the abstract DAO accessors of TrackerDatabase; being internal, it is visible only
 * within its module.
 */
internal class TrackerDatabase_Impl : TrackerDatabase() {
    /**
     * Each DAO is built on first use with this database, and the same instance is returned
     * afterwards; Kotlin's default lazy is synchronized, so concurrent first calls still create
     * only one.
     */
    private val trackerInfoDaoLazy: Lazy<TrackerInfoDao> = lazy { TrackerInfoDao_Impl(this) }
    private val trackerPropertyDaoLazy: Lazy<TrackerPropertyDao> = lazy { TrackerPropertyDao_Impl(this) }
    private val trackerBookInfoDaoLazy: Lazy<TrackerBookInfoDao> = lazy { TrackerBookInfoDao_Impl(this) }
  /**
   * The first delegate argument is schema version 1; the second is the identity hash that
   * createAllTables also writes into room_master_table, so the two must match.
   */
  override fun createOpenDelegate(): RoomOpenDelegateMarker {
    return object : RoomOpenDelegate(1, "7c7e4a4cdf096b6f41ae78308346d270", "06cc5339d88fe3363048fce68c235777") {
      override fun createAllTables(connection: SQLiteConnection) {
        // Every column except ID is nullable, and Boolean properties are stored as INTEGER;
        // AUTOINCREMENT on ID means SQLite does not reuse the IDs of deleted rows.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `TrackerInfo` (`ID` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `translation` TEXT, `template` TEXT, `isGone` INTEGER, `isActive` INTEGER, `completed` INTEGER, `autoCreated` INTEGER, `position` INTEGER, `bookCount` INTEGER, `serverID` TEXT, `name` TEXT, `requiresSync` INTEGER, `timestamp` TEXT)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `Properties` (`ID` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `value` TEXT NOT NULL)")
        // localTrackerID is NOT NULL but declares no foreign key to TrackerInfo, so SQLite itself
        // does not check that the referenced tracker row exists.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `TrackerBookInfo` (`ID` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `localTrackerID` INTEGER NOT NULL, `completed` INTEGER, `book` INTEGER, `chapterCount` INTEGER, `chapterFlags` TEXT, `serverID` TEXT, `requiresSync` INTEGER, `timestamp` TEXT)")
        // The stored identity hash lets later opens detect that the file's schema no longer
        // matches this delegate.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE under a fixed id keeps a single hash row, so running this again does
        // not add a duplicate.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '7c7e4a4cdf096b6f41ae78308346d270')")
      }

      /**
       * Drops only the three entity tables and leaves room_master_table in place; IF EXISTS lets
       * it run on a partly created file.
       */
      override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `TrackerInfo`")
        connection.execSQL("DROP TABLE IF EXISTS `Properties`")
        connection.execSQL("DROP TABLE IF EXISTS `TrackerBookInfo`")
      }

      override fun onCreate(connection: SQLiteConnection) {
      }

      /**
       * Removes the library's FTS content-sync triggers before any migration step runs.
       */
      override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      override fun onPostMigrate(connection: SQLiteConnection) {
      }

      /**
       * Starts the invalidation tracker on each opened connection; without it, Flow queries such
       * as TrackerInfoDao.observeAll would not re-emit after writes.
       */
      override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      /**
       * Builds the expected TableInfo for each table, reads the actual one from the connection and
       * compares them, in the order TrackerInfo, Properties, TrackerBookInfo. The first mismatch
       * returns an invalid result whose message shows both the expected and the found description,
       * and later tables are not checked. Only when all three match is the result valid.
       */
      override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val columnsTrackerInfo: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // primaryKeyPosition 1 marks ID as the sole primary-key column, and every other column
        // uses 0. Type and nullability here must agree with both the CREATE statement and the
        // entity's Kotlin types.
        columnsTrackerInfo.put("ID", TableInfo.Column(
            name = "ID",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 1,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        columnsTrackerInfo.put("translation", TableInfo.Column(
            name = "translation",
            type = "TEXT",
            notNull = false,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        columnsTrackerInfo.put("template", TableInfo.Column(
            name = "template",
            type = "TEXT",
            notNull = false,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        // Boolean fields are expected as INTEGER columns, matching the 1 or 0 that
        // TrackerInfoInsertAdapter and TrackerInfoUpdateAdapter bind.
        columnsTrackerInfo.put("isGone", TableInfo.Column(
            name = "isGone",
            type = "INTEGER",
            notNull = false,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        columnsTrackerInfo.put("isActive", TableInfo.Column(
            name = "isActive",
            type = "INTEGER",
            notNull = false,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        columnsTrackerInfo.put("completed", TableInfo.Column(
            name = "completed",
            type = "INTEGER",
            notNull = false,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        columnsTrackerInfo.put("autoCreated", TableInfo.Column(
            name = "autoCreated",
            type = "INTEGER",
            notNull = false,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        columnsTrackerInfo.put("position", TableInfo.Column(
            name = "position",
            type = "INTEGER",
            notNull = false,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        columnsTrackerInfo.put("bookCount", TableInfo.Column(
            name = "bookCount",
            type = "INTEGER",
            notNull = false,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        columnsTrackerInfo.put("serverID", TableInfo.Column(
            name = "serverID",
            type = "TEXT",
            notNull = false,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        columnsTrackerInfo.put("name", TableInfo.Column(
            name = "name",
            type = "TEXT",
            notNull = false,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        columnsTrackerInfo.put("requiresSync", TableInfo.Column(
            name = "requiresSync",
            type = "INTEGER",
            notNull = false,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        columnsTrackerInfo.put("timestamp", TableInfo.Column(
            name = "timestamp",
            type = "TEXT",
            notNull = false,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        // Empty sets mean the expected table has no foreign keys and no indices.
        val foreignKeysTrackerInfo: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val indicesTrackerInfo: MutableSet<TableInfo.Index> = mutableSetOf()
        val infoTrackerInfo: TableInfo = TableInfo(
            name = "TrackerInfo",
            columns = columnsTrackerInfo,
            foreignKeys = foreignKeysTrackerInfo,
            indices = indicesTrackerInfo
        )
        // read describes the table as it currently exists in the file, in the same structure as
        // the expected description, so the two can be compared with equals.
        val existingTrackerInfo: TableInfo = read(connection, "TrackerInfo")
        // A column that is missing, extra, or differs in type, nullability or primary-key position
        // makes the two descriptions unequal.
        if (!infoTrackerInfo.equals(existingTrackerInfo)) {
          return RoomOpenDelegate.ValidationResult(
              isValid = false,
              expectedFoundMsg = """
              |TrackerInfo(com.jalrafen.audiobible.data.tracker.TrackerInfo).
              | Expected:
              |""".trimMargin() + infoTrackerInfo + """
              |
              | Found:
              |""".trimMargin() + existingTrackerInfo
          )
        }
        val columnsProperties: MutableMap<String, TableInfo.Column> = mutableMapOf()
        columnsProperties.put("ID", TableInfo.Column(
            name = "ID",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 1,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        // Unlike the TrackerInfo columns, name and value are both NOT NULL here, matching the
        // CREATE statement for Properties.
        columnsProperties.put("name", TableInfo.Column(
            name = "name",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        columnsProperties.put("value", TableInfo.Column(
            name = "value",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        val foreignKeysProperties: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val indicesProperties: MutableSet<TableInfo.Index> = mutableSetOf()
        val infoProperties: TableInfo = TableInfo(
            name = "Properties",
            columns = columnsProperties,
            foreignKeys = foreignKeysProperties,
            indices = indicesProperties
        )
        val existingProperties: TableInfo = read(connection, "Properties")
        if (!infoProperties.equals(existingProperties)) {
          return RoomOpenDelegate.ValidationResult(
              isValid = false,
              expectedFoundMsg = """
              |Properties(com.jalrafen.audiobible.data.tracker.TrackerProperty).
              | Expected:
              |""".trimMargin() + infoProperties + """
              |
              | Found:
              |""".trimMargin() + existingProperties
          )
        }
        val columnsTrackerBookInfo: MutableMap<String, TableInfo.Column> = mutableMapOf()
        columnsTrackerBookInfo.put("ID", TableInfo.Column(
            name = "ID",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 1,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        // localTrackerID is the only non-key column of TrackerBookInfo expected to be NOT NULL.
        columnsTrackerBookInfo.put("localTrackerID", TableInfo.Column(
            name = "localTrackerID",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        columnsTrackerBookInfo.put("completed", TableInfo.Column(
            name = "completed",
            type = "INTEGER",
            notNull = false,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        columnsTrackerBookInfo.put("book", TableInfo.Column(
            name = "book",
            type = "INTEGER",
            notNull = false,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        columnsTrackerBookInfo.put("chapterCount", TableInfo.Column(
            name = "chapterCount",
            type = "INTEGER",
            notNull = false,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        columnsTrackerBookInfo.put("chapterFlags", TableInfo.Column(
            name = "chapterFlags",
            type = "TEXT",
            notNull = false,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        columnsTrackerBookInfo.put("serverID", TableInfo.Column(
            name = "serverID",
            type = "TEXT",
            notNull = false,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        columnsTrackerBookInfo.put("requiresSync", TableInfo.Column(
            name = "requiresSync",
            type = "INTEGER",
            notNull = false,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        columnsTrackerBookInfo.put("timestamp", TableInfo.Column(
            name = "timestamp",
            type = "TEXT",
            notNull = false,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        val foreignKeysTrackerBookInfo: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val indicesTrackerBookInfo: MutableSet<TableInfo.Index> = mutableSetOf()
        val infoTrackerBookInfo: TableInfo = TableInfo(
            name = "TrackerBookInfo",
            columns = columnsTrackerBookInfo,
            foreignKeys = foreignKeysTrackerBookInfo,
            indices = indicesTrackerBookInfo
        )
        val existingTrackerBookInfo: TableInfo = read(connection, "TrackerBookInfo")
        if (!infoTrackerBookInfo.equals(existingTrackerBookInfo)) {
          return RoomOpenDelegate.ValidationResult(
              isValid = false,
              expectedFoundMsg = """
              |TrackerBookInfo(com.jalrafen.audiobible.data.tracker.TrackerBookInfo).
              | Expected:
              |""".trimMargin() + infoTrackerBookInfo + """
              |
              | Found:
              |""".trimMargin() + existingTrackerBookInfo
          )
        }
        // Reached only when all three tables matched their expected descriptions.
        return RoomOpenDelegate.ValidationResult(isValid = true, expectedFoundMsg = null)
      }
    }
  }

  /**
   * Tracks the three tables by name; the empty maps mean there are no shadow FTS tables and no
   * views whose changes must be mapped to base tables.
   */
  override fun createInvalidationTracker(): InvalidationTracker {
    val shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, shadowTablesMap, viewTables, "TrackerInfo", "Properties",
        "TrackerBookInfo")
  }

  /**
   * Deletes the rows of all three tables but keeps their schema; false tells the library there are
   * no foreign keys to handle during the clear.
   */
  public override fun clearAllTables() {
    super.performClear(false, "TrackerInfo", "Properties", "TrackerBookInfo")
  }

  /**
   * Each DAO maps to an empty list, meaning none of them needs a type converter.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val result: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    result.put(TrackerInfoDao::class, emptyList())
    result.put(TrackerPropertyDao::class, emptyList())
    result.put(TrackerBookInfoDao::class, emptyList())
    return result
  }

  /**
   * No auto-migration specs are required, and createAutoMigrations returns none, so moving past
   * version 1 relies on migrations supplied to the database builder.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val result: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return result
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val result: MutableList<Migration> = mutableListOf()
    return result
  }

  /**
   * Each accessor returns the lazily built DAO held in the matching field.
   */
  public override fun trackerInfoDao(): TrackerInfoDao = trackerInfoDaoLazy.value

  public override fun trackerPropertyDao(): TrackerPropertyDao = trackerPropertyDaoLazy.value

  public override fun trackerBookInfoDao(): TrackerBookInfoDao = trackerBookInfoDaoLazy.value
}
