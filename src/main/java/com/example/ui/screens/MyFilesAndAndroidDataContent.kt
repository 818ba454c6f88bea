package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared content lambdas of the My Files screen; they capture no state.
 */
object MyFilesAndAndroidDataContent {

    /**
     * Label of the share button on each installed APK row.
     */
    val shareApkLabel: @Composable RowScope.() -> Unit = {
        Text("Bagikan APK", style = MaterialTheme.typography.labelSmall)
    }
}
