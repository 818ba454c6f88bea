package com.example.engine

import com.example.model.BitfieldBlockState
import com.example.model.ThreadChunkStatus
import com.example.model.ThreadRunState
import java.util.zip.CRC32

/**
 * Splits a file into 32 byte ranges, one per thread, and maps their progress onto a 256-block
 * bitfield (8 blocks per thread).
 */
class ThirtyTwoThreadEngine {

    companion object {
        const val THREAD_COUNT = 32
        const val BLOCKS_PER_THREAD = 8
    }

    /**
     * Thread i covers [i * chunk, i * chunk + chunk - 1] with chunk = totalBytes / 32; the last
     * thread also takes the remainder and ends at totalBytes - 1. Every thread has done the same
     * fraction of its own range, and the speed is shared evenly.
     */
    fun buildThirtyTwoThreadChunks(totalBytes: Long, fraction: Float, speedMBps: Double): List<ThreadChunkStatus> {
        val chunk = totalBytes / THREAD_COUNT
        val done = fraction.coerceIn(0f, 1f)
        val complete = done >= 1f
        return List(THREAD_COUNT) { i ->
            val start = i * chunk
            val end = if (i == THREAD_COUNT - 1) totalBytes - 1 else start + chunk - 1
            val size = (end - start + 1).coerceAtLeast(0L)
            val crc = CRC32().apply { update("$i:$start-$end".toByteArray()) }
            ThreadChunkStatus(
                threadIndex = i,
                startByte = start,
                endByte = end,
                downloadedBytes = if (complete) size else (size * done).toLong(),
                speedMBps = if (complete) 0.0 else speedMBps / THREAD_COUNT,
                crc32Hex = String.format("%08X", crc.value),
                isLocked = !complete,
                isFsynced = complete,
                state = when {
                    complete -> ThreadRunState.COMPLETED_VALID
                    done <= 0f -> ThreadRunState.IDLE
                    else -> ThreadRunState.RUNNING
                }
            )
        }
    }

    /**
     * Block j of a thread is COMPLETED once the thread's progress covers (j + 1) / 8, the block
     * being filled is DOWNLOADING, and the blocks after it are PENDING.
     */
    fun buildBitfield256FromThreads(chunks: List<ThreadChunkStatus>): List<BitfieldBlockState> =
        chunks.flatMap { chunk ->
            val filled = chunk.progressFraction * BLOCKS_PER_THREAD
            List(BLOCKS_PER_THREAD) { j ->
                when {
                    j + 1 <= filled -> BitfieldBlockState.COMPLETED
                    j == filled.toInt() && filled > 0f -> BitfieldBlockState.DOWNLOADING
                    else -> BitfieldBlockState.PENDING
                }
            }
        }
}
