/*
 * Turns byte counts into readable strings: formatBytes steps by 1024 with up to two decimals,
 * formatCompact steps by 1000 with fixed decimals, and formatRangePoint passes through to
 * formatCompact.
 */
package com.example.model

import java.text.DecimalFormat
import java.util.Locale

object ByteFormatter {
    fun formatBytes(bytes: Long): String {
        // Negative counts print as "0 B" too, so a negative value is never shown.
        if (bytes <= 0L) return "0 B"
        if (bytes < 1024) return "$bytes B"
        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        // The base-1024 logarithm picks the unit, for example 1_572_864 gives about 2.06, so MB
        // and 1.5; the coercion caps very large values at TB.
        val digitGroups = (Math.log(bytes.toDouble()) / Math.log(1024.0)).toInt().coerceIn(0, units.lastIndex)
        val value = bytes / Math.pow(1024.0, digitGroups.toDouble())
        // This pattern uses the default locale's separators, unlike formatCompact's fixed
        // Locale.US.
        val formatter = DecimalFormat("#,##0.##")
        return "${formatter.format(value)} ${units[digitGroups]}"
    }

    /**
     * Formats a byte count compactly as GB, MB, KB or plain bytes.
     */
    fun formatCompact(bytes: Long): String {
        if (bytes <= 0L) return "0 B"
        val gb = 1000.0 * 1000.0 * 1000.0
        val mb = 1000.0 * 1000.0
        val kb = 1000.0
        return when {
            // Decimal units throughout, so 1_500_000_000 bytes prints "1.50 GB"; Locale.US keeps
            // the dot separator.
            bytes >= 1_000_000_000L -> {
                String.format(Locale.US, "%.2f GB", bytes / gb)
            }
            bytes >= 1_000_000L -> {
                String.format(Locale.US, "%.1f MB", bytes / mb)
            }
            bytes >= 1000L -> {
                String.format(Locale.US, "%.1f KB", bytes / kb)
            }
            else -> "$bytes B"
        }
    }

    /**
     * Formats a range boundary.
     */
    fun formatRangePoint(bytes: Long): String {
        if (bytes <= 0L) return "0 B"
        return formatCompact(bytes)
    }
}
