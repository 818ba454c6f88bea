package com.example.viewmodel

import com.example.model.AndroidDataAccessMode
import com.example.model.BitfieldBlockState
import com.example.model.ConnectedDeviceNode
import com.example.model.DiscoveryChannel
import com.example.model.DuplicateFileGroup
import com.example.model.InstalledApkItem
import com.example.model.LocalFileItem
import com.example.model.OfflineNetworkMode
import com.example.model.StorageAnalyzerSummary
import com.example.model.ThreadChunkStatus
import com.example.model.TransferQueueItem
import com.example.model.WifiBandProfile

/**
 * Immutable UI snapshot, so a change means a new instance, typically via copy(), and generated
 * equals() compares every field, with lists and the channel set compared by content. The default
 * headline repeats the default localIp and serverPort as literal text and is never derived from
 * them, so editing either default leaves the headline stale until it is rebuilt. storageSummary is
 * the only nullable field and starts as null. The threads and bitfield256 lists start empty. Five
 * discovery channels are active by default.
 */
data class AllShareUiState(
    val currentTab: AllShareTab = AllShareTab.KIRIM,
    val searchQuery: String = "",
    val isSearchActive: Boolean = false,
    val isAutoNetworkMode: Boolean = true,
    val networkMode: OfflineNetworkMode = OfflineNetworkMode.SAME_WIFI_LAN,
    val wifiBandProfile: WifiBandProfile = WifiBandProfile.WIFI_5GHZ_80MHZ,
    val localIp: String = "192.168.1.100",
    val serverPort: Int = 8080,
    val autoDetectedHeadline: String = "WiFi Sama - 192.168.1.100:8080 - 118.3 MB/s (5GHz)",
    val isOfflineBound: Boolean = true,
    val quotaUsedBytes: Long = 0L,
    
    // Dynamic Transfer state
    val activeFileName: String = "",
    val truncatedFileName: String = "",
    val activeFileSizeBytes: Long = 0L,
    val activeDownloadPath: String = "",
    val overallProgress: Float = 0f,
    val aggregateSpeedMBps: Double = 0.0,
    val etaFormatted: String = "--:--",
    val isTransferRunning: Boolean = false,
    val isTransferCompleted: Boolean = false,
    val isAntiCorruptValid: Boolean = true,
    val sha256Checksum: String = "",
    val crc32Summary: String = "32 Thread Split • CRC32 per chunk • FileLock • fsync 8MB",
    val tempResumeNote: String = "Zero-Copy • OkHttp 32/320 • Auto-Resume .tmp",
    val threads: List<ThreadChunkStatus> = emptyList(),
    val bitfield256: List<BitfieldBlockState> = emptyList(),
    
    // Devices, queue, encryption & clipboard
    val connectedDevices: List<ConnectedDeviceNode> = emptyList(),
    val transferQueue: List<TransferQueueItem> = emptyList(),
    val isAes256Enabled: Boolean = false,
    val sharePassword: String = "",
    val encryptedSampleHex: String = "",
    val sharedClipboardText: String = "",
    
    // Battery Optimization state
    val batteryPercent: Int = 100,
    val isBatterySaverPauseEnabled: Boolean = true,
    val isPausedByBattery: Boolean = false,
    
    // Compatibility & Storage Config
    val isAllFilesGranted: Boolean = false,
    val androidDataMode: AndroidDataAccessMode = AndroidDataAccessMode.FILE_API_ALL_FILES,
    val androidDataItems: List<LocalFileItem> = emptyList(),
    val storageFiles: List<LocalFileItem> = emptyList(),
    val installedApks: List<InstalledApkItem> = emptyList(),
    val duplicateGroups: List<DuplicateFileGroup> = emptyList(),
    val storageSummary: StorageAnalyzerSummary? = null,
    
    // Technical log summary & discovery channels
    val technicalLogSummary: String = "Offline Mode • 0 KB Kuota Data Seluler",
    val activeDiscoveryChannels: Set<DiscoveryChannel> = setOf(
        DiscoveryChannel.NSD_MDNS,
        DiscoveryChannel.WIFI_DIRECT,
        DiscoveryChannel.BLUETOOTH,
        DiscoveryChannel.QR_CODE,
        DiscoveryChannel.NFC_TAP
    )
)
