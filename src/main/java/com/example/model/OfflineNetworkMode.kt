/*
 * Enumerates three offline connection modes, each with a fixed display title, subtitle, default
 * endpoint and short badge label.
 */
package com.example.model

enum class OfflineNetworkMode(
    val title: String,
    val subtitle: String,
    val defaultEndpoint: String,
    val badgeText: String
) {
    WIFI_DIRECT_P2P(
        title = "WiFi Direct Offline",
        subtitle = "Tanpa router, tanpa kuota, di hutan bisa (P2P Group Owner)",
        defaultEndpoint = "192.168.49.1:8080",
        badgeText = "P2P 192.168.49.1"
    ),
    LOCAL_ONLY_HOTSPOT(
        title = "Hotspot Offline Tanpa Kuota",
        subtitle = "LocalOnlyHotspot Android 10+ tanpa mobile data",
        defaultEndpoint = "192.168.43.1:8080",
        badgeText = "Hotspot 192.168.43.1"
    ),
    SAME_WIFI_LAN(
        title = "WiFi Sama Lokal (LAN)",
        subtitle = "192.168.1.x LAN gak lewat internet WAN + NSD mDNS Auto",
        defaultEndpoint = "192.168.1.100:8080",
        badgeText = "LAN _allshare._tcp"
    )
}
