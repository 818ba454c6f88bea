/*
 * Immutable record of one queued file: its identity, path, size, progress fraction and status,
 * plus defaulted encryption, hash and sync flags.
 */
package com.example.model

data class TransferQueueItem(
    val fileId: String,
    val fileName: String,
    val filePath: String,
    val sizeBytes: Long,
    val progressFraction: Float,
    val status: String,
    val isEncrypted: Boolean = false,
    val sha256: String = "",
    val isSyncedWithMirror: Boolean = false
)
