/*
 * Shows one installed app as a row with an icon, its name, its package name and its formatted
 * size, plus a button that passes the app's archive path to a share callback. The class is built
 * with the callback and the item, and invoking it inside a Column emits the row. The button's
 * label comes from MyFilesAndAndroidDataContent.shareApkLabel.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Android
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.model.ByteFormatter
import com.example.model.InstalledApkItem
import com.example.ui.theme.allShareBlue
import com.example.ui.theme.offlineEmerald

class ApkItemContent(
    private val onShareFileItem: (String, String, Long) -> Unit,
    private val apk: InstalledApkItem
) {
    /**
     * Because this is an operator invoke, callers can write content(scope) as if the object were a
     * composable lambda inside a Column.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight of 1f gives the inner row all the width the button leaves, so a long name
            // squeezes the text column instead of pushing the button off the row.
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = Icons.Default.Android,
                    contentDescription = apk.appName,
                    modifier = Modifier.size(28.dp),
                    tint = offlineEmerald
                )
                Column {
                    Text(text = apk.appName, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
                    // The package name and the size from ByteFormatter share one secondary line,
                    // split by a bullet.
                    Text(
                        text = apk.packageName + " • " + ByteFormatter.formatBytes(apk.sizeBytes),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
            Button(
                onClick = {
                    onShareFileItem(apk.appName + ".apk", apk.apkPath, apk.sizeBytes)
                },
                colors = ButtonDefaults.buttonColors(containerColor = allShareBlue),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
                content = MyFilesAndAndroidDataContent.shareApkLabel
            )
        }
    }
}
