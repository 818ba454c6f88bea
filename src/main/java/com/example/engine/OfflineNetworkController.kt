/*
 * Tracks which local, internet-free link the device uses (a shared Wi-Fi LAN, Wi-Fi Direct or a
 * local-only hotspot) and publishes its IP address, mode, band and NSD peers as StateFlows.
 * refreshDynamicIpAndMode works out the address and mode from the Wi-Fi connection info and the
 * interfaces that are up. selectNetworkMode forces a mode, sets the private isP2pConnected and
 * isHotspotActive flags that the refresh honours, and starts the matching hotspot, peer discovery
 * or NSD work. The objects those start calls produce (hotspot reservation, P2P channel, NSD
 * listeners, multicast lock) are kept in fields so repeated calls reuse them and cleanup can
 * release them.
 */
package com.example.engine

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.net.wifi.p2p.WifiP2pManager
import android.os.Build
import com.example.model.ConnectedDeviceNode
import com.example.model.DiscoveryChannel
import com.example.model.OfflineNetworkMode
import com.example.model.WifiBandProfile
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Collections
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Offline network controller.
 * 
 * Supports several local connection modes:
 * 1. Same Wi-Fi LAN (StateFlow dynamic IP detection & process binding)
 * 2. Wi-Fi Direct P2P (peer discovery)
 * 3. Local-Only Hotspot
 * 4. NSD (Network Service Discovery) / mDNS service registration and discovery
 */
class OfflineNetworkController(private val context: Context) {

    /**
     * Each system service is cast with as?, so a missing service leaves its field null and every
     * later use turns into a no-op through ?. or a null check rather than throwing.
     */
    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    private val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
    private val nsdManager = context.getSystemService(Context.NSD_SERVICE) as? NsdManager
    private val wifiP2pManager = context.getSystemService(Context.WIFI_P2P_SERVICE) as? WifiP2pManager

    /**
     * Observers see these initial values until the first refresh or mode selection replaces them;
     * the same address is also the fallback used in refreshDynamicIpAndMode.
     */
    private val _detectedIp = MutableStateFlow("192.168.1.100")
    val detectedIp: StateFlow<String> = _detectedIp.asStateFlow()

    private val _activeMode = MutableStateFlow(OfflineNetworkMode.SAME_WIFI_LAN)
    val activeMode: StateFlow<OfflineNetworkMode> = _activeMode.asStateFlow()

    private val _detectedBand = MutableStateFlow(WifiBandProfile.WIFI_5GHZ_80MHZ)
    val detectedBand: StateFlow<WifiBandProfile> = _detectedBand.asStateFlow()

    private val _isBoundToWifiOnly = MutableStateFlow(true)
    val isBoundToWifiOnly: StateFlow<Boolean> = _isBoundToWifiOnly.asStateFlow()

    private val _discoveredPeers = MutableStateFlow<List<ConnectedDeviceNode>>(emptyList())
    val discoveredPeers: StateFlow<List<ConnectedDeviceNode>> = _discoveredPeers.asStateFlow()

    /**
     * These two are set by the NSD listener callbacks, not by the start call, so they stay false
     * until the framework confirms registration or discovery.
     */
    private var isNsdDiscovering = false
    private var isNsdRegistered = false
    private var multicastLock: WifiManager.MulticastLock? = null
    /**
     * Set only by selectNetworkMode; while true they make refreshDynamicIpAndMode keep the P2P or
     * hotspot mode even when no matching interface address is found.
     */
    private var isP2pConnected = false
    private var isHotspotActive = false
    private var localHotspotReservation: WifiManager.LocalOnlyHotspotReservation? = null
    private var p2pChannel: WifiP2pManager.Channel? = null
    private var registrationListener: NsdManager.RegistrationListener? = null
    private var discoveryListener: NsdManager.DiscoveryListener? = null

    /**
     * Binds the app process to the first Wi-Fi network found.
     * Uses ConnectivityManager.bindProcessToNetwork.
     */
    fun bindToOfflineWifiNetwork() {
        runCatching {
            // runCatching is inline, so this return leaves the whole method; without a
            // ConnectivityManager the refresh is skipped and the flag is left unchanged.
            val cm = connectivityManager ?: return
            var bound = false
            for (network in cm.allNetworks) {
                val capabilities = cm.getNetworkCapabilities(network)
                if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    // Only the first Wi-Fi network is tried. bound keeps the result of
                    // bindProcessToNetwork and stays false when no network has Wi-Fi transport.
                    bound = cm.bindProcessToNetwork(network)
                    break
                }
            }
            // Both paths refresh; the flag tells whether the process is now bound to a Wi-Fi
            // network.
            _isBoundToWifiOnly.value = bound
            refreshDynamicIpAndMode()
        }.onFailure {
            // Any exception while listing or binding counts as not bound, and the mode is still
            // refreshed.
            _isBoundToWifiOnly.value = false
            refreshDynamicIpAndMode()
        }
    }

    /**
     * Refreshes active IP address, mode and Wi-Fi band from the Wi-Fi connection info and network interfaces.
     * Falls back to 192.168.1.100 on any failure.
     */
    fun refreshDynamicIpAndMode(): String {
        return runCatching {
            // Failures reading the connection info are swallowed here so the interface scan still
            // runs; with no info, the 5180 default lands in the 5 GHz branch.
            val info = runCatching { wifiManager?.connectionInfo }.getOrNull()
            val freq = info?.frequency ?: 5180
            
            // Example: 2437 fails the > 5000 test and lies in 2400..2500, giving WIFI_24GHZ; 5180,
            // or any value outside that range including 0, gives WIFI_5GHZ_80MHZ. The P2P and
            // hotspot branches below override this band.
            _detectedBand.value = if (freq > 5000) {
                WifiBandProfile.WIFI_5GHZ_80MHZ
            } else {
                when (freq) {
                    in 2400..2500 -> WifiBandProfile.WIFI_24GHZ
                    else -> WifiBandProfile.WIFI_5GHZ_80MHZ
                }
            }

            // 1. Resolve Wi-Fi Client IPv4 address
            val wifiIp = info?.ipAddress?.let { ipInt ->
                if (ipInt != 0) {
                    // The int holds the address with its first octet in the low byte, so
                    // 0x6401A8C0 reads as 192.168.1.100. An address of 0, or one in 10.0.2.,
                    // yields no Wi-Fi client address.
                    String.format(
                        Locale.US,
                        "%d.%d.%d.%d",
                        ipInt and 0xff,
                        ipInt shr 8 and 0xff,
                        ipInt shr 16 and 0xff,
                        ipInt shr 24 and 0xff
                    )
                } else null
            }?.takeIf { it != "0.0.0.0" && !it.startsWith("10.0.2.") }

            // 2. Scan all network interfaces to detect P2P or hotspot ranges
            val allInterfaces = NetworkInterface.getNetworkInterfaces()?.let { Collections.list(it) } ?: emptyList()
            var p2pIp: String? = null
            var hotspotIp: String? = null
            // wlanIp starts as the Wi-Fi client address and takes an interface address only while
            // it is null. p2pIp and hotspotIp keep the last match the scan finds.
            var wlanIp: String? = wifiIp

            for (netInterface in allInterfaces) {
                if (!netInterface.isUp || netInterface.isLoopback) continue
                val name = netInterface.name.lowercase()
                
                val addresses = netInterface.inetAddresses
                while (addresses.hasMoreElements()) {
                    val addr = addresses.nextElement()
                    if (addr is Inet4Address && !addr.isLoopbackAddress) {
                        val hostAddr = addr.hostAddress ?: continue
                        if (hostAddr.startsWith("10.0.2.")) continue
                        // Branches are tested in order. A 192.168.49. address therefore goes to
                        // P2P even on an interface whose name matches the hotspot tests, and an
                        // address taken as P2P or hotspot is never used as the LAN address.
                        when {
                            // Wi-Fi Direct P2P standard links
                            hostAddr.startsWith("192.168.49.") || name.contains("p2p") -> {
                                p2pIp = hostAddr
                            }
                            // Android Hotspot tethering links
                            hostAddr.startsWith("192.168.43.") || name.contains("ap") || name.contains("swlan") -> {
                                hotspotIp = hostAddr
                            }
                            // Standard LAN address range fallback
                            hostAddr.startsWith("192.168.") && wlanIp == null -> {
                                wlanIp = hostAddr
                            }
                        }
                    }
                }
            }

            // Prioritize auto detection rules
            if (isP2pConnected || p2pIp != null) {
                _activeMode.value = OfflineNetworkMode.WIFI_DIRECT_P2P
                _detectedIp.value = p2pIp ?: "192.168.49.1"
                _detectedBand.value = WifiBandProfile.WIFI_24GHZ
            } else if (isHotspotActive || hotspotIp != null) {
                _activeMode.value = OfflineNetworkMode.LOCAL_ONLY_HOTSPOT
                _detectedIp.value = hotspotIp ?: "192.168.43.1"
                _detectedBand.value = WifiBandProfile.WIFI_24GHZ
            } else {
                _activeMode.value = OfflineNetworkMode.SAME_WIFI_LAN
                _detectedIp.value = wlanIp ?: "192.168.1.100"
            }

            _detectedIp.value
        }.getOrElse {
            // An exception in the scan resets only the address; mode and band keep whatever was
            // last written, which may include values set earlier in this same call.
            _detectedIp.value = "192.168.1.100"
            _detectedIp.value
        }
    }

    /**
     * Builds the single-line status headline with mode, address and expected speed.
     */
    fun buildAutoDetectedSingleHeadline(mode: OfflineNetworkMode, ip: String, port: Int, band: WifiBandProfile): String {
        return when (mode) {
            OfflineNetworkMode.WIFI_DIRECT_P2P -> "WiFi Direct Offline - $ip:$port - 40-70 MB/s"
            OfflineNetworkMode.LOCAL_ONLY_HOTSPOT -> "Hotspot Offline Tanpa Kuota - $ip:$port - 40-70 MB/s"
            OfflineNetworkMode.SAME_WIFI_LAN -> {
                val speedLabel = when (band) {
                    WifiBandProfile.WIFI_6_5GHZ_160MHZ -> "200-300 MB/s (5GHz WiFi 6)"
                    WifiBandProfile.WIFI_5GHZ_80MHZ -> "118.3 MB/s (5GHz)"
                    WifiBandProfile.WIFI_24GHZ -> "40-70 MB/s (2.4GHz)"
                }
                "WiFi Sama - $ip:$port - $speedLabel"
            }
        }
    }

    fun selectNetworkMode(mode: OfflineNetworkMode) {
        // The mode is published before the mode-specific work, so observers see it even if that
        // work fails. In the LAN branch the refresh can still replace it with P2P or hotspot when
        // such an interface address is up.
        _activeMode.value = mode
        if (mode != OfflineNetworkMode.LOCAL_ONLY_HOTSPOT) {
            // Leaving hotspot mode releases the reservation, so the hotspot goes down.
            localHotspotReservation?.close()
            localHotspotReservation = null
        }
        when (mode) {
            OfflineNetworkMode.WIFI_DIRECT_P2P -> {
                isP2pConnected = true
                isHotspotActive = false
                _detectedIp.value = "192.168.49.1"
                _detectedBand.value = WifiBandProfile.WIFI_24GHZ
                startWifiDirectDiscovery()
            }
            OfflineNetworkMode.LOCAL_ONLY_HOTSPOT -> {
                isP2pConnected = false
                isHotspotActive = true
                _detectedIp.value = "192.168.43.1"
                _detectedBand.value = WifiBandProfile.WIFI_24GHZ
                startLocalOnlyHotspotOffline()
            }
            OfflineNetworkMode.SAME_WIFI_LAN -> {
                // Both flags are cleared before the refresh; otherwise the refresh would keep the
                // previous P2P or hotspot mode.
                isP2pConnected = false
                isHotspotActive = false
                refreshDynamicIpAndMode()
                startNsdMdnsDiscovery()
            }
        }
    }

    @SuppressLint("MissingPermission")
    fun startLocalOnlyHotspotOffline() {
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Only on API 26 and later; on older versions nothing starts, though the caller
                // has already set the hotspot flag and IP. The reservation must be held for the
                // hotspot to stay up and is closed on leaving hotspot mode or in cleanup.
                wifiManager?.startLocalOnlyHotspot(object : WifiManager.LocalOnlyHotspotCallback() {
                    override fun onStarted(reservation: WifiManager.LocalOnlyHotspotReservation?) {
                        super.onStarted(reservation)
                        // Runs on the main thread; selectNetworkMode and cleanup close the
                        // reservation through this field.
                        localHotspotReservation = reservation
                        _detectedIp.value = "192.168.43.1"
                    }

                    override fun onFailed(reason: Int) {
                        super.onFailed(reason)
                        _detectedIp.value = "192.168.43.1"
                    }
                }, android.os.Handler(android.os.Looper.getMainLooper()))
            }
        }.onFailure {
            _detectedIp.value = "192.168.43.1"
        }
    }

    /**
     * Starts a peer scan on a lazily created channel. Both outcomes only reset the address;
     * discoveredPeers is written only by NSD resolution, not by this scan.
     */
    fun startWifiDirectDiscovery() {
        runCatching {
            // One channel per controller, reused by later selections and closed in cleanup.
            val channel = p2pChannel ?: wifiP2pManager?.initialize(context, android.os.Looper.getMainLooper(), null)
            p2pChannel = channel
            // If initialize returned null, p2pChannel stays null and the next call tries again.
            if (channel != null) {
                wifiP2pManager?.discoverPeers(channel, object : WifiP2pManager.ActionListener {
                    override fun onSuccess() {
                        _detectedIp.value = "192.168.49.1"
                    }
                    override fun onFailure(errorCode: Int) {
                        _detectedIp.value = "192.168.49.1"
                    }
                })
            }
        }.onFailure {
            _detectedIp.value = "192.168.49.1"
        }
    }

    /**
     * Registers this device as an NSD service and discovers other services of the same type on the LAN.
     */
    fun startNsdMdnsDiscovery(port: Int = DEFAULT_PORT) {
        runCatching {
            // The lock is created and acquired once per controller and released in cleanup. It
            // lets the Wi-Fi interface receive the multicast packets that mDNS relies on.
            if (multicastLock == null) {
                multicastLock = wifiManager?.createMulticastLock("allshare_mdns_lock")?.apply {
                    setReferenceCounted(true)
                    acquire()
                }
            }

            // Example: model My Phone 2 becomes My_Phone_2, so the service is named
            // AllShare_My_Phone_2; the cleaned part is capped at 20 characters. The literal prefix
            // must match SERVICE_NAME_PREFIX, which peers use to filter.
            val safeModel = (Build.MODEL ?: "Android").replace(Regex("[^A-Za-z0-9_]"), "_").take(20)
            val serviceInfo = NsdServiceInfo().apply {
                serviceName = "AllShare_$safeModel"
                serviceType = SERVICE_TYPE
                this.port = port
            }

            // The listeners are kept from the request on, so a second call before the callbacks
            // arrive starts nothing twice, and cleanup can unregister and stop them.
            if (!isNsdRegistered && registrationListener == null && nsdManager != null) {
                val listener = object : NsdManager.RegistrationListener {
                    override fun onServiceRegistered(info: NsdServiceInfo?) { isNsdRegistered = true }
                    // A failed registration clears the listener so a later call can register
                    // again.
                    override fun onRegistrationFailed(info: NsdServiceInfo?, errorCode: Int) { isNsdRegistered = false; registrationListener = null }
                    override fun onServiceUnregistered(info: NsdServiceInfo?) { isNsdRegistered = false }
                    override fun onUnregistrationFailed(info: NsdServiceInfo?, errorCode: Int) {}
                }
                registrationListener = listener
                nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, listener)
            }

            if (!isNsdDiscovering && discoveryListener == null && nsdManager != null) {
                val listener = object : NsdManager.DiscoveryListener {
                    // A failed start clears the listener so a later call can start discovery
                    // again.
                    override fun onStartDiscoveryFailed(serviceType: String?, errorCode: Int) { isNsdDiscovering = false; discoveryListener = null }
                    override fun onStopDiscoveryFailed(serviceType: String?, errorCode: Int) {}
                    override fun onDiscoveryStarted(regType: String?) { isNsdDiscovering = true }
                    override fun onDiscoveryStopped(serviceType: String?) { isNsdDiscovering = false }

                    override fun onServiceFound(service: NsdServiceInfo?) {
                        if (service == null) return
                        // Only names with the shared prefix are resolved. This device's own
                        // service also passes this check and is dropped after resolution by its
                        // address.
                        if (service.serviceName.startsWith(SERVICE_NAME_PREFIX)) {
                            nsdManager?.resolveService(service, object : NsdManager.ResolveListener {
                                override fun onResolveFailed(serviceInfo: NsdServiceInfo?, errorCode: Int) {
                                    // Only one resolve runs at a time; one refused as already
                                    // active is asked again shortly, so the peer still appears.
                                    if (errorCode == NsdManager.FAILURE_ALREADY_ACTIVE) {
                                        // The retry re-enters onServiceFound, so the prefix check
                                        // and resolve run again; other error codes drop the
                                        // service with no retry.
                                        android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({ onServiceFound(service) }, RESOLVE_RETRY_MS)
                                    }
                                }
                                override fun onServiceResolved(resolved: NsdServiceInfo?) {
                                    if (resolved != null) {
                                        val hostAddr = resolved.host?.hostAddress ?: return
                                        if (hostAddr.startsWith("10.0.2.")) return // Suppress Android emulator alias IPs
                                        if (hostAddr == _detectedIp.value) return // Filter self device node
                                        // Example: AllShare_My_Phone_2 is shown as My Phone 2.
                                        val cleanName = resolved.serviceName
                                            .removePrefix(SERVICE_NAME_PREFIX)
                                            .replace("_", " ")

                                        // The id is built from the address, so each host maps to
                                        // one id.
                                        val node = ConnectedDeviceNode(
                                            "nsd_$hostAddr",
                                            cleanName,
                                            hostAddr,
                                            DiscoveryChannel.NSD_MDNS,
                                            0,
                                            0.0,
                                            ThirtyTwoThreadEngine.THREAD_COUNT
                                        )

                                        // A copy is changed and assigned back, so collectors
                                        // receive a new list. A host already listed by address is
                                        // ignored, and new hosts go first.
                                        val cur = _discoveredPeers.value.toMutableList()
                                        if (cur.none { it.ipAddress == hostAddr }) {
                                            cur.add(0, node)
                                            _discoveredPeers.value = cur
                                        }
                                    }
                                }
                            })
                        }
                    }

                    override fun onServiceLost(service: NsdServiceInfo?) {}
                }
                discoveryListener = listener
                nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener)
            }
        }
    }

    /**
     * Releases, in this order, the hotspot reservation, the multicast lock, the NSD registration
     * and discovery, and the P2P channel. All steps share one runCatching, so an exception in one
     * step skips the later ones.
     */
    fun cleanup() {
        runCatching {
            localHotspotReservation?.close()
            if (multicastLock?.isHeld == true) {
                multicastLock?.release()
            }
            registrationListener?.let { nsdManager?.unregisterService(it) }
            registrationListener = null
            discoveryListener?.let { nsdManager?.stopServiceDiscovery(it) }
            discoveryListener = null
            // Channel.close exists only from API 27; on earlier versions the reference is just
            // dropped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) p2pChannel?.close()
            p2pChannel = null
        }
    }

    companion object {
        /**
         * Used for both registration and discovery, so only devices advertising this exact type
         * are found.
         */
        const val SERVICE_TYPE = "_allshare._tcp."
        const val DEFAULT_PORT = 8080
        const val SERVICE_NAME_PREFIX = "AllShare_"
        /**
         * Delay in milliseconds before retrying a resolve that was refused as already active.
         */
        const val RESOLVE_RETRY_MS = 200L

        /**
         * Shortens a file name to about maxChars, keeping a short extension visible.
         */
        fun formatTruncatedFileName(name: String, maxChars: Int = 25): String {
            // Blank input gives an empty string, and names within maxChars are returned unchanged.
            if (name.isBlank()) return ""
            if (name.length <= maxChars) return name
            
            val extension = name.substringAfterLast('.', "")
            // Example with the default 25: a 32-character name ending in .pdf keeps 25-3-4 = 18
            // head characters, giving the 24-character very_long_document...pdf. For small limits
            // the 8-character floor can make the result longer than maxChars. Without a usable
            // extension, the name is cut to maxChars-3 characters plus three dots, exactly
            // maxChars long.
            return if (extension.isNotEmpty() && extension.length <= 5) {
                val headLen = (maxChars - extension.length - 4).coerceAtLeast(8)
                val head = name.take(headLen)
                "$head...$extension"
            } else {
                name.take(maxChars - 3) + "..."
            }
        }

        /**
         * Returns true for loopback, link-local, site-local or common private-prefix addresses.
         */
        fun isOfflineLanAddress(address: InetAddress): Boolean {
            if (address.isLoopbackAddress || address.isLinkLocalAddress || address.isSiteLocalAddress) return true
            val host = address.hostAddress ?: return false
            return host.startsWith("192.168.") || 
                   host.startsWith("10.") || 
                   host.startsWith("172.") ||
                   host.startsWith("127.")
        }
    }
}
