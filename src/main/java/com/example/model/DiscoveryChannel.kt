/*
 * Six ways a device can be found, each with a display label.
 */
package com.example.model

enum class DiscoveryChannel(val label: String) {
    NSD_MDNS("NSD mDNS"),
    WIFI_DIRECT("WiFi Direct"),
    BLUETOOTH("Bluetooth"),
    QR_CODE("QR Code"),
    NFC_TAP("NFC"),
    HOTSPOT_LAN("Hotspot LAN")
}
