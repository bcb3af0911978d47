package com.jalrafen.audiobible.data.sync

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.DBUtil
import androidx.room.util.TableInfo
import androidx.sqlite.SQLite
import androidx.sqlite.SQLiteConnection
import kotlin.Lazy
import kotlin.reflect.KClass

/** @suppress */
@Suppress("CAST_NEVER_SUCCEEDS", "ArrayInDataClass", "EnumEntryName", "RemoveRedundantQualifierName", "UNCHECKED_CAST", "KotlinRedundantDiagnosticSuppress")
public class SyncItemDatabase_Impl : SyncItemDatabase() {
  /**
   * Each DAO is built once, on first use, and reused afterwards.
   */
  private val syncItemDaoLazy: Lazy<SyncItemDao> = lazy {
    SyncItemDao_Impl(this)
  }

  private val syncPropertyDaoLazy: Lazy<SyncPropertyDao> = lazy {
    SyncPropertyDao_Impl(this)
  }

  protected override fun d(): RoomOpenDelegate {
    // The version 2 here must equal the @Database version. The identity hash is stored in
    // room_master_table and compared on later opens to catch a schema that no longer matches.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2, "450d496fbfd134e8401a83479f521353", "67697540473d1fa8231018a14dea8d57") {
      // Runs on a fresh database: creates both tables, then records the schema hash that later
      // opens check against.
      public override fun a(connection: SQLiteConnection) {
        SQLite.a(connection, "CREATE TABLE IF NOT EXISTS `SyncItems` (`ID` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `data` TEXT, `file` INTEGER, `isGone` INTEGER, `itemID` TEXT, `itemType` TEXT, `localFilename` TEXT, `name` TEXT, `requiresSync` INTEGER, `tags` TEXT, `timestamp` TEXT)")
        SQLite.a(connection, "CREATE TABLE IF NOT EXISTS `Properties` (`ID` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `value` TEXT NOT NULL)")
        SQLite.a(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        SQLite.a(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '450d496fbfd134e8401a83479f521353')")
      }

      // Removes both tables and every row in them.
      public override fun b(connection: SQLiteConnection) {
        SQLite.a(connection, "DROP TABLE IF EXISTS `SyncItems`")
        SQLite.a(connection, "DROP TABLE IF EXISTS `Properties`")
      }

      public override fun c(connection: SQLiteConnection) {
      }

      public override fun d(connection: SQLiteConnection) {
        this@SyncItemDatabase_Impl.k(connection)
      }

      public override fun e(connection: SQLiteConnection) {
      }

      public override fun f(connection: SQLiteConnection) {
        DBUtil.a(connection)
      }

      // Checks the live schema against the one the entities describe, table by table. The first
      // mismatch ends the open with an expected-versus-found message.
      public override fun g(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsSyncItems: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // These column entries must agree with the CREATE TABLE text above, or every open fails
        // this check.
        _columnsSyncItems.put("ID", TableInfo.Column(1, 1, "ID", "INTEGER", null, true))
        _columnsSyncItems.put("data", TableInfo.Column(0, 1, "data", "TEXT", null, false))
        _columnsSyncItems.put("file", TableInfo.Column(0, 1, "file", "INTEGER", null, false))
        _columnsSyncItems.put("isGone", TableInfo.Column(0, 1, "isGone", "INTEGER", null, false))
        _columnsSyncItems.put("itemID", TableInfo.Column(0, 1, "itemID", "TEXT", null, false))
        _columnsSyncItems.put("itemType", TableInfo.Column(0, 1, "itemType", "TEXT", null, false))
        _columnsSyncItems.put("localFilename", TableInfo.Column(0, 1, "localFilename", "TEXT", null, false))
        _columnsSyncItems.put("name", TableInfo.Column(0, 1, "name", "TEXT", null, false))
        _columnsSyncItems.put("requiresSync", TableInfo.Column(0, 1, "requiresSync", "INTEGER", null, false))
        _columnsSyncItems.put("tags", TableInfo.Column(0, 1, "tags", "TEXT", null, false))
        _columnsSyncItems.put("timestamp", TableInfo.Column(0, 1, "timestamp", "TEXT", null, false))
        val _foreignKeysSyncItems: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSyncItems: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSyncItems: TableInfo = TableInfo("SyncItems", _columnsSyncItems, _foreignKeysSyncItems, _indicesSyncItems)
        val _existingSyncItems: TableInfo = TableInfo.Companion.a(connection, "SyncItems")
        // SyncItems is checked first, so when both tables differ only its mismatch is reported.
        if (!_infoSyncItems.equals(_existingSyncItems)) {
          return RoomOpenDelegate.ValidationResult(
              "SyncItems(com.jalrafen.audiobible.data.sync.SyncItem).\n Expected:\n" +
                  _infoSyncItems + "\n Found:\n" + _existingSyncItems,
              false,
          )
        }
        val _columnsProperties: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsProperties.put("ID", TableInfo.Column(1, 1, "ID", "INTEGER", null, true))
        // Unlike SyncItems, every Properties column is NOT NULL, matching the non-null fields of
        // SyncProperty.
        _columnsProperties.put("name", TableInfo.Column(0, 1, "name", "TEXT", null, true))
        _columnsProperties.put("value", TableInfo.Column(0, 1, "value", "TEXT", null, true))
        val _foreignKeysProperties: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesProperties: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoProperties: TableInfo = TableInfo("Properties", _columnsProperties, _foreignKeysProperties, _indicesProperties)
        val _existingProperties: TableInfo = TableInfo.Companion.a(connection, "Properties")
        if (!_infoProperties.equals(_existingProperties)) {
          return RoomOpenDelegate.ValidationResult(
              "Properties(com.jalrafen.audiobible.data.sync.SyncProperty).\n Expected:\n" +
                  _infoProperties + "\n Found:\n" + _existingProperties,
              false,
          )
        }
        return RoomOpenDelegate.ValidationResult(null, true)
      }
    }
    return _openDelegate
  }

  /**
   * Both tables are tracked, so observers of either one hear of writes. There are no views or
   * shadow tables to map.
   */
  protected override fun c(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "SyncItems", "Properties")
  }

  protected override fun g(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  protected override fun h(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(SyncItemDao::class, emptyList())
    _typeConvertersMap.put(SyncPropertyDao::class, emptyList())
    return _typeConvertersMap
  }

  /**
   * No automatic migrations are listed here. The manual MIGRATION_1_2 is not part of this list.
   */
  protected override fun b(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> = mutableListOf()

  public override fun syncItemDao(): SyncItemDao = syncItemDaoLazy.value

  public override fun syncPropertyDao(): SyncPropertyDao = syncPropertyDaoLazy.value
}
