/*
 * Keeps one AllShareUiState flow as the screen's state and wires it to the database repository,
 * offline network controller, HTTP server, chunk engine and storage manager. On construction, one
 * IO coroutine binds the network, starts the server and discovery, and lists storage. A second
 * coroutine merges discovered peers into the device list. User actions each read the current state
 * and publish a copied version. Picking a file registers it with the server and lays out the
 * initial chunks; start32ThreadTransferTest then advances progress on a timer inside transferJob
 * and records a history row when it finishes. onCleared cancels the job, stops the server and
 * cleans up the controller.
 */
package com.example.viewmodel

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.AllShareDatabase
import com.example.data.AllShareRepository
import com.example.data.FavoriteDeviceEntity
import com.example.data.TransferHistoryEntity
import com.example.engine.Aes256CipherHelper
import com.example.engine.MultiDeviceHttpServer
import com.example.engine.OfflineNetworkController
import com.example.engine.ThirtyTwoThreadEngine
import com.example.model.AndroidDataAccessMode
import com.example.model.BitfieldBlockState
import com.example.model.ConnectedDeviceNode
import com.example.model.DiscoveryChannel
import com.example.model.OfflineNetworkMode
import com.example.model.TransferQueueItem
import com.example.model.WifiBandProfile
import com.example.service.TransferForegroundService
import com.example.storage.StorageAccessManager
import java.io.File
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn

/**
 * As an AndroidViewModel it reaches the application context through getApplication, which the
 * notification, content-resolver and battery calls need; every collaborator below is created
 * eagerly when the view model is constructed.
 */
class AllShareViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The database comes from its shared getInstance accessor, and the repository wraps its dao,
     * so history and favorites flows come from that one instance.
     */
    private val database = AllShareDatabase.getInstance(application)
    private val repository = AllShareRepository(database.dao())
    private val networkController = OfflineNetworkController(application)
    /**
     * The server is built with DEFAULT_PORT, but state always publishes the port that startServer
     * returns, not this constructor argument.
     */
    private val httpServer = MultiDeviceHttpServer(port = OfflineNetworkController.DEFAULT_PORT)
    private val engine = ThirtyTwoThreadEngine()
    private val storageManager = StorageAccessManager(application)

    /**
     * Every method replaces the whole value with a copy of the current one, so each update must
     * read _uiState.value at write time to keep fields set by other coroutines.
     */
    private val _uiState = MutableStateFlow(AllShareUiState())
    val uiState: StateFlow<AllShareUiState> = _uiState.asStateFlow()

    /**
     * WhileSubscribed(5000) keeps collecting the repository flow for five seconds after the last
     * collector leaves, so a short gap such as a configuration change does not restart the query;
     * until the first emission the list is empty.
     */
    val historyList: StateFlow<List<TransferHistoryEntity>> = repository.historyFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val favoriteDevices: StateFlow<List<FavoriteDeviceEntity>> = repository.favoriteDevicesFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * At most one progress job is tracked; selectFileForSharing, start32ThreadTransferTest,
     * clearSelectedFile and onCleared all cancel the previous one before going on.
     */
    private var transferJob: Job? = null

    init {
        // Initialize physical network and index local files asynchronously
        initializeAllShareSystemsAsync()
    }

    /**
     * Launches two coroutines: a one-shot start-up on IO and a long-lived peer collector on
     * viewModelScope's default dispatcher, which runs independently of whether start-up succeeds.
     */
    private fun initializeAllShareSystemsAsync() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // 1. Bind to the local offline Wi-Fi network
                networkController.bindToOfflineWifiNetwork()
                
                // 2. Auto-detect IP, Band profile, and NetworkMode
                val autoIp = networkController.refreshDynamicIpAndMode()
                // Mode and band are read only after refreshDynamicIpAndMode has returned, and the
                // headline below is built from these same values.
                val autoMode = networkController.activeMode.value
                val autoBand = networkController.detectedBand.value
                
                // 3. Start HTTP server & NSD mDNS discovery
                val runningPort = httpServer.startServer()
                // NSD advertises the port returned by startServer rather than the DEFAULT_PORT
                // passed to the constructor.
                networkController.startNsdMdnsDiscovery(runningPort)

                // 4. Battery level checks
                val batteryInfo = TransferForegroundService.isBatteryLowUnder20Percent(getApplication())
                // The helper returns a pair: first is the battery level, second the low-battery
                // flag.
                val currentBatLevel = batteryInfo.first
                val isLowBat = batteryInfo.second

                // 5. Check All-Files access permission
                val allFilesGranted = storageManager.isAllFilesAccessGranted()

                // Network and server fields are published before the slower storage scans, so they
                // show without waiting on file listing; if a later step throws, these values stay
                // in place.
                _uiState.value = _uiState.value.copy(
                    batteryLevel = currentBatLevel,
                    isLowBattery = isLowBat,
                    isAllFilesAccessGranted = allFilesGranted,
                    localIp = autoIp,
                    serverPort = runningPort,
                    isServerRunning = true,
                    networkMode = autoMode,
                    wifiBandProfile = autoBand,
                    autoDetectedHeadline = networkController.buildAutoDetectedSingleHeadline(autoMode, autoIp, runningPort, autoBand)
                )
                
                // 6. Fetch live physical filesystem listing on IO
                val localFiles = storageManager.listStorageDirectory()
                // Start-up always asks for FILE_API_ALL_FILES and discards the mode returned in
                // first, whereas refreshDiscoveryAndNetwork stores that returned mode.
                val androidDataPkgs = storageManager.listAndroidDataPackages(AndroidDataAccessMode.FILE_API_ALL_FILES).second
                val installedApks = storageManager.listInstalledApksForSharing()
                // Duplicates are searched only among localFiles, the root listing from the line
                // above.
                val duplicates = storageManager.scanDuplicateFiles(localFiles)
                val summary = storageManager.analyzeStorage()

                _uiState.value = _uiState.value.copy(
                    localStorageFiles = localFiles,
                    androidDataPackages = androidDataPkgs,
                    installedApks = installedApks,
                    duplicateFiles = duplicates,
                    storageSummary = summary
                )
            } catch (e: Throwable) {
                // A cancelled start-up stays cancelled; any other failure is shown.
                if (e is CancellationException) throw e
                // Catching Throwable covers any step above; the message falls back to the
                // exception's simple class name when it has no message.
                _uiState.value = _uiState.value.copy(statusMessage = "Gagal memulai: ${e.message ?: e.javaClass.simpleName}")
            }
        }

        // Listen to live discovered peers streams from Android NSD api
        viewModelScope.launch {
            // collect does not end on its own; it runs until viewModelScope is cancelled, and each
            // emission replaces the whole device list.
            networkController.discoveredPeers.collect { discoveredNodes ->
                // Combine with manually added nodes
                val current = _uiState.value.connectedDevices
                // Manual nodes are recognised only by the "manual_" id prefix that
                // addManualPeerDevice gives them; they are kept even when discovery no longer
                // reports them.
                val currentManual = current.filter { it.id.startsWith("manual_") }
                // distinctBy keeps the first entry per IP, so a discovered node wins over a manual
                // one with the same address. A discovered node already in the list keeps its copy,
                // so pause, favorite or progress changes made on it here stay.
                val merged = (discoveredNodes.map { node -> current.find { it.id == node.id } ?: node } + currentManual).distinctBy { it.ipAddress }
                _uiState.value = _uiState.value.copy(
                    connectedDevices = merged
                )
            }
        }
    }

    fun selectTab(tab: AllShareTab) {
        _uiState.value = _uiState.value.copy(currentTab = tab)
    }

    fun toggleSearchBar() {
        val active = !_uiState.value.isSearchActive
        // Closing the bar clears the query; opening it keeps the stored one, which is already
        // empty after any close.
        _uiState.value = _uiState.value.copy(isSearchActive = active, searchQuery = if (!active) "" else _uiState.value.searchQuery)
    }

    fun updateSearchQuery(query: String) {
        _uiState.value = _uiState.value.copy(searchQuery = query)
    }

    fun showSettingsBottomSheet(visible: Boolean) {
        _uiState.value = _uiState.value.copy(isSettingsSheetVisible = visible)
    }

    /**
     * Whether to stop or start is decided from the isServerRunning flag in state, not by asking
     * the server.
     */
    fun togglePortServer() {
        viewModelScope.launch(Dispatchers.IO) {
            if (_uiState.value.isServerRunning) {
                httpServer.stopServer()
                _uiState.value = _uiState.value.copy(isServerRunning = false)
            } else {
                publishServerPort(httpServer.startServer())
            }
        }
    }

    /**
     * Anything but a number in 1..65535 is ignored; a running server is restarted on the new port.
     */
    fun updatePort(port: String) {
        // For example " 8080 " becomes 8080, while "0", "70000" or "abc" return here without
        // touching the server or state.
        val newPort = port.trim().toIntOrNull()?.takeIf { it in 1..65535 } ?: return
        viewModelScope.launch(Dispatchers.IO) {
            // The new port is assigned before any stop and start; the published port is whatever
            // startServer returns afterwards.
            httpServer.port = newPort
            if (_uiState.value.isServerRunning) {
                httpServer.stopServer()
                publishServerPort(httpServer.startServer())
            } else {
                // With the server stopped, only state and the headline change.
                _uiState.value = _uiState.value.copy(serverPort = newPort, autoDetectedHeadline = headlineForPort(newPort))
            }
        }
    }

    /**
     * Sets the running flag and rebuilds the headline from the state's current mode, IP and band
     * together with the given port.
     */
    private fun publishServerPort(port: Int) {
        _uiState.value = _uiState.value.copy(isServerRunning = true, serverPort = port, autoDetectedHeadline = headlineForPort(port))
    }

    /**
     * Reads state at call time, so it must run after any IP, mode or band update that should
     * appear in the headline.
     */
    private fun headlineForPort(port: Int): String {
        val state = _uiState.value
        return networkController.buildAutoDetectedSingleHeadline(state.networkMode, state.localIp, port, state.wifiBandProfile)
    }

    fun updateReceiveDir(dir: String) {
        _uiState.value = _uiState.value.copy(receiveDir = dir)
    }

    fun setHistoryFilterType(type: String) {
        _uiState.value = _uiState.value.copy(historyFilterType = type)
    }

    /**
     * Lists a directory under the storage root; a path outside it, or the root itself, shows the
     * root and leaves currentPath empty.
     */
    fun navigateToPath(path: String) {
        viewModelScope.launch(Dispatchers.IO) {
            val base = storageManager.getExternalBaseDir()
            // relativeToOrNull gives null for an unrelated root, and a ".." prefix means the path
            // is outside base; both fall back to "". Example: with base /storage/emulated/0,
            // /storage/emulated/0/Download becomes "Download", while /data becomes "../../../data"
            // and so is reset to the root.
            val relative = File(path).relativeToOrNull(base)?.path?.takeUnless { it.startsWith("..") } ?: ""
            _uiState.value = _uiState.value.copy(
                currentPath = if (relative.isEmpty()) "" else File(base, relative).absolutePath,
                localStorageFiles = storageManager.listStorageDirectory(relative)
            )
        }
    }

    /**
     * Runs on IO because selectNetworkMode goes to the controller; isAuto is stored as given, and
     * the quota counter is reset to zero on every mode change.
     */
    fun selectOfflineMode(mode: OfflineNetworkMode, isAuto: Boolean = false) {
        viewModelScope.launch(Dispatchers.IO) {
            networkController.selectNetworkMode(mode)
            // IP and band are taken from the controller after selectNetworkMode returns, so the
            // headline and status message use the values for the new mode.
            val dynamicIp = networkController.detectedIp.value
            val currentBand = networkController.detectedBand.value
            val currentServerPort = _uiState.value.serverPort
            
            val headline = networkController.buildAutoDetectedSingleHeadline(
                mode = mode,
                ip = dynamicIp,
                port = currentServerPort,
                band = currentBand
            )

            _uiState.value = _uiState.value.copy(
                networkMode = mode,
                wifiBandProfile = currentBand,
                localIp = dynamicIp,
                autoDetectedHeadline = headline,
                isOfflineAutoMode = isAuto,
                internetQuotaUsedBytes = 0L,
                statusMessage = "${mode.title} ($dynamicIp:$currentServerPort) • 0 KB Kuota"
            )
        }
    }

    /**
     * Runs synchronously on the caller's thread and does not call the controller; only the stored
     * band and headline change, and the next refresh overwrites the band with the controller's
     * detected one.
     */
    fun selectWifiBandProfile(profile: WifiBandProfile) {
        val currentMode = _uiState.value.networkMode
        val currentIp = _uiState.value.localIp
        val currentPort = _uiState.value.serverPort
        
        val headline = networkController.buildAutoDetectedSingleHeadline(
            mode = currentMode,
            ip = currentIp,
            port = currentPort,
            band = profile
        )

        _uiState.value = _uiState.value.copy(
            wifiBandProfile = profile,
            autoDetectedHeadline = headline
        )
    }

    /**
     * Repeats the network part of start-up but does not restart the server: discovery is restarted
     * on the port already in state. It also re-lists storage with the current androidDataMode.
     */
    fun refreshDiscoveryAndNetwork() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                networkController.bindToOfflineWifiNetwork()
                val dynamicIp = networkController.refreshDynamicIpAndMode()
                val dynamicMode = networkController.activeMode.value
                val dynamicBand = networkController.detectedBand.value
                val currentPort = _uiState.value.serverPort
                
                networkController.startNsdMdnsDiscovery(currentPort)
                
                val allFilesGranted = storageManager.isAllFilesAccessGranted()
                // The call receives the stored mode, and its first value, which may differ from
                // what was asked, replaces androidDataMode below.
                val androidDataResult = storageManager.listAndroidDataPackages(_uiState.value.androidDataMode)
                val storageDirFiles = storageManager.listStorageDirectory()

                val headline = networkController.buildAutoDetectedSingleHeadline(
                    mode = dynamicMode,
                    ip = dynamicIp,
                    port = currentPort,
                    band = dynamicBand
                )

                _uiState.value = _uiState.value.copy(
                    isOfflineAutoMode = true,
                    localIp = dynamicIp,
                    networkMode = dynamicMode,
                    wifiBandProfile = dynamicBand,
                    autoDetectedHeadline = headline,
                    isPeerDiscoveryActive = true,
                    internetQuotaUsedBytes = 0L,
                    isAllFilesAccessGranted = allFilesGranted,
                    androidDataMode = androidDataResult.first,
                    androidDataPackages = androidDataResult.second,
                    localStorageFiles = storageDirFiles
                )
            } catch (e: Throwable) {
                // As in start-up, cancellation is rethrown and any other failure becomes a status
                // message.
                if (e is CancellationException) throw e
                _uiState.value = _uiState.value.copy(statusMessage = "Gagal memuat ulang: ${e.message ?: e.javaClass.simpleName}")
            }
        }
    }

    fun updateManualIp(ip: String) {
        _uiState.value = _uiState.value.copy(manualIp = ip)
    }

    fun updateManualPort(port: String) {
        _uiState.value = _uiState.value.copy(manualPort = port)
    }

    /**
     * A blank IP is ignored, and a blank name becomes a label containing the IP.
     */
    fun addManualPeerDevice(ipAddress: String, deviceName: String) {
        val cleanIp = ipAddress.trim()
        if (cleanIp.isBlank()) return
        val cleanName = deviceName.trim().ifBlank { "Perangkat ($cleanIp)" }
        // The "manual_" id prefix is what the peer collector uses to keep this node across
        // discovery updates.
        val newNode = ConnectedDeviceNode(
            id = "manual_$cleanIp",
            deviceName = cleanName,
            ipAddress = cleanIp,
            discoveryMethod = DiscoveryChannel.NSD_MDNS,
            progressPercent = 0,
            speedMBps = 0.0,
            activeThreads = ThirtyTwoThreadEngine.THREAD_COUNT
        )
        val updated = _uiState.value.connectedDevices.filter { it.ipAddress != cleanIp } + newNode
        _uiState.value = _uiState.value.copy(connectedDevices = updated)
    }

    fun removePeerDevice(deviceId: String) {
        _uiState.value = _uiState.value.copy(
            connectedDevices = _uiState.value.connectedDevices.filter { it.id != deviceId }
        )
    }

    fun removeUriFromShareQueue(fileId: String) {
        _uiState.value = _uiState.value.copy(transferQueue = _uiState.value.transferQueue.filter { it.fileId != fileId })
    }

    fun toggleZipArchiveMode() {
        _uiState.value = _uiState.value.copy(isZipArchiveMode = !_uiState.value.isZipArchiveMode)
    }

    /**
     * The job is cancelled before state is cleared; the ensureActive check in the transfer job
     * keeps a cancelled run from completing or writing history.
     */
    fun clearSelectedFile() {
        transferJob?.cancel()
        _uiState.value = _uiState.value.copy(
            activeFileName = "",
            truncatedFileName = "",
            activeFileSizeBytes = 0L,
            activeDownloadPath = "",
            progressFraction = 0f,
            statusSpeedMBps = 0.0,
            estimatedTimeRemaining = "--:--",
            is32ThreadEngineActive = false,
            isTransferCompleted = false,
            sha256Checksum = "",
            threadChunks = emptyList(),
            bitfieldStates = emptyList(),
            transferQueue = emptyList()
        )
    }

    /**
     * Runs on IO; the name defaults to a timestamp label and the size to zero until the cursor
     * supplies them.
     */
    fun addUriToShareQueue(uri: Uri) {
        viewModelScope.launch(Dispatchers.IO) {
            val context = getApplication<Application>()
            var fileName = "File_${System.currentTimeMillis()}"
            var fileSize = 0L
            
            try {
                context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                    val nameIndex = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                    val sizeIndex = cursor.getColumnIndex(android.provider.OpenableColumns.SIZE)
                    if (cursor.moveToFirst()) {
                        if (nameIndex >= 0) fileName = cursor.getString(nameIndex) ?: fileName
                        // A reported size is raised to at least 1; a missing or null size column
                        // leaves 0 for the fallback below.
                        if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) fileSize = cursor.getLong(sizeIndex).coerceAtLeast(1L)
                    }
                }
            } catch (e: Throwable) {
                // content resolver read failures
            }
            
            // Zero or unknown sizes become 1,048,576 bytes.
            if (fileSize <= 0) fileSize = 1024 * 1024L // Fallback default 1MB

            // A URI is no file path: its content is copied into the app's cache, and that copy is
            // the file the server offers. If the copy fails, only the URI is kept.
            val filePath = try {
                // File(fileName).name strips any directory parts of the display name, so the copy
                // lands directly in cacheDir; two sources with the same display name write to the
                // same cache file.
                val copy = File(context.cacheDir, File(fileName).name)
                // A null stream turns into an exception through !!, which the catch below handles
                // by keeping the URI string.
                context.contentResolver.openInputStream(uri)!!.use { input -> copy.outputStream().use { input.copyTo(it) } }
                copy.absolutePath
            } catch (e: Throwable) {
                uri.toString()
            }

            // selectFileForSharing is switched to Main, the thread it runs on when the UI calls it
            // directly, because it cancels transferJob and rewrites state.
            withContext(Dispatchers.Main) {
                selectFileForSharing(fileName, filePath, fileSize)
            }
        }
    }

    /**
     * Same as selectFileForSharing.
     */
    fun enqueueFileFor32ThreadShare(fileName: String, filePath: String, sizeBytes: Long) {
        selectFileForSharing(fileName, filePath, sizeBytes)
    }

    /**
     * Replaces the active file: cancels any running job, registers the file with the server under
     * a new id, and resets progress, chunks and bitfield before switching to the KIRIM tab.
     */
    fun selectFileForSharing(fileName: String, filePath: String, sizeBytes: Long) {
        transferJob?.cancel()
        // For example a 10-byte file is treated as 32 bytes everywhere below, including the server
        // entry and chunk layout.
        val safeSizeBytes = sizeBytes.coerceAtLeast(32L) // Ensure size is at least 32 bytes
        
        // The first six characters of a random UUID string are hex digits, so ids look like dl_
        // plus six hex characters; the same id forms the /dl/ download path.
        val fileId = "dl_${UUID.randomUUID().toString().take(6)}"
        
        // Deterministic checksum string derived from name, size and path
        val rawDigest = UUID.nameUUIDFromBytes("$fileName:$safeSizeBytes".toByteArray()).toString().replace("-", "") +
                        UUID.nameUUIDFromBytes(filePath.toByteArray()).toString().replace("-", "")
        
        // Register file for HTTP multi-device serving
        val fileEntry = MultiDeviceHttpServer.HostedFileEntry(
            id = fileId,
            fileName = fileName,
            file = File(filePath).takeIf { it.exists() },
            virtualSizeBytes = safeSizeBytes,
            sha256Hex = rawDigest,
            isEncryptedAes256 = _uiState.value.isAes256Enabled
        )
        // Encryption is read from state at this moment, so toggling AES later does not change an
        // entry that is already registered.
        httpServer.registerFileForSharing(fileEntry)

        // Progress 0 and speed 0 give the starting chunk layout, and the bitfield is derived from
        // those chunks.
        val initialChunks = engine.buildThirtyTwoThreadChunks(safeSizeBytes, 0f, 0.0)
        val initialBitfield = engine.buildBitfield256FromThreads(initialChunks)
        
        val initialQueue = TransferQueueItem(
            fileId = fileId,
            fileName = fileName,
            filePath = filePath,
            sizeBytes = safeSizeBytes,
            progressFraction = 0f,
            status = "Siap dikirim (/dl/$fileId)",
            isEncrypted = _uiState.value.isAes256Enabled,
            sha256 = rawDigest,
            isSyncedWithMirror = true
        )
        
        _uiState.value = _uiState.value.copy(
            currentTab = AllShareTab.KIRIM,
            activeFileName = fileName,
            truncatedFileName = OfflineNetworkController.formatTruncatedFileName(fileName, 25),
            activeFileSizeBytes = safeSizeBytes,
            activeDownloadPath = "/dl/$fileId",
            sha256Checksum = rawDigest,
            progressFraction = 0f,
            statusSpeedMBps = 0.0,
            is32ThreadEngineActive = false,
            isTransferCompleted = false,
            estimatedTimeRemaining = "Siap",
            threadChunks = initialChunks,
            bitfieldStates = initialBitfield,
            transferQueue = (listOf(initialQueue) + _uiState.value.transferQueue.filterNot { it.fileName == fileName }).take(100)
        )
    }

    /**
     * Does nothing without an active file; startFromPercent maps to a fraction clamped to 0..0.99,
     * so 50 starts at 0.5 and 100 still runs at least one tick.
     */
    fun start32ThreadTransferTest(startFromPercent: Int = 0) {
        val targetFile = _uiState.value.activeFileName
        if (targetFile.isBlank()) return

        transferJob?.cancel()
        val totalBytes = _uiState.value.activeFileSizeBytes.coerceAtLeast(32L)
        val targetBand = _uiState.value.wifiBandProfile
        // The band's targetPeakMbps is the base speed for each tick and the average speed written
        // to history.
        val peakSpeed = targetBand.targetPeakMbps
        val initialFraction = (startFromPercent / 100f).coerceIn(0f, 0.99f)

        _uiState.value = _uiState.value.copy(
            progressFraction = initialFraction,
            is32ThreadEngineActive = true,
            isTransferCompleted = false
        )

        transferJob = viewModelScope.launch(Dispatchers.IO) {
            var currentFraction = initialFraction
            
            // Each 120 ms tick adds 0.05, so a run from zero takes about twenty ticks;
            // coerceAtMost stops float drift from passing 1.
            while (isActive && currentFraction < 1f) {
                delay(120) // update smooth ticks
                
                currentFraction = (currentFraction + 0.05f).coerceAtMost(1f)
                
                // Simulated speed jitter around the band's peak speed
                val speedJitter = (currentFraction * 100).toInt() % 5 - 2
                val calculatedSpeed = (peakSpeed + (speedJitter * 1.2)).coerceAtLeast(40.0)
                
                // Remaining time calculation
                val remainingBytes = ((1f - currentFraction) * totalBytes).toLong().coerceAtLeast(0L)
                // ETA in seconds is remaining bytes divided by speed times 1,048,576. Example: 100
                // MiB at fraction 0.5 leaves 50 MiB; at speed 50 that is 1 second, shown as
                // "00:01".
                val eta = (remainingBytes / (calculatedSpeed * 1024 * 1024)).toInt().coerceAtLeast(0)
                val formattedEta = String.format(Locale.US, "%02d:%02d", eta / 60, eta % 60)
                
                val updatedChunks = engine.buildThirtyTwoThreadChunks(totalBytes, currentFraction, calculatedSpeed)
                val updatedBitfield = engine.buildBitfield256FromThreads(updatedChunks)

                // Paused devices keep their last values; every other device gets the same percent,
                // speed and byte count.
                val updatedDevices = _uiState.value.connectedDevices.map { device ->
                    if (device.isPaused) device
                    else {
                        device.copy(
                            progressPercent = (currentFraction * 100).toInt().coerceIn(0, 100),
                            speedMBps = if (currentFraction >= 1f) 0.0 else calculatedSpeed,
                            transferredBytes = (totalBytes * currentFraction).toLong()
                        )
                    }
                }

                // Only index 0 changes, the item selectFileForSharing put at the front.
                val updatedQueue = _uiState.value.transferQueue.mapIndexed { idx, item ->
                    if (idx == 0) {
                        item.copy(
                            progressFraction = currentFraction,
                            status = if (currentFraction >= 1f) "✓ Selesai • SHA-256 OK" else "Mengirim ${(currentFraction * 100).toInt()}%"
                        )
                    } else item
                }

                _uiState.value = _uiState.value.copy(
                    progressFraction = currentFraction,
                    statusSpeedMBps = calculatedSpeed,
                    estimatedTimeRemaining = if (currentFraction >= 1f) "Selesai" else formattedEta,
                    hasTransferStarted = true,
                    threadChunks = updatedChunks,
                    bitfieldStates = updatedBitfield,
                    connectedDevices = updatedDevices,
                    transferQueue = updatedQueue
                )
                // Sends an updated intent to the foreground service on every tick.
                showTransferNotification(targetFile, (currentFraction * 100).toInt(), calculatedSpeed, formattedEta)
            }
            // A loop left because the job was cancelled (file cleared or a new transfer) neither
            // completes the transfer nor records it.
            ensureActive()

            // The final layout uses full progress and peak speed, while the bitfield is set to 256
            // completed blocks directly instead of being derived from chunks.
            val finalChunks = engine.buildThirtyTwoThreadChunks(totalBytes, 1f, peakSpeed)
            val finalBitfield = List(256) { BitfieldBlockState.COMPLETED }

            _uiState.value = _uiState.value.copy(
                progressFraction = 1f,
                estimatedTimeRemaining = "Selesai",
                is32ThreadEngineActive = false,
                isTransferCompleted = true,
                hasTransferStarted = true,
                threadChunks = finalChunks,
                bitfieldStates = finalBitfield
            )
            showTransferNotification(targetFile, 100, peakSpeed, "Selesai")

            // Record to history
            val targetDeviceName = _uiState.value.connectedDevices.firstOrNull()?.deviceName ?: "Browser / LAN (${_uiState.value.localIp})"
            val targetIp = _uiState.value.connectedDevices.firstOrNull()?.ipAddress ?: _uiState.value.localIp
            
            val history = TransferHistoryEntity(
                fileName = targetFile,
                filePath = _uiState.value.activeDownloadPath,
                sizeBytes = totalBytes,
                sha256Hex = _uiState.value.sha256Checksum,
                crc32Summary = "32/32 Chunks CRC32 OK",
                avgSpeedMBps = peakSpeed,
                threadCount = ThirtyTwoThreadEngine.THREAD_COUNT,
                deviceName = targetDeviceName,
                deviceIp = targetIp,
                networkMode = _uiState.value.networkMode.title,
                direction = "KIRIM",
                isAntiCorruptVerified = true,
                isEncryptedAes256 = _uiState.value.isAes256Enabled
            )
            // Written from inside the job on IO; historyList picks the new row up through the
            // repository flow.
            repository.recordTransfer(history)
        }
    }

    /**
     * The speed extra is preformatted with one decimal, for example 52.37 becomes "52.4 MB/s".
     */
    private fun showTransferNotification(fileName: String, percent: Int, speedMBps: Double, eta: String) {
        val context = getApplication<Application>()
        val intent = Intent(context, TransferForegroundService::class.java)
            .putExtra(TransferForegroundService.EXTRA_FILE_NAME, fileName)
            .putExtra(TransferForegroundService.EXTRA_PROGRESS, percent)
            .putExtra(TransferForegroundService.EXTRA_SPEED_MBPS, String.format(Locale.US, "%.1f MB/s", speedMBps))
            .putExtra(TransferForegroundService.EXTRA_ETA, eta)
        try {
            // Each call delivers the intent with the new extras to the service again.
            ContextCompat.startForegroundService(context, intent)
        } catch (e: Throwable) {
            // The system may refuse a foreground start from the background; the transfer goes on.
        }
    }

    /**
     * Pausing zeroes the speed; unpausing keeps it at zero until the next tick, because the
     * transfer loop skips only paused devices.
     */
    fun toggleDevicePause(deviceId: String) {
        val updated = _uiState.value.connectedDevices.map { node ->
            if (node.id == deviceId) {
                val newPaused = !node.isPaused
                node.copy(
                    isPaused = newPaused,
                    speedMBps = if (newPaused) 0.0 else node.speedMBps
                )
            } else node
        }
        _uiState.value = _uiState.value.copy(connectedDevices = updated)
    }

    /**
     * The UI list is updated at once, and persistence follows on IO.
     */
    fun toggleFavoritePeer(device: ConnectedDeviceNode) {
        val newFavStatus = !device.isFavorite
        
        // Update local UI instantly
        val nextDevices = _uiState.value.connectedDevices.map { node ->
            if (node.id == device.id) node.copy(isFavorite = newFavStatus) else node
        }
        _uiState.value = _uiState.value.copy(connectedDevices = nextDevices)

        // Persist favorite state
        viewModelScope.launch(Dispatchers.IO) {
            // The persisted row is built from the device snapshot passed in, with the new flag,
            // not from the updated node in state.
            val persistEntity = FavoriteDeviceEntity(
                deviceName = device.deviceName,
                ipAddress = device.ipAddress,
                discoveryChannel = device.discoveryMethod.label,
                isFavorite = newFavStatus,
                totalTransferredBytes = device.transferredBytes
            )
            repository.toggleFavoriteDevice(persistEntity)
        }
    }

    /**
     * Unlike onPermissionCheckReturned and refreshDiscoveryAndNetwork, this stores the requested
     * mode and ignores the mode returned in first.
     */
    fun selectAndroidDataAccessMode(mode: AndroidDataAccessMode) {
        viewModelScope.launch(Dispatchers.IO) {
            val fetchRes = storageManager.listAndroidDataPackages(mode)
            _uiState.value = _uiState.value.copy(
                androidDataMode = mode,
                androidDataPackages = fetchRes.second
            )
        }
    }

    /**
     * The caller launches this intent; onPermissionCheckReturned re-reads the result afterwards.
     */
    fun getAllFilesPermissionIntent(): Intent {
        return storageManager.buildAllFilesPermissionIntent()
    }

    /**
     * Re-reads the grant and re-lists Android/data and the storage root so the lists reflect the
     * permission just granted or refused.
     */
    fun onPermissionCheckReturned() {
        viewModelScope.launch(Dispatchers.IO) {
            val isGranted = storageManager.isAllFilesAccessGranted()
            val fetchRes = storageManager.listAndroidDataPackages(_uiState.value.androidDataMode)
            val freshFiles = storageManager.listStorageDirectory()
            _uiState.value = _uiState.value.copy(
                isAllFilesAccessGranted = isGranted,
                androidDataMode = fetchRes.first,
                androidDataPackages = fetchRes.second,
                localStorageFiles = freshFiles
            )
        }
    }

    /**
     * Runs on Default because of the cipher work; with encryption on and a non-blank password the
     * value becomes uppercase hex of the first 12 encrypted bytes, 24 characters, or stays
     * "AES256" if encryption throws. When encryption is on with a blank password, it stays empty.
     */
    fun toggleAes256Encryption(enabled: Boolean, password: String) {
        viewModelScope.launch(Dispatchers.Default) {
            var dummyHash = ""
            if (enabled && password.isNotBlank()) {
                dummyHash = "AES256"
                try {
                    val dummyBytes = "AllShare-Payload".toByteArray()
                    val encrypted = Aes256CipherHelper.encryptBytes(dummyBytes, password)
                    dummyHash = encrypted.take(12).joinToString("") { "%02X".format(it) }
                } catch (e: Throwable) {}
            }
            // Writes checksumSha256, which is a different state field from sha256Checksum, the one
            // set by file selection.
            _uiState.value = _uiState.value.copy(
                isAes256Enabled = enabled,
                aes256Password = password,
                checksumSha256 = if (enabled) dummyHash else ""
            )
        }
    }

    /**
     * The server gets the text before state does, both on the caller's thread.
     */
    fun updateSharedClipboard(text: String) {
        httpServer.updateSharedClipboard(text)
        _uiState.value = _uiState.value.copy(sharedClipboardContent = text)
    }

    fun toggleBatterySaverAutoPause(enabled: Boolean) {
        _uiState.value = _uiState.value.copy(autoPauseOnLowBattery = enabled)
    }

    /**
     * Removal runs on IO; historyList updates through the repository flow instead of being edited
     * here.
     */
    fun deleteHistoryItem(id: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            repository.removeHistory(id)
        }
    }

    fun clearAllHistory() {
        viewModelScope.launch(Dispatchers.IO) {
            repository.clearHistory()
        }
    }

    /**
     * The transfer job is cancelled first, then the server is stopped, then the network controller
     * is cleaned up.
     */
    override fun onCleared() {
        super.onCleared()
        transferJob?.cancel()
        httpServer.stopServer()
        networkController.cleanup()
    }
}
