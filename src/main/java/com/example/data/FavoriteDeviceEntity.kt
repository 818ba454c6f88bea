package com.example.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A known device, keyed by its IP address, with its transfer statistics.
 */
@Entity(tableName = "favorite_devices")
data class FavoriteDeviceEntity(
    @PrimaryKey val ipAddress: String,
    val deviceName: String,
    val discoveryChannel: String,
    val isFavorite: Boolean = true,
    val totalTransferredBytes: Long = 0L,
    val sessionCount: Int = 1,
    val lastConnectedAt: Long = System.currentTimeMillis()
)
