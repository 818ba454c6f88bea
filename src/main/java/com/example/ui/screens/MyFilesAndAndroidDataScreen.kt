package com.example.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.model.AndroidDataAccessMode
import com.example.model.ByteFormatter
import com.example.model.LocalFileItem
import com.example.viewmodel.AllShareUiState
import java.io.File

@Composable
private fun LocalFileRow(item: LocalFileItem, onShare: () -> Unit, onOpen: (() -> Unit)?) {
    Row(
        Modifier.fillMaxWidth().then(if (onOpen != null) Modifier.clickable(onClick = onOpen) else Modifier),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (item.isDirectory) Icon(Icons.Default.Folder, contentDescription = null)
        Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
            Text(item.name)
            Text("${item.category} • ${ByteFormatter.formatBytes(item.sizeBytes)} • ${item.sourceModeUsed}", style = MaterialTheme.typography.labelSmall)
        }
        if (!item.isDirectory || onOpen == null) {
            IconButton(onClick = onShare) { Icon(Icons.Default.Share, contentDescription = "Bagikan ${item.name}") }
        }
    }
}

@Composable
fun MyFilesAndAndroidDataScreen(
    uiState: AllShareUiState,
    onGrantAllFilesPermission: () -> Unit,
    onNavigateToDirectory: (String) -> Unit,
    onAddToQueue: (String, String, Long) -> Unit,
    onSelectAndroidDataMode: (AndroidDataAccessMode) -> Unit,
    modifier: Modifier = Modifier
) {
    val files = uiState.localStorageFiles.filter { uiState.matchesSearch(it.name) }
    val androidData = uiState.androidDataPackages.filter { uiState.matchesSearch(it.name) }
    val apks = uiState.installedApks.filter { uiState.matchesSearch(it.appName) }
    val duplicates = uiState.duplicateFiles.filter { group -> group.files.any { uiState.matchesSearch(it.name) } }
    LazyColumn(modifier = modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(if (uiState.isAllFilesAccessGranted) "Akses semua file: diizinkan" else "Akses semua file: belum diizinkan")
                Button(onClick = onGrantAllFilesPermission) { Text("Izinkan Akses Semua File") }
                uiState.storageSummary?.let {
                    Text(
                        "Total ${ByteFormatter.formatBytes(it.totalSpaceBytes)} • Terpakai ${ByteFormatter.formatBytes(it.usedSpaceBytes)} • Bebas ${ByteFormatter.formatBytes(it.freeSpaceBytes)}",
                        style = MaterialTheme.typography.labelMedium
                    )
                }
            }
        }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { onNavigateToDirectory(File(uiState.currentPath).parent ?: "") }, enabled = uiState.currentPath.isNotEmpty()) {
                    Icon(Icons.Default.ArrowUpward, contentDescription = "Folder atas")
                }
                Text(uiState.currentPath.ifEmpty { "Penyimpanan internal" }, style = MaterialTheme.typography.titleSmall)
            }
        }
        items(files.size, contentType = IndexedContentType(NullContentType, files)) { index ->
            val item = files[index]
            LocalFileRow(
                item,
                onShare = ShareLocalFileClick(onAddToQueue, item),
                onOpen = if (item.isDirectory) ({ onNavigateToDirectory(item.absolutePath) }) else null
            )
        }
        item { Text("Android/data", style = MaterialTheme.typography.titleSmall) }
        items(AndroidDataAccessMode.entries.size) { index ->
            val mode = AndroidDataAccessMode.entries[index]
            ChoiceRow(uiState.androidDataMode == mode, listOf(mode.title, mode.commandPreview, mode.description)) { onSelectAndroidDataMode(mode) }
        }
        items(androidData.size, contentType = IndexedContentType(NullContentType, androidData)) { index ->
            val item = androidData[index]
            LocalFileRow(item, onShare = ShareLocalFileClick(onAddToQueue, item), onOpen = null)
        }
        item { Text("APK Terpasang", style = MaterialTheme.typography.titleSmall) }
        items(apks.size, contentType = IndexedContentType(NullContentType, apks)) { index ->
            val apk = apks[index]
            Card(Modifier.fillMaxWidth()) { ApkItemContent(onAddToQueue, apk)(this) }
        }
        item { Text("File Duplikat", style = MaterialTheme.typography.titleSmall) }
        items(duplicates.size, contentType = IndexedContentType(NullContentType, duplicates)) { index ->
            val group = duplicates[index]
            Column {
                Text("${group.hashPreview} • ${ByteFormatter.formatBytes(group.sizeBytes)}")
                Text(group.files.joinToString(", ") { it.name }, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
