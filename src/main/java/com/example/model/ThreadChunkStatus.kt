/*
 * Describes one thread's byte range in a download with progress, speed, checksum text, retries and
 * state; getters derive size, progress and a label from these fields.
 */
package com.example.model

data class ThreadChunkStatus(
    val threadIndex: Int,
    val startByte: Long,
    val endByte: Long,
    val downloadedBytes: Long,
    val speedMBps: Double,
    val crc32Hex: String,
    val retryCount: Int = 0,
    val maxRetries: Int = 3,
    val isLocked: Boolean = true,
    val isFsynced: Boolean = false,
    val state: ThreadRunState = ThreadRunState.RUNNING
) {
    /**
     * Range is inclusive, so 0 to 1023 gives 1024; the floor of 1 keeps the division in
     * progressFraction from hitting zero.
     */
    val totalChunkBytes: Long
        get() = (endByte - startByte + 1).coerceAtLeast(1L)

    /**
     * 512 of 1024 bytes gives 0.5; the result is clamped to 0..1.
     */
    val progressFraction: Float
        get() = (downloadedBytes.toDouble() / totalChunkBytes).toFloat().coerceIn(0f, 1f)

    /**
     * Shows endByte + 1, an exclusive end.
     */
    val rangeLabel: String
        get() = "[" + ByteFormatter.formatRangePoint(startByte) + " - " +
                ByteFormatter.formatRangePoint(endByte + 1) + "]"
}
