/*
 * Shows a modal settings sheet built from one AllShareUiState snapshot. The sheet never changes a
 * setting itself. Every tap goes out through a callback, so radios and switches move only after
 * the caller publishes a new uiState. The AES password and the clipboard text are local drafts,
 * and they leave the sheet only when the AES switch is flipped or the send button is pressed.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.example.model.OfflineNetworkMode
import com.example.model.WifiBandProfile
import com.example.viewmodel.AllShareUiState

/** A radio choice: its title, then smaller detail lines. */
@Composable
internal fun ChoiceRow(selected: Boolean, lines: List<String>, onClick: () -> Unit) {
    // The selectable modifier covers the full-width row, so a tap on the title or on any detail
    // line selects this choice.
    Row(Modifier.fillMaxWidth().selectable(selected = selected, onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
        // onClick is null so the radio button takes no clicks of its own; the row's selectable
        // handles the tap and reports it once.
        RadioButton(selected = selected, onClick = null)
        Column(Modifier.padding(start = 8.dp)) {
            // lines must hold at least one entry, since first() throws on an empty list; a
            // one-entry list shows only the title.
            Text(lines.first())
            lines.drop(1).forEach { Text(it, style = MaterialTheme.typography.labelSmall) }
        }
    }
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // The whole row toggles, so the label and the switch are one control.
    Row(
        Modifier.fillMaxWidth().toggleable(value = checked, onValueChange = onCheckedChange, role = Role.Switch),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, Modifier.weight(1f))
        // With onCheckedChange null the switch only mirrors checked, leaving the row's toggleable
        // as the single click handler.
        Switch(checked = checked, onCheckedChange = null)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsBottomSheet(
    uiState: AllShareUiState,
    onDismiss: () -> Unit,
    onSelectNetworkMode: (mode: OfflineNetworkMode, isAuto: Boolean) -> Unit,
    onSelectBand: (WifiBandProfile) -> Unit,
    onToggleAes: (Boolean, String) -> Unit,
    onToggleBatteryPause: (Boolean) -> Unit,
    onUpdateClipboard: (String) -> Unit
) {
    // These drafts are seeded from uiState on first composition only. remember has no key, so
    // later changes to the stored password or clipboard do not overwrite what is being typed while
    // the sheet stays shown.
    var password by remember { mutableStateOf(uiState.aes256Password) }
    var clipboard by remember { mutableStateOf(uiState.sharedClipboardContent) }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text("Mode Jaringan Offline", style = MaterialTheme.typography.titleSmall)
            for (mode in OfflineNetworkMode.entries) {
                // Every mode picked here is reported as a manual choice, with isAuto false.
                ChoiceRow(uiState.networkMode == mode, listOf(mode.title, mode.subtitle, mode.badgeText)) { onSelectNetworkMode(mode, false) }
            }
            Text("Band WiFi", style = MaterialTheme.typography.titleSmall)
            for (band in WifiBandProfile.entries) {
                ChoiceRow(uiState.wifiBandProfile == band, listOf(band.label, band.channelSpec, band.speedRangeLabel)) { onSelectBand(band) }
            }
            OutlinedTextField(value = password, onValueChange = { password = it }, label = { Text("Kata sandi AES-256") }, singleLine = true)
            // Flipping the switch sends the new value with the password draft as it is at that
            // moment; typing in the field alone sends nothing.
            SwitchRow("Enkripsi AES-256", uiState.isAes256Enabled) { onToggleAes(it, password) }
            if (uiState.checksumSha256.isNotEmpty()) {
                Text("Sampel terenkripsi: ${uiState.checksumSha256}", style = MaterialTheme.typography.labelSmall)
            }
            // For example, batteryLevel 15 with isLowBattery true reads "Baterai 15% • lemah";
            // without the flag the suffix is empty.
            Text("Baterai ${uiState.batteryLevel}%" + if (uiState.isLowBattery) " • lemah" else "")
            SwitchRow("Jeda otomatis saat baterai lemah", uiState.autoPauseOnLowBattery, onToggleBatteryPause)
            OutlinedTextField(value = clipboard, onValueChange = { clipboard = it }, label = { Text("Clipboard Bersama") })
            // The clipboard draft is sent only on this press, not on each keystroke.
            Button(onClick = { onUpdateClipboard(clipboard) }) { Text("Kirim Clipboard") }
            Text(uiState.statusMessage, style = MaterialTheme.typography.labelSmall)
        }
    }
}
