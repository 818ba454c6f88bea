package com.example

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.viewmodel.AllShareTab
import com.example.viewmodel.AllShareUiState

private val tabLabels = listOf(
    Triple(AllShareTab.KIRIM, "Kirim", Icons.AutoMirrored.Filled.Send),
    Triple(AllShareTab.TERIMA, "Terima", Icons.Default.Wifi),
    Triple(AllShareTab.RIWAYAT, "Riwayat", Icons.Default.History),
    Triple(AllShareTab.FILE_SAYA, "File Saya", Icons.Default.Folder)
)

/**
 * Top bar with the title, the detected headline, search and settings; a search field while search
 * is active; the four tabs at the bottom. The content gets the inner padding as a Modifier.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AllShareMainScaffold(
    uiState: AllShareUiState,
    onTabSelected: (AllShareTab) -> Unit,
    onOpenSettings: (Boolean) -> Unit,
    onToggleSearch: () -> Unit,
    onSearchQueryChanged: (String) -> Unit,
    content: @Composable (Modifier) -> Unit
) {
    Scaffold(
        topBar = {
            Column {
                TopAppBar(
                    title = {
                        Column {
                            Text("AllShare PRO", style = MaterialTheme.typography.titleMedium)
                            Text(uiState.autoDetectedHeadline, style = MaterialTheme.typography.labelSmall)
                        }
                    },
                    actions = {
                        IconButton(onClick = onToggleSearch) {
                            Icon(
                                if (uiState.isSearchActive) Icons.Default.Close else Icons.Default.Search,
                                contentDescription = if (uiState.isSearchActive) "Tutup pencarian" else "Cari"
                            )
                        }
                        IconButton(onClick = { onOpenSettings(true) }) {
                            Icon(Icons.Default.Settings, contentDescription = "Pengaturan")
                        }
                    }
                )
                if (uiState.isSearchActive) {
                    OutlinedTextField(
                        value = uiState.searchQuery,
                        onValueChange = onSearchQueryChanged,
                        label = { Text("Cari nama file atau perangkat") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)
                    )
                }
            }
        },
        bottomBar = {
            NavigationBar {
                for ((tab, label, icon) in tabLabels) {
                    NavigationBarItem(
                        selected = uiState.currentTab == tab,
                        onClick = { onTabSelected(tab) },
                        icon = { Icon(icon, contentDescription = null) },
                        label = { Text(label) }
                    )
                }
            }
        }
    ) { innerPadding ->
        content(Modifier.padding(innerPadding))
    }
}
