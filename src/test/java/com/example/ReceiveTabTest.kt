/*
 * Exercises MainActivity's Terima tab through Compose semantics while the app's HTTP server
 * listens on a real local port. FreshDatabaseRule resets the view-model factory and the database
 * before the activity rule launches. Every test first waits for start-up and opens the tab. Each
 * result is checked two ways: on the screen, and over sockets against the port the view model
 * reports. That way a UI change is matched with what the server actually does.
 */
package com.example

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.example.engine.OfflineNetworkController
import java.io.File
import java.net.ConnectException
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class ReceiveTabTest {
    /**
     * Order 0 makes this the outer rule, so its reset runs before the activity, its view model and
     * its database are created.
     */
    @get:Rule(order = 0) val freshDatabase = FreshDatabaseRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter rather than a stored value, so every read sees the view model's latest state.
     */
    private val state get() = rule.viewModel.uiState.value

    /**
     * True only for a 200 from the portal root. A refused connection counts as not serving, while
     * any other failure still fails the test.
     */
    private fun portalAnswers(port: Int) = runCatching { httpRequest(port, "/").first.startsWith("HTTP/1.1 200") }
        .getOrElse { if (it is ConnectException) false else throw it }

    @Before
    fun openTerima() {
        rule.awaitStartUp()
        rule.onNodeWithText("Terima").performClick()
    }

    @Test
    fun appServesTheSharedFileAndTheClipboard() {
        // 4096 bytes whose values run 0 to 255 and repeat, so a wrong offset shows up in the
        // comparison.
        val file = File(rule.activity.filesDir, "video.mp4").apply { writeBytes(ByteArray(4096) { it.toByte() }) }
        rule.runOnUiThread {
            rule.viewModel.enqueueFileFor32ThreadShare(file.name, file.absolutePath, file.length())
            rule.viewModel.updateSharedClipboard("teks bersama")
        }
        // An open-ended range from byte 4000 of a 4096-byte file must return the last 96 bytes,
        // 4000 through 4095.
        val (headers, body) = httpRequest(state.serverPort, state.activeDownloadPath, range = "4000-")
        assertTrue(headers.contains("Content-Range: bytes 4000-4095/4096"))
        assertArrayEquals(file.readBytes().copyOfRange(4000, 4096), body)
        assertEquals("teks bersama", String(httpRequest(state.serverPort, "/clipboard").second))
    }

    @Test
    fun serverSwitchClosesAndReopensThePort() {
        // The tab shows the view model's local IP and port joined by a colon.
        rule.onNodeWithText("${state.localIp}:${state.serverPort}").assertExists()
        // onNode needs exactly one match, so the server switch must be the tab's only toggleable
        // node.
        rule.onNode(isToggleable()).performClick()
        rule.waitForText("Server HTTP mati")
        // Once switched off, the port must refuse connections, not merely answer with an error.
        assertTrue(!portalAnswers(state.serverPort))
        rule.onNode(isToggleable()).performClick()
        rule.waitForText("Server HTTP aktif")
        assertTrue(portalAnswers(state.serverPort))
    }

    @Test
    fun validPortMovesTheServerAndOtherValuesChangeNothing() {
        val oldPort = state.serverPort
        // Binding port 0 borrows a free port from the system and releases it at once, so the app
        // can take it next.
        val newPort = ServerSocket(0).use { it.localPort }
        rule.onNodeWithText("Port Server").performTextReplacement("$newPort")
        rule.onNodeWithText("Terapkan").performClick()
        rule.waitFor { state.serverPort == newPort }
        assertTrue(portalAnswers(newPort) && !portalAnswers(oldPort))
        // The headline must follow the move, not keep the old port.
        assertTrue(state.autoDetectedHeadline.contains(":$newPort"))
        // Empty, non-numeric, zero and above-65535 inputs are each applied in turn. None of them
        // may move or stop the server.
        for (bad in listOf("", "abc", "0", "70000")) {
            rule.onNodeWithText("Port Server").performTextReplacement(bad)
            rule.onNodeWithText("Terapkan").performClick()
        }
        rule.waitForIdle()
        assertEquals(newPort, state.serverPort)
        assertTrue(portalAnswers(newPort))
    }

    @Test
    fun rescanStartsDiscoveryAndResolvedPeersJoinTheList() {
        rule.onNodeWithText("Pencarian belum aktif").assertExists()
        // Discovery does not run after start-up alone; this click starts it.
        rule.onNodeWithText("Pindai Ulang").performClick()
        rule.waitForText("Pencarian aktif")
        val nsd = shadowOf(rule.activity.getSystemService(Context.NSD_SERVICE) as NsdManager)
        val found = NsdServiceInfo().apply { serviceName = "AllShare_Pixel_7"; serviceType = OfflineNetworkController.SERVICE_TYPE }
        // The test stands in for the system: it reports the service as found, then resolves it to
        // a loopback address.
        nsd.getDiscoveryListeners(OfflineNetworkController.SERVICE_TYPE)!!.first().onServiceFound(found)
        val resolved = NsdServiceInfo().apply { serviceName = "AllShare_Pixel_7"; host = InetAddress.getByName("127.0.0.5"); port = 8080 }
        nsd.getResolveListeners(found)!!.first().onServiceResolved(resolved)
        rule.waitForText("Pixel 7")
        // The peer row shows the resolved address and the discovery method.
        rule.onNodeWithText("127.0.0.5 • NSD mDNS").assertExists()
    }

    @Test
    fun receiveFolderFollowsTheField() {
        rule.scrollTo(hasText("Folder Penerimaan"))
        rule.onNodeWithText("Folder Penerimaan").performTextReplacement("Download/Masuk")
        // The field writes straight into state, with no apply step.
        assertEquals("Download/Masuk", state.receiveDir)
    }
}
