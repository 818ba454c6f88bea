/*
 * Defines one dark Material 3 colour scheme, with a blue primary and an emerald secondary.
 * MyApplicationTheme always applies that scheme, whatever the system light or dark setting.
 */
package com.example.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val offlineEmerald = Color(0xFF10B981)
val allShareBlue = Color(0xFF007BFF)

private val AllShareDarkColors = darkColorScheme(
    primary = allShareBlue,
    onPrimary = Color.White,
    secondary = offlineEmerald,
    background = Color(0xFF0F1419),
    surface = Color(0xFF1A2332),
    onSurfaceVariant = Color(0xFF94A3B8)
)

@Composable
fun MyApplicationTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = AllShareDarkColors, content = content)
}
