package com.example.model

/**
 * Optional fields default to false or empty, so callers may omit them.
 */
data class TransferQueueItem(
    val id: String,
    val fileName: String,
    val filePath: String,
    val sizeBytes: Long,
    val progress: Float,
    val status: String,
    val isEncryptedAes256: Boolean = false,
    val sha256Checksum: String = "",
    val isTempResumeAvailable: Boolean = false
)
