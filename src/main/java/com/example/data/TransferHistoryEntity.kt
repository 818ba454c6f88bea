package com.example.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One finished transfer, as recorded after the 32-thread run; an id of 0 asks Room for a new row.
 */
@Entity(tableName = "transfer_history")
data class TransferHistoryEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val fileName: String,
    val filePath: String,
    val sizeBytes: Long,
    val sha256Hex: String,
    val crc32Summary: String,
    val avgSpeedMBps: Double,
    val threadCount: Int,
    val deviceName: String,
    val deviceIp: String,
    val networkMode: String,
    val direction: String,
    val isAntiCorruptVerified: Boolean,
    val isEncryptedAes256: Boolean,
    val timestamp: Long = System.currentTimeMillis()
)
