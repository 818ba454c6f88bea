/*
 * Declares a Room DAO for transfer history and favorite devices. Reads return Flows that emit
 * fresh lists when their table changes. Inserts overwrite conflicting rows, and deletes target a
 * single id, a single IP or the whole history.
 */
package com.example.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface AllShareDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertHistory(entry: TransferHistoryEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertFavoriteDevice(device: FavoriteDeviceEntity)

    @Query("SELECT * FROM transfer_history ORDER BY timestamp DESC LIMIT 1000")
    fun observeHistory(): Flow<List<TransferHistoryEntity>>

    /**
     * Favorites come first, and within each group the most recently connected device comes first.
     */
    @Query("SELECT * FROM favorite_devices ORDER BY isFavorite DESC, lastConnectedAt DESC")
    fun observeFavoriteDevices(): Flow<List<FavoriteDeviceEntity>>

    @Query("DELETE FROM transfer_history WHERE id = :id")
    suspend fun deleteHistoryById(id: Long)

    @Query("DELETE FROM transfer_history")
    suspend fun clearAllHistory()

    @Query("DELETE FROM favorite_devices WHERE ipAddress = :ip")
    suspend fun deleteFavoriteDevice(ip: String)
}
