/*
 * Holds device storage totals alongside byte sizes for four file categories.
 */
package com.example.model

data class StorageAnalyzerSummary(
    val totalSpaceBytes: Long,
    val usedSpaceBytes: Long,
    val freeSpaceBytes: Long,
    val isoAndArchivesBytes: Long,
    val mediaBytes: Long,
    val apkBytes: Long,
    val androidDataBytes: Long
)
