/*
 * Immutable snapshot of one peer's transfer, combining device identity and discovery channel with
 * progress, speed, thread count, pause and favourite flags, and byte counters.
 */
package com.example.model

data class ConnectedDeviceNode(
    val id: String,
    val deviceName: String,
    val ipAddress: String,
    val discoveryMethod: DiscoveryChannel,
    val progressPercent: Int,
    val speedMBps: Double,
    val activeThreads: Int = 32,
    val isPaused: Boolean = false,
    val isFavorite: Boolean = false,
    val transferredBytes: Long = 0L,
    val totalBytes: Long = 6_014_152_704L,
    val statusNote: String = "206 Partial Content • 32 Thread"
)
