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
 * the only nullable field and starts as null. The threadChunks and bitfieldStates lists start
 * empty. Five discovery channels are active by default.
 */
data class AllShareUiState(
    val currentTab: AllShareTab = AllShareTab.KIRIM,
    val searchQuery: String = "",
    val isSearchActive: Boolean = false,
    val isOfflineAutoMode: Boolean = true,
    val networkMode: OfflineNetworkMode = OfflineNetworkMode.SAME_WIFI_LAN,
    val wifiBandProfile: WifiBandProfile = WifiBandProfile.WIFI_5GHZ_80MHZ,
    val localIp: String = "192.168.1.100",
    val serverPort: Int = 8080,
    val autoDetectedHeadline: String = "WiFi Sama - 192.168.1.100:8080 - 118.3 MB/s (5GHz)",
    val isOfflineBound: Boolean = true,
    val internetQuotaUsedBytes: Long = 0L,
    
    // Dynamic Transfer state
    val activeFileName: String = "",
    val truncatedFileName: String = "",
    val activeFileSizeBytes: Long = 0L,
    val activeDownloadPath: String = "",
    val progressFraction: Float = 0f,
    val statusSpeedMBps: Double = 0.0,
    val estimatedTimeRemaining: String = "--:--",
    val is32ThreadEngineActive: Boolean = false,
    val isTransferCompleted: Boolean = false,
    val hasTransferStarted: Boolean = false,
    val isAntiCorruptValid: Boolean = true,
    val sha256Checksum: String = "",
    val crc32Summary: String = "32 Thread Split • CRC32 per chunk • FileLock • fsync 8MB",
    val tempResumeNote: String = "Zero-Copy • OkHttp 32/320 • Auto-Resume .tmp",
    val threadChunks: List<ThreadChunkStatus> = emptyList(),
    val bitfieldStates: List<BitfieldBlockState> = emptyList(),
    
    // Devices, queue, encryption & clipboard
    val connectedDevices: List<ConnectedDeviceNode> = emptyList(),
    val transferQueue: List<TransferQueueItem> = emptyList(),
    val isZipArchiveMode: Boolean = false,
    val manualIp: String = "",
    val manualPort: String = "8080",
    val isAes256Enabled: Boolean = false,
    val aes256Password: String = "",
    val checksumSha256: String = "",
    val sharedClipboardContent: String = "",
    
    // Battery Optimization state
    val batteryLevel: Int = 100,
    val autoPauseOnLowBattery: Boolean = true,
    val isLowBattery: Boolean = false,
    
    // Compatibility & Storage Config
    val isAllFilesAccessGranted: Boolean = false,
    val androidDataMode: AndroidDataAccessMode = AndroidDataAccessMode.FILE_API_ALL_FILES,
    val androidDataPackages: List<LocalFileItem> = emptyList(),
    val localStorageFiles: List<LocalFileItem> = emptyList(),
    val installedApks: List<InstalledApkItem> = emptyList(),
    val duplicateFiles: List<DuplicateFileGroup> = emptyList(),
    val storageSummary: StorageAnalyzerSummary? = null,
    val currentPath: String = "",

    // Server, receive folder, history filter and settings sheet
    val isServerRunning: Boolean = false,
    val receiveDir: String = "Download/AllShare",
    val historyFilterType: String = "SEMUA",
    val isSettingsSheetVisible: Boolean = false,
    val isPeerDiscoveryActive: Boolean = false,
    
    // Technical log summary & discovery channels
    val statusMessage: String = "Offline Mode • 0 KB Kuota Data Seluler",
    val activeDiscoveryChannels: Set<DiscoveryChannel> = setOf(
        DiscoveryChannel.NSD_MDNS,
        DiscoveryChannel.WIFI_DIRECT,
        DiscoveryChannel.BLUETOOTH,
        DiscoveryChannel.QR_CODE,
        DiscoveryChannel.NFC_TAP
    )
)
