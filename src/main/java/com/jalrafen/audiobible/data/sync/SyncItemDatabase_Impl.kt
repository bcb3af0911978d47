/*
 * Implements SyncItemDatabase for Room: an open delegate that creates, drops and validates the two
 * tables, an invalidation tracker over them, and lazily built DAO instances. Room asks for the
 * delegate when it opens the file. On a fresh file createAllTables runs, after a migration
 * onValidateSchema compares the live tables with the expected layout, and onOpen starts change
 * tracking. The table definitions here must match SyncItem, SyncProperty and their adapters, or
 * validation fails.
 */
package com.jalrafen.audiobible.data.sync

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.Lazy
import kotlin.reflect.KClass

/** @suppress */
@Suppress("CAST_NEVER_SUCCEEDS", "ArrayInDataClass", "EnumEntryName", "RemoveRedundantQualifierName", "UNCHECKED_CAST", "KotlinRedundantDiagnosticSuppress")
public class SyncItemDatabase_Impl : SyncItemDatabase() {
  /**
   * Built on the first call to syncItemDao and reused after that, so every caller shares one DAO
   * bound to this database.
   */
  private val syncItemDaoLazy: Lazy<SyncItemDao> = lazy {
    SyncItemDao_Impl(this)
  }

  private val syncPropertyDaoLazy: Lazy<SyncPropertyDao> = lazy {
    SyncPropertyDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 2 matches the @Database version. The first hash is the schema identity written into
    // room_master_table below, which Room compares on later opens to detect a changed schema.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2, "450d496fbfd134e8401a83479f521353", "67a9eada096b479e3d28a0d2b0f65fc2") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Boolean? fields become nullable INTEGER holding 1 or 0, and strings become nullable
        // TEXT. AUTOINCREMENT stops SQLite from reusing the IDs of deleted rows.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `SyncItems` (`ID` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `data` TEXT, `file` INTEGER, `isGone` INTEGER, `itemID` TEXT, `itemType` TEXT, `localFilename` TEXT, `name` TEXT, `requiresSync` INTEGER, `tags` TEXT, `timestamp` TEXT)")
        // name and value are NOT NULL because SyncProperty declares them as non-null String.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `Properties` (`ID` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `value` TEXT NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '450d496fbfd134e8401a83479f521353')")
      }

      // Drops both tables; Room uses this when it recreates the database instead of migrating it.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `SyncItems`")
        connection.execSQL("DROP TABLE IF EXISTS `Properties`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Starts change tracking on this connection, so observers of SyncItems and Properties are
      // told about writes.
      public override fun onOpen(connection: SQLiteConnection) {
        this@SyncItemDatabase_Impl.internalInitInvalidationTracker(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Room's step that removes full-text-search sync triggers before a migration runs.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // Builds the expected TableInfo for each table and compares it with the one TableInfo.read
      // gets from the live file. The first mismatch returns a failed result that names the entity
      // and shows both descriptions, and Room then refuses to open the database.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsSyncItems: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The arguments are name, type, NOT NULL flag and primary-key position: ID is NOT NULL at
        // position 1, and every other column is nullable at position 0.
        _columnsSyncItems.put("ID", TableInfo.Column("ID", "INTEGER", true, 1, null, 1))
        _columnsSyncItems.put("data", TableInfo.Column("data", "TEXT", false, 0, null, 1))
        _columnsSyncItems.put("file", TableInfo.Column("file", "INTEGER", false, 0, null, 1))
        _columnsSyncItems.put("isGone", TableInfo.Column("isGone", "INTEGER", false, 0, null, 1))
        _columnsSyncItems.put("itemID", TableInfo.Column("itemID", "TEXT", false, 0, null, 1))
        _columnsSyncItems.put("itemType", TableInfo.Column("itemType", "TEXT", false, 0, null, 1))
        _columnsSyncItems.put("localFilename", TableInfo.Column("localFilename", "TEXT", false, 0, null, 1))
        _columnsSyncItems.put("name", TableInfo.Column("name", "TEXT", false, 0, null, 1))
        _columnsSyncItems.put("requiresSync", TableInfo.Column("requiresSync", "INTEGER", false, 0, null, 1))
        _columnsSyncItems.put("tags", TableInfo.Column("tags", "TEXT", false, 0, null, 1))
        _columnsSyncItems.put("timestamp", TableInfo.Column("timestamp", "TEXT", false, 0, null, 1))
        val _foreignKeysSyncItems: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSyncItems: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSyncItems: TableInfo = TableInfo("SyncItems", _columnsSyncItems, _foreignKeysSyncItems, _indicesSyncItems)
        val _existingSyncItems: TableInfo = TableInfo.Companion.read(connection, "SyncItems")
        // The comparison covers columns, foreign keys and indices, so a missing column or a column
        // that has become NOT NULL fails here.
        if (!_infoSyncItems.equals(_existingSyncItems)) {
          return RoomOpenDelegate.ValidationResult(
              false,
              "SyncItems(com.jalrafen.audiobible.data.sync.SyncItem).\n Expected:\n" +
                  _infoSyncItems + "\n Found:\n" + _existingSyncItems,
          )
        }
        val _columnsProperties: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsProperties.put("ID", TableInfo.Column("ID", "INTEGER", true, 1, null, 1))
        _columnsProperties.put("name", TableInfo.Column("name", "TEXT", true, 0, null, 1))
        _columnsProperties.put("value", TableInfo.Column("value", "TEXT", true, 0, null, 1))
        val _foreignKeysProperties: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesProperties: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoProperties: TableInfo = TableInfo("Properties", _columnsProperties, _foreignKeysProperties, _indicesProperties)
        val _existingProperties: TableInfo = TableInfo.Companion.read(connection, "Properties")
        // Checked only after SyncItems passes, so a failure reports only the first table that does
        // not match.
        if (!_infoProperties.equals(_existingProperties)) {
          return RoomOpenDelegate.ValidationResult(
              false,
              "Properties(com.jalrafen.audiobible.data.sync.SyncProperty).\n Expected:\n" +
                  _infoProperties + "\n Found:\n" + _existingProperties,
          )
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // Observes both tables; there are no shadow tables or views to map.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "SyncItems", "Properties")
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Neither DAO needs type converters, so each maps to an empty list.
    _typeConvertersMap.put(SyncItemDao::class, emptyList())
    _typeConvertersMap.put(SyncPropertyDao::class, emptyList())
    return _typeConvertersMap
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> = mutableListOf()

  public override fun clearAllTables() {
    // Deletes every row from both tables; false tells Room there are no foreign keys to handle
    // during the clear.
    super.performClear(false, "SyncItems", "Properties")
  }

  public override fun syncItemDao(): SyncItemDao = syncItemDaoLazy.value

  public override fun syncPropertyDao(): SyncPropertyDao = syncPropertyDaoLazy.value
}
