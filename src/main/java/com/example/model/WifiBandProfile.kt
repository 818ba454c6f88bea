/*
 * Lists three Wi-Fi band profiles, from the fastest target to the slowest. Each pairs display
 * strings for the band, channel spec and speed range with a numeric peak-throughput target.
 */
package com.example.model

enum class WifiBandProfile(
    val label: String,
    val channelSpec: String,
    val speedRangeLabel: String,
    val targetPeakMbps: Double
) {
    WIFI_6_5GHZ_160MHZ("5GHz WiFi 6 (160MHz)", "802.11ax HE160 • Zero-Copy", "200 - 300 MB/s", 248.6),
    WIFI_5GHZ_80MHZ("5GHz AC/AX (80MHz)", "802.11ac VHT80 • 32-Thread", "118.3 - 200 MB/s", 154.8),
    WIFI_24GHZ("2.4GHz High-Range (40MHz)", "802.11n HT40 • Multi-Stream", "40 - 70 MB/s", 58.4)
}
