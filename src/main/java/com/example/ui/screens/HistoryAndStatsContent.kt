/*
 * Holds the fixed pieces of the transfer-history UI as composable lambdas stored in object
 * properties, so callers pass them straight into slot parameters instead of calling functions.
 * Each property's receiver type matches the scope of the slot it is meant to fill. The only link
 * between them is that emptyHistoryCard draws emptyHistoryMessage as its card body.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.ui.theme.offlineEmerald

object HistoryAndStatsContent {

    /**
     * Small green label-sized text with tight padding, meant to sit inside a badge or chip.
     */
    internal val savedBadge: @Composable () -> Unit = {
        Text(
            "Tersimpan",
            Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
            color = offlineEmerald,
            style = MaterialTheme.typography.labelSmall
        )
    }

    /**
     * The RowScope receiver lets this be passed as-is to a slot that expects a RowScope content
     * lambda, such as a Material3 button's content.
     */
    internal val clearHistoryLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Bersihkan",
            style = MaterialTheme.typography.labelSmall
        )
    }

    /**
     * The ColumnScope receiver matches Card's content parameter, which is what lets
     * emptyHistoryCard use it directly. The inner Column fills the width, centres both lines and
     * puts 6dp between them.
     */
    internal val emptyHistoryMessage: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier.fillMaxWidth().padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("Belum Ada Riwayat Transfer", color = Color.White, style = MaterialTheme.typography.titleMedium)
            Text("File yang kamu kirim atau terima akan tercatat di sini.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        }
    }

    /**
     * The LazyItemScope receiver lets this be passed directly to item() in a lazy list, shown when
     * there is no history.
     */
    internal val emptyHistoryCard: @Composable LazyItemScope.() -> Unit = {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            content = emptyHistoryMessage
        )
    }

    /**
     * The content description gives screen readers a label for this 16dp icon.
     */
    internal val deleteHistoryIcon: @Composable () -> Unit = {
        Icon(Icons.Default.DeleteOutline, contentDescription = "Hapus riwayat", modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
