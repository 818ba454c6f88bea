/*
 * Implements AllShareDatabase on Room's runtime by supplying schema creation, dropping, schema
 * validation, change tracking and the DAO. Room calls createOpenDelegate: on a fresh database
 * createAllTables builds both tables and records the identity hash in room_master_table, and on
 * every open onOpen starts the invalidation tracker. onValidateSchema then compares the expected
 * layout of each table with what the connection actually holds. The table names appear in the
 * create, drop, tracker and clear calls, so all four must stay in agreement.
 */
package com.example.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class AllShareDatabase_Impl : AllShareDatabase() {
  /**
   * The DAO is built on the first dao() call and then reused, and Kotlin's default lazy is
   * synchronized, so concurrent first calls still share one instance.
   */
  private val _allShareDao: Lazy<AllShareDao> = lazy {
    AllShareDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 3 plus two hash strings; the first must equal the string createAllTables inserts
    // into room_master_table, since Room compares the stored value against it when opening.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(3, "4dc3cb9702d1211f842ff194627a83d9", "9d9aec2c14f5dd58eb89f03b596bd46a") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Every column here must match its entry in onValidateSchema in type, NOT NULL and primary
        // key position. The two boolean fields are stored as INTEGER. Because of AUTOINCREMENT,
        // SQLite never reuses an id after its row is deleted.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `transfer_history` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `fileName` TEXT NOT NULL, `filePath` TEXT NOT NULL, `sizeBytes` INTEGER NOT NULL, `sha256Hex` TEXT NOT NULL, `crc32Summary` TEXT NOT NULL, `avgSpeedMBps` REAL NOT NULL, `threadCount` INTEGER NOT NULL, `deviceName` TEXT NOT NULL, `deviceIp` TEXT NOT NULL, `networkMode` TEXT NOT NULL, `direction` TEXT NOT NULL, `isAntiCorruptVerified` INTEGER NOT NULL, `isEncryptedAes256` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL)")
        // The primary key on ipAddress allows at most one row per IP address.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `favorite_devices` (`ipAddress` TEXT NOT NULL, `deviceName` TEXT NOT NULL, `discoveryChannel` TEXT NOT NULL, `isFavorite` INTEGER NOT NULL, `totalTransferredBytes` INTEGER NOT NULL, `sessionCount` INTEGER NOT NULL, `lastConnectedAt` INTEGER NOT NULL, PRIMARY KEY(`ipAddress`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // The fixed id 42 combined with INSERT OR REPLACE keeps exactly one identity row, even if
        // this runs again.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '4dc3cb9702d1211f842ff194627a83d9')")
      }

      // Only the two entity tables are removed; room_master_table is left in place.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `transfer_history`")
        connection.execSQL("DROP TABLE IF EXISTS `favorite_devices`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Hooks this connection into the invalidation tracker, so queries observed as flows learn
        // when either table changes.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Runs before migration steps and clears Room's FTS sync triggers; neither table here is
        // declared as FTS.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks the tables in order and returns on the first mismatch, so a wrong favorite_devices
      // layout is reported only once transfer_history passes.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsTransferHistory: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Arguments are name, SQL type, notNull, primary key position (1 for the first key column,
        // 0 for none), default value (none) and origin.
        _columnsTransferHistory.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTransferHistory.put("fileName", TableInfo.Column("fileName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTransferHistory.put("filePath", TableInfo.Column("filePath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTransferHistory.put("sizeBytes", TableInfo.Column("sizeBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTransferHistory.put("sha256Hex", TableInfo.Column("sha256Hex", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTransferHistory.put("crc32Summary", TableInfo.Column("crc32Summary", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTransferHistory.put("avgSpeedMBps", TableInfo.Column("avgSpeedMBps", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTransferHistory.put("threadCount", TableInfo.Column("threadCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTransferHistory.put("deviceName", TableInfo.Column("deviceName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTransferHistory.put("deviceIp", TableInfo.Column("deviceIp", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTransferHistory.put("networkMode", TableInfo.Column("networkMode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTransferHistory.put("direction", TableInfo.Column("direction", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTransferHistory.put("isAntiCorruptVerified", TableInfo.Column("isAntiCorruptVerified", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTransferHistory.put("isEncryptedAes256", TableInfo.Column("isEncryptedAes256", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTransferHistory.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Empty sets mean this table is expected to have no foreign keys and no indices.
        val _foreignKeysTransferHistory: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTransferHistory: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoTransferHistory: TableInfo = TableInfo("transfer_history", _columnsTransferHistory, _foreignKeysTransferHistory, _indicesTransferHistory)
        // Reads the actual columns, keys and indices of the existing table from the open
        // connection.
        val _existingTransferHistory: TableInfo = read(connection, "transfer_history")
        // For example, if an existing database has sizeBytes without NOT NULL, the notNull flags
        // differ and the result is false, with a message naming the table, its entity class and
        // both layouts.
        if (!_infoTransferHistory.equals(_existingTransferHistory)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |transfer_history(com.example.data.TransferHistoryEntity).
              | Expected:
              |${_infoTransferHistory}
              | Found:
              |${_existingTransferHistory}
              """.trimMargin())
        }
        // The same expected-versus-found comparison, applied to favorite_devices.
        val _columnsFavoriteDevices: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFavoriteDevices.put("ipAddress", TableInfo.Column("ipAddress", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavoriteDevices.put("deviceName", TableInfo.Column("deviceName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavoriteDevices.put("discoveryChannel", TableInfo.Column("discoveryChannel", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavoriteDevices.put("isFavorite", TableInfo.Column("isFavorite", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavoriteDevices.put("totalTransferredBytes", TableInfo.Column("totalTransferredBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavoriteDevices.put("sessionCount", TableInfo.Column("sessionCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavoriteDevices.put("lastConnectedAt", TableInfo.Column("lastConnectedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFavoriteDevices: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFavoriteDevices: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoFavoriteDevices: TableInfo = TableInfo("favorite_devices", _columnsFavoriteDevices, _foreignKeysFavoriteDevices, _indicesFavoriteDevices)
        val _existingFavoriteDevices: TableInfo = read(connection, "favorite_devices")
        if (!_infoFavoriteDevices.equals(_existingFavoriteDevices)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |favorite_devices(com.example.data.FavoriteDeviceEntity).
              | Expected:
              |${_infoFavoriteDevices}
              | Found:
              |${_existingFavoriteDevices}
              """.trimMargin())
        }
        // Both tables matched, so validation succeeds and no message is needed.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // Empty maps, since no table here has shadow tables and there are no views.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // The tracker watches exactly these two tables; a table missing from this list would never
    // notify its observers.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "transfer_history", "favorite_devices")
  }

  public override fun clearAllTables() {
    // Deletes the rows from both entity tables through the base class; the names must match the
    // tables created above.
    super.performClear(false, "transfer_history", "favorite_devices")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Registers whatever converter classes AllShareDao_Impl reports as needed by the DAO.
    _typeConvertersMap.put(AllShareDao::class, AllShareDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    // No auto-migration spec classes are declared for this database.
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    // No auto-migrations are created here.
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Always returns the single lazily built DAO.
   */
  public override fun dao(): AllShareDao = _allShareDao.value
}
