/*
 * Drives OfflineNetworkController directly, with no UI, against Robolectric's shadow NsdManager
 * and the real WifiManager object. Each test switches a mode or starts discovery, then plays the
 * system's part by calling the listeners the controller handed over. It then checks what the
 * controller registered, resolved or released. Timed retries are reached by advancing the main
 * looper's clock instead of sleeping.
 */
package com.example

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.ILocalOnlyHotspotCallback
import android.net.wifi.SoftApConfiguration
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.example.engine.OfflineNetworkController
import com.example.engine.OfflineNetworkController.Companion.SERVICE_TYPE
import com.example.model.OfflineNetworkMode
import java.net.InetAddress
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NetworkControllerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * JUnit builds a new instance of this class for each test method, so every test gets its own
     * controller and starts with nothing registered.
     */
    private val controller = OfflineNetworkController(context)
    private val nsd = shadowOf(context.getSystemService(Context.NSD_SERVICE) as NsdManager)
    /**
     * The description the controller is expected to register for this device: the shared name
     * prefix followed by the device model, under the same service type. The registration lookups
     * below depend on it.
     */
    private val ownService = NsdServiceInfo().apply { serviceName = OfflineNetworkController.SERVICE_NAME_PREFIX + Build.MODEL; serviceType = SERVICE_TYPE }

    @Test
    fun cleanupUnregistersTheServiceAndStopsDiscovery() {
        controller.selectNetworkMode(OfflineNetworkMode.SAME_WIFI_LAN)
        assertNotNull(nsd.getRegistrationListener(ownService))
        // LAN mode must both register this device and start exactly one discovery.
        assertEquals(1, nsd.getDiscoveryListeners(SERVICE_TYPE)!!.size)
        controller.cleanup()
        assertNull(nsd.getRegistrationListener(ownService))
        // After cleanup the shadow keeps no discovery entry for the type at all, so the lookup
        // gives null rather than an empty list.
        assertNull(nsd.getDiscoveryListeners(SERVICE_TYPE))
    }

    @Test
    fun resolveRefusedAsAlreadyActiveIsAskedAgainAndThePeerJoins() {
        controller.startNsdMdnsDiscovery(8080)
        val found = NsdServiceInfo().apply { serviceName = "AllShare_Pixel_8"; serviceType = SERVICE_TYPE }
        nsd.getDiscoveryListeners(SERVICE_TYPE)!!.single().onServiceFound(found)
        val first = nsd.getResolveListeners(found)!!.single()
        // A resolve refused because another one is already running must not lose the peer.
        first.onResolveFailed(found, NsdManager.FAILURE_ALREADY_ACTIVE)
        // The controller posts its retry RESOLVE_RETRY_MS later on the main looper. Idling the
        // shadow looper for exactly that long fires it without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(OfflineNetworkController.RESOLVE_RETRY_MS))
        // The identity check picks the listener the retry registered, even if the refused one is
        // still held.
        val retry = nsd.getResolveListeners(found)!!.single { it !== first }
        retry.onServiceResolved(NsdServiceInfo().apply { serviceName = found.serviceName; host = InetAddress.getByName("127.0.0.7"); port = 8080 })
        // The peer is listed with the leading AllShare_ part gone and the underscore turned into a
        // space. Its address comes from the retry's result.
        assertEquals(listOf("Pixel 8" to "127.0.0.7"), controller.discoveredPeers.value.map { it.deviceName to it.ipAddress })
    }

    @Test
    fun leavingHotspotModeClosesTheReservation() {
        val wifi = context.getSystemService(WifiManager::class.java)
        // WifiManager's private mLOHSCallbackProxy is read by reflection. The assertions below
        // treat a non-null value as an open hotspot request and null as one that has been closed.
        val request = WifiManager::class.java.getDeclaredField("mLOHSCallbackProxy").apply { isAccessible = true }
        controller.selectNetworkMode(OfflineNetworkMode.LOCAL_ONLY_HOTSPOT)
        // The system reports the hotspot up and hands the app its reservation.
        (request.get(wifi) as ILocalOnlyHotspotCallback).onHotspotStarted(SoftApConfiguration.Builder().build())
        // The started callback reaches the controller through the main looper, so it must be idled
        // before the reservation counts as held.
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(request.get(wifi))
        controller.selectNetworkMode(OfflineNetworkMode.SAME_WIFI_LAN)
        // Switching to another mode must close the reservation, which empties the field.
        assertNull(request.get(wifi))
    }
}
