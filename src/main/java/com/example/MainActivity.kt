/*
 * Hosts the whole app as one Compose screen driven by an AllShareViewModel: three state flows are
 * collected into local values, and every user action is forwarded to a view-model method. The
 * current tab in the UI state picks which one of four screens fills the scaffold's content slot,
 * and a settings sheet is layered on top when its flag is set. Two activity-result launchers
 * connect the UI to the system document picker and to the all-files access settings page, and each
 * reports its result back to the view model.
 */
package com.example

import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.core.view.WindowCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.ui.screens.HistoryAndStatsScreen
import com.example.ui.screens.MyFilesAndAndroidDataScreen
import com.example.ui.screens.ReceiveAndRadarScreen
import com.example.ui.screens.SendDashboardScreen
import com.example.ui.screens.SettingsBottomSheet
import com.example.ui.theme.MyApplicationTheme
import com.example.viewmodel.AllShareTab
import com.example.viewmodel.AllShareViewModel

/**
 * Holds no UI state of its own; everything shown is read from the view model, so recomposition
 * follows state changes only.
 */
class MainActivity : ComponentActivity() {
    /**
     * The viewModels delegate scopes the view model to this activity, so its state outlives
     * configuration changes such as rotation.
     */
    private val viewModel: AllShareViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Passing false lets the content draw behind the status and navigation bars, so the
        // screens must handle insets themselves.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        setContent {
            MyApplicationTheme {
                // Each flow is collected only while the activity is at least started, and every
                // new emission recomposes this block with fresh values.
                val uiState by viewModel.uiState.collectAsStateWithLifecycle()
                val historyListState by viewModel.historyList.collectAsStateWithLifecycle()
                val favoriteDevicesState by viewModel.favoriteDevices.collectAsStateWithLifecycle()

                // Document picker launcher; picked files are added to the share queue
                val filePickerLauncher = rememberLauncherForActivityResult(
                    contract = ActivityResultContracts.OpenDocument(),
                    onResult = { uri: Uri? ->
                        if (uri != null) {
                            // A null uri means the picker was closed without a choice, so nothing
                            // is queued.
                            viewModel.addUriToShareQueue(uri)
                        }
                    }
                )

                // Launcher for the all-files access settings page; re-checks the permission on return
                val allFilesSettingsLauncher = rememberLauncherForActivityResult(
                    contract = ActivityResultContracts.StartActivityForResult(),
                    onResult = {
                        viewModel.onPermissionCheckReturned()
                    }
                )

                // Back closes the search bar first, otherwise returns to the send tab
                BackHandler(enabled = uiState.isSearchActive || uiState.currentTab != AllShareTab.KIRIM) {
                    // Search takes priority over tab changes. When neither condition holds, the
                    // handler is disabled and the system back behaviour applies instead.
                    if (uiState.isSearchActive) {
                        viewModel.toggleSearchBar()
                    } else {
                        viewModel.selectTab(AllShareTab.KIRIM)
                    }
                }

                // Opens the document picker for any file type
                val onPickFileAction = remember(filePickerLauncher) {
                    {
                        // Remembered against the launcher instance, so the lambda keeps its
                        // identity across recompositions and is rebuilt only if the launcher
                        // changes.
                        try {
                            filePickerLauncher.launch(arrayOf("*/*"))
                        } catch (e: Throwable) {
                            // Launch failures are ignored
                        }
                    }
                }

                // Each callback is wrapped in remember(viewModel) so that child composables get
                // the same function reference on every recomposition and can skip work when
                // nothing else changed.
                AllShareMainScaffold(
                    uiState = uiState,
                    onTabSelected = remember(viewModel) { viewModel::selectTab },
                    onOpenSettings = remember(viewModel) { viewModel::showSettingsBottomSheet },
                    onToggleSearch = remember(viewModel) { viewModel::toggleSearchBar },
                    onSearchQueryChanged = remember(viewModel) { viewModel::updateSearchQuery }
                ) { innerModifier ->
                    when (uiState.currentTab) {
                        // Only the branch for the current tab is composed. Switching tabs disposes
                        // the previous screen's remembered state.
                        AllShareTab.KIRIM -> {
                            SendDashboardScreen(
                                uiState = uiState,
                                onSelectDevice = remember(viewModel) { viewModel::addManualPeerDevice },
                                onUpdateIp = remember(viewModel) { viewModel::updateManualIp },
                                onUpdatePort = remember(viewModel) { viewModel::updateManualPort },
                                onPickFile = onPickFileAction,
                                onClearQueue = remember(viewModel) { viewModel::clearSelectedFile },
                                onStartUpload = remember(viewModel) { viewModel::start32ThreadTransferTest },
                                onRemoveFromQueue = remember(viewModel) { viewModel::removeUriFromShareQueue },
                                onToggleZip = remember(viewModel) { viewModel::toggleZipArchiveMode },
                                onDeselectDevice = remember(viewModel) { viewModel::removePeerDevice },
                                onTogglePause = remember(viewModel) { viewModel::toggleDevicePause },
                                onToggleFavorite = remember(viewModel) { viewModel::toggleFavoritePeer },
                                modifier = innerModifier
                            )
                        }
                        // Port, discovery and receive-directory actions all go straight to the
                        // view model, and the screen reads their results back through uiState.
                        AllShareTab.TERIMA -> {
                            ReceiveAndRadarScreen(
                                uiState = uiState,
                                onTogglePort = remember(viewModel) { viewModel::togglePortServer },
                                onUpdatePort = remember(viewModel) { viewModel::updatePort },
                                onToggleDiscovery = remember(viewModel) { viewModel::refreshDiscoveryAndNetwork },
                                onUpdateReceiveDir = remember(viewModel) { viewModel::updateReceiveDir },
                                modifier = innerModifier
                            )
                        }
                        // History and favourites come from their own collected flows rather than
                        // from uiState, so changes to them recompose this screen independently.
                        AllShareTab.RIWAYAT -> {
                            HistoryAndStatsScreen(
                                uiState = uiState,
                                historyList = historyListState,
                                favoriteDevices = favoriteDevicesState,
                                onSetFilterType = remember(viewModel) { viewModel::setHistoryFilterType },
                                onClearHistory = remember(viewModel) { viewModel::clearAllHistory },
                                onDeleteHistoryItem = remember(viewModel) { viewModel::deleteHistoryItem },
                                modifier = innerModifier
                            )
                        }
                        // This tab is the only user of the settings launcher.
                        AllShareTab.FILE_SAYA -> {
                            MyFilesAndAndroidDataScreen(
                                uiState = uiState,
                                onGrantAllFilesPermission = remember(allFilesSettingsLauncher) {
                                    {
                                        try {
                                            // When the user returns from the launched intent, the
                                            // launcher's callback calls onPermissionCheckReturned
                                            // whatever result code comes back.
                                            allFilesSettingsLauncher.launch(viewModel.getAllFilesPermissionIntent())
                                        } catch (e: Throwable) {
                                            // If the intent cannot be started, the permission is
                                            // re-checked at once, so the screen still gets an
                                            // updated state instead of waiting for a return that
                                            // never comes.
                                            viewModel.onPermissionCheckReturned()
                                        }
                                    }
                                },
                                onNavigateToDirectory = remember(viewModel) { viewModel::navigateToPath },
                                onAddToQueue = remember(viewModel) { viewModel::enqueueFileFor32ThreadShare },
                                onSelectAndroidDataMode = remember(viewModel) { viewModel::selectAndroidDataAccessMode },
                                modifier = innerModifier
                            )
                        }
                    }
                }
                // The sheet exists in composition only while the flag is true. Hiding it means
                // setting the flag to false through the view model.
                if (uiState.isSettingsSheetVisible) {
                    // Dismissal calls showSettingsBottomSheet(false), which clears the flag
                    // checked above and removes the sheet on the next recomposition.
                    SettingsBottomSheet(
                        uiState = uiState,
                        onDismiss = remember(viewModel) { { viewModel.showSettingsBottomSheet(false) } },
                        onSelectNetworkMode = remember(viewModel) { viewModel::selectOfflineMode },
                        onSelectBand = remember(viewModel) { viewModel::selectWifiBandProfile },
                        onToggleAes = remember(viewModel) { viewModel::toggleAes256Encryption },
                        onToggleBatteryPause = remember(viewModel) { viewModel::toggleBatterySaverAutoPause },
                        onUpdateClipboard = remember(viewModel) { viewModel::updateSharedClipboard }
                    )
                }
            }
        }
    }
}
