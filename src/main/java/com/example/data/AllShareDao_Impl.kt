/*
 * Implements the DAO on top of a RoomDatabase. Both insert adapters are built once in init and
 * reused, and each one writes a whole row with INSERT OR REPLACE. The two read methods wrap a
 * SELECT in createFlow keyed on one table name, so the query runs again after any write to that
 * table. Every write and delete goes through performSuspending as a writable transaction. Each
 * hand-prepared statement is closed in a finally block, even when binding or reading throws.
 */
package com.example.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("RedundantVisibilityModifier")
public class AllShareDao_Impl(
  __db: RoomDatabase,
) : AllShareDao {
  /**
   * The database handle shared by every method; all connections, transactions and change tracking
   * come from it.
   */
  private val __db: RoomDatabase

  /**
   * Built once and reused for every insertHistory call, so the SQL string is created only once.
   */
  private val __insertAdapterOfTransferHistoryEntity: EntityInsertAdapter<TransferHistoryEntity>

  private val __insertAdapterOfFavoriteDeviceEntity: EntityInsertAdapter<FavoriteDeviceEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfTransferHistoryEntity = object : EntityInsertAdapter<TransferHistoryEntity>() {
      // nullif(?, 0) turns an id of 0 into NULL, which SQLite fills with a new row id when id is
      // the integer primary key. A nonzero id replaces the row that already holds it.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `transfer_history` (`id`,`fileName`,`filePath`,`sizeBytes`,`sha256Hex`,`crc32Summary`,`avgSpeedMBps`,`threadCount`,`deviceName`,`deviceIp`,`networkMode`,`direction`,`isAntiCorruptVerified`,`isEncryptedAes256`,`timestamp`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Indices 1 to 15 must follow the column list in createQuery exactly, or values land in the
      // wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: TransferHistoryEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.fileName)
        statement.bindText(3, entity.filePath)
        statement.bindLong(4, entity.sizeBytes)
        statement.bindText(5, entity.sha256Hex)
        statement.bindText(6, entity.crc32Summary)
        statement.bindDouble(7, entity.avgSpeedMBps)
        statement.bindLong(8, entity.threadCount.toLong())
        statement.bindText(9, entity.deviceName)
        statement.bindText(10, entity.deviceIp)
        statement.bindText(11, entity.networkMode)
        statement.bindText(12, entity.direction)
        // Booleans are stored as 0 or 1, and observeHistory maps any nonzero value back to true.
        val _tmp: Int = if (entity.isAntiCorruptVerified) 1 else 0
        statement.bindLong(13, _tmp.toLong())
        val _tmp_1: Int = if (entity.isEncryptedAes256) 1 else 0
        statement.bindLong(14, _tmp_1.toLong())
        statement.bindLong(15, entity.timestamp)
      }
    }
    this.__insertAdapterOfFavoriteDeviceEntity = object : EntityInsertAdapter<FavoriteDeviceEntity>() {
      // When a row conflicts on a key or unique column, REPLACE deletes it and inserts this one.
      // Every column, including totalTransferredBytes and sessionCount, takes the passed values;
      // nothing is added to the old totals here.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `favorite_devices` (`ipAddress`,`deviceName`,`discoveryChannel`,`isFavorite`,`totalTransferredBytes`,`sessionCount`,`lastConnectedAt`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: FavoriteDeviceEntity) {
        statement.bindText(1, entity.ipAddress)
        statement.bindText(2, entity.deviceName)
        statement.bindText(3, entity.discoveryChannel)
        val _tmp: Int = if (entity.isFavorite) 1 else 0
        statement.bindLong(4, _tmp.toLong())
        statement.bindLong(5, entity.totalTransferredBytes)
        // sessionCount is an Int and is widened to Long only for binding; the read side narrows it
        // back with toInt.
        statement.bindLong(6, entity.sessionCount.toLong())
        statement.bindLong(7, entity.lastConnectedAt)
      }
    }
  }

  /**
   * The arguments mean not read-only and inside a transaction. The row id returned by the insert
   * is dropped because the method returns Unit.
   */
  public override suspend fun insertHistory(entry: TransferHistoryEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTransferHistoryEntity.insert(_connection, entry)
  }

  public override suspend fun upsertFavoriteDevice(device: FavoriteDeviceEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfFavoriteDeviceEntity.insert(_connection, device)
  }

  /**
   * The Flow runs the query again whenever transfer_history is invalidated and emits the whole
   * list each time, at most the 1000 newest rows.
   */
  public override fun observeHistory(): Flow<List<TransferHistoryEntity>> {
    val _sql: String = "SELECT * FROM transfer_history ORDER BY timestamp DESC LIMIT 1000"
    return createFlow(__db, false, arrayOf("transfer_history")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indices are looked up by name once before the loop, so the code does not depend on the
        // SELECT * column order. Each lookup throws if a column is missing.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfSha256Hex: Int = getColumnIndexOrThrow(_stmt, "sha256Hex")
        val _columnIndexOfCrc32Summary: Int = getColumnIndexOrThrow(_stmt, "crc32Summary")
        val _columnIndexOfAvgSpeedMBps: Int = getColumnIndexOrThrow(_stmt, "avgSpeedMBps")
        val _columnIndexOfThreadCount: Int = getColumnIndexOrThrow(_stmt, "threadCount")
        val _columnIndexOfDeviceName: Int = getColumnIndexOrThrow(_stmt, "deviceName")
        val _columnIndexOfDeviceIp: Int = getColumnIndexOrThrow(_stmt, "deviceIp")
        val _columnIndexOfNetworkMode: Int = getColumnIndexOrThrow(_stmt, "networkMode")
        val _columnIndexOfDirection: Int = getColumnIndexOrThrow(_stmt, "direction")
        val _columnIndexOfIsAntiCorruptVerified: Int = getColumnIndexOrThrow(_stmt, "isAntiCorruptVerified")
        val _columnIndexOfIsEncryptedAes256: Int = getColumnIndexOrThrow(_stmt, "isEncryptedAes256")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _result: MutableList<TransferHistoryEntity> = mutableListOf()
        // step() returns false after the last row, so an empty table yields an empty list rather
        // than an error.
        while (_stmt.step()) {
          val _item: TransferHistoryEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpFileName: String
          _tmpFileName = _stmt.getText(_columnIndexOfFileName)
          val _tmpFilePath: String
          _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          val _tmpSizeBytes: Long
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpSha256Hex: String
          _tmpSha256Hex = _stmt.getText(_columnIndexOfSha256Hex)
          val _tmpCrc32Summary: String
          _tmpCrc32Summary = _stmt.getText(_columnIndexOfCrc32Summary)
          val _tmpAvgSpeedMBps: Double
          _tmpAvgSpeedMBps = _stmt.getDouble(_columnIndexOfAvgSpeedMBps)
          val _tmpThreadCount: Int
          // Read as Long and narrowed, which keeps the value because it was written from an Int.
          _tmpThreadCount = _stmt.getLong(_columnIndexOfThreadCount).toInt()
          val _tmpDeviceName: String
          _tmpDeviceName = _stmt.getText(_columnIndexOfDeviceName)
          val _tmpDeviceIp: String
          _tmpDeviceIp = _stmt.getText(_columnIndexOfDeviceIp)
          val _tmpNetworkMode: String
          _tmpNetworkMode = _stmt.getText(_columnIndexOfNetworkMode)
          val _tmpDirection: String
          _tmpDirection = _stmt.getText(_columnIndexOfDirection)
          val _tmpIsAntiCorruptVerified: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsAntiCorruptVerified).toInt()
          // Any nonzero stored value reads as true. For example, 1 gives true and 0 gives false.
          _tmpIsAntiCorruptVerified = _tmp != 0
          val _tmpIsEncryptedAes256: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsEncryptedAes256).toInt()
          _tmpIsEncryptedAes256 = _tmp_1 != 0
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          // Arguments are passed by position, so their order must match the constructor parameters
          // of TransferHistoryEntity.
          _item = TransferHistoryEntity(_tmpId,_tmpFileName,_tmpFilePath,_tmpSizeBytes,_tmpSha256Hex,_tmpCrc32Summary,_tmpAvgSpeedMBps,_tmpThreadCount,_tmpDeviceName,_tmpDeviceIp,_tmpNetworkMode,_tmpDirection,_tmpIsAntiCorruptVerified,_tmpIsEncryptedAes256,_tmpTimestamp)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeFavoriteDevices(): Flow<List<FavoriteDeviceEntity>> {
    // isFavorite is stored as 0 or 1, so DESC puts favorites first. For example, a favorite last
    // connected at 100 comes before a non-favorite connected at 500.
    val _sql: String = "SELECT * FROM favorite_devices ORDER BY isFavorite DESC, lastConnectedAt DESC"
    // The Flow emits again after any write to favorite_devices, including upserts that only change
    // counters.
    return createFlow(__db, false, arrayOf("favorite_devices")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfIpAddress: Int = getColumnIndexOrThrow(_stmt, "ipAddress")
        val _columnIndexOfDeviceName: Int = getColumnIndexOrThrow(_stmt, "deviceName")
        val _columnIndexOfDiscoveryChannel: Int = getColumnIndexOrThrow(_stmt, "discoveryChannel")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        val _columnIndexOfTotalTransferredBytes: Int = getColumnIndexOrThrow(_stmt, "totalTransferredBytes")
        val _columnIndexOfSessionCount: Int = getColumnIndexOrThrow(_stmt, "sessionCount")
        val _columnIndexOfLastConnectedAt: Int = getColumnIndexOrThrow(_stmt, "lastConnectedAt")
        val _result: MutableList<FavoriteDeviceEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FavoriteDeviceEntity
          val _tmpIpAddress: String
          _tmpIpAddress = _stmt.getText(_columnIndexOfIpAddress)
          val _tmpDeviceName: String
          _tmpDeviceName = _stmt.getText(_columnIndexOfDeviceName)
          val _tmpDiscoveryChannel: String
          _tmpDiscoveryChannel = _stmt.getText(_columnIndexOfDiscoveryChannel)
          val _tmpIsFavorite: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          _tmpIsFavorite = _tmp != 0
          val _tmpTotalTransferredBytes: Long
          _tmpTotalTransferredBytes = _stmt.getLong(_columnIndexOfTotalTransferredBytes)
          val _tmpSessionCount: Int
          _tmpSessionCount = _stmt.getLong(_columnIndexOfSessionCount).toInt()
          val _tmpLastConnectedAt: Long
          _tmpLastConnectedAt = _stmt.getLong(_columnIndexOfLastConnectedAt)
          // Positional order must match the parameters of FavoriteDeviceEntity.
          _item = FavoriteDeviceEntity(_tmpIpAddress,_tmpDeviceName,_tmpDiscoveryChannel,_tmpIsFavorite,_tmpTotalTransferredBytes,_tmpSessionCount,_tmpLastConnectedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs in a writable transaction. If no row has this id, step() changes nothing and no error is
   * raised.
   */
  public override suspend fun deleteHistoryById(id: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM transfer_history WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // Placeholder indices start at 1, and this query has one.
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes every history row in one statement; observeHistory then emits an empty list.
   */
  public override suspend fun clearAllHistory(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM transfer_history"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * The IP is compared as exact text, so a differently formatted address matches no row.
   */
  public override suspend fun deleteFavoriteDevice(ip: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM favorite_devices WHERE ipAddress = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, ip)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * No type converters are listed, because every column maps directly to a Long, Double or
     * String, with booleans stored as 0 or 1.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
