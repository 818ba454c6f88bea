/*
 * Forwards calls directly to AllShareDao. The two Flow properties are obtained once, when the
 * repository is built, while each suspend function passes its argument on to a single DAO call.
 */
package com.example.data

import kotlinx.coroutines.flow.Flow

/**
 * Thin wrapper over [AllShareDao] for transfer history and favorite devices.
 */
class AllShareRepository(private val dao: AllShareDao) {
    val historyFlow: Flow<List<TransferHistoryEntity>> = dao.observeHistory()
    val favoriteDevicesFlow: Flow<List<FavoriteDeviceEntity>> = dao.observeFavoriteDevices()

    suspend fun recordTransfer(entry: TransferHistoryEntity) {
        dao.insertHistory(entry)
    }

    suspend fun removeHistory(id: Long) {
        dao.deleteHistoryById(id)
    }

    suspend fun clearHistory() {
        dao.clearAllHistory()
    }

    /**
     * Passes the device through unchanged and never flips isFavorite itself, so callers must
     * supply the new value.
     */
    suspend fun toggleFavoriteDevice(device: FavoriteDeviceEntity) {
        dao.upsertFavoriteDevice(device)
    }
}
