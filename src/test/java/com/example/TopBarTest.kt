/*
 * Tests the top bar and its settings sheet on a started app: search, back handling, and the
 * sheet's network mode, band, encryption, battery and clipboard controls. Each test waits for
 * start-up, acts through Compose semantics, and checks the view model's state and the texts shown.
 * The clipboard is also checked through the server's /clipboard answer. The last test calls the
 * controller's headline builder directly for every mode and band pair.
 */
package com.example

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.example.engine.OfflineNetworkController
import com.example.model.OfflineNetworkMode
import com.example.model.WifiBandProfile
import com.example.viewmodel.AllShareTab
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class TopBarTest {
    @get:Rule(order = 0) val freshDatabase = FreshDatabaseRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private val state get() = rule.viewModel.uiState.value

    /**
     * Back dispatch has to happen on the main thread, so it goes through runOnUiThread.
     */
    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    private fun openSettings() {
        rule.onNodeWithContentDescription("Pengaturan").performClick()
        // The sheet's mode heading being present confirms the sheet is open.
        rule.onNodeWithText("Mode Jaringan Offline").assertExists()
    }

    /**
     * Matches the switch whose merged text includes the label, which tells the sheet's several
     * switches apart.
     */
    private fun switchNextTo(label: String) = rule.onNode(isToggleable() and hasText(label))

    @Before fun started() = rule.awaitStartUp()

    @Test
    fun searchFiltersTheShownListAndClosingClearsIt() {
        rule.runOnUiThread {
            rule.viewModel.enqueueFileFor32ThreadShare("Laporan.pdf", "/nowhere/Laporan.pdf", 100)
            rule.viewModel.enqueueFileFor32ThreadShare("foto.jpg", "/nowhere/foto.jpg", 100)
        }
        rule.onNodeWithContentDescription("Cari").performClick()
        // An upper-case query still matches Laporan.pdf, so matching ignores case.
        rule.onNodeWithText("Cari nama file atau perangkat").performTextInput("LAPOR")
        rule.scrollTo(hasText("Laporan.pdf"))
        // foto.jpg is filtered out, so its remove button is not composed at all.
        rule.onNodeWithContentDescription("Hapus foto.jpg dari antrian").assertDoesNotExist()
        rule.onNodeWithContentDescription("Tutup pencarian").performClick()
        assertEquals("", state.searchQuery)
        // Closing the search clears the query, and the full list returns.
        rule.scrollTo(hasContentDescription("Hapus foto.jpg dari antrian"))
    }

    @Test
    fun backClosesSearchFirstThenReturnsToKirim() {
        rule.onNodeWithText("Riwayat").performClick()
        rule.onNodeWithContentDescription("Cari").performClick()
        // The first back closes the search but leaves the Riwayat tab open.
        back()
        rule.waitForIdle()
        assertFalse(state.isSearchActive)
        assertEquals(AllShareTab.RIWAYAT, state.currentTab)
        back()
        // The second back returns to the Kirim tab, where Pilih File is shown.
        rule.onNodeWithText("Pilih File").assertExists()
    }

    @Test
    fun settingsButtonOpensTheSheetAndDismissClosesIt() {
        openSettings()
        // The scrim's own click action (its centre lies under the sheet)
        rule.onNodeWithContentDescription("Close sheet").performSemanticsAction(SemanticsActions.OnClick)
        // Dismissal is animated, so the test waits for the state change before checking the
        // sheet's text is gone.
        rule.waitFor { !state.isSettingsSheetVisible }
        rule.onNodeWithText("Mode Jaringan Offline").assertDoesNotExist()
    }

    @Test
    fun sheetChangesModeBandEncryptionBatteryAndClipboard() {
        openSettings()
        rule.onNodeWithText(WifiBandProfile.WIFI_6_5GHZ_160MHZ.label).performClick()
        // In LAN mode the chosen band changes only the speed part of the headline.
        assertTrue(state.autoDetectedHeadline, state.autoDetectedHeadline.endsWith("200-300 MB/s (5GHz WiFi 6)"))
        rule.onNodeWithText(OfflineNetworkMode.WIFI_DIRECT_P2P.title).performClick()
        rule.waitFor { state.networkMode == OfflineNetworkMode.WIFI_DIRECT_P2P }
        assertEquals("WiFi Direct Offline - 192.168.49.1:${state.serverPort} - 40-70 MB/s", state.autoDetectedHeadline)
        // The status line repeats the address and reports zero quota used.
        assertEquals("WiFi Direct Offline (192.168.49.1:${state.serverPort}) • 0 KB Kuota", state.statusMessage)

        switchNextTo("Enkripsi AES-256").performScrollTo().performClick()
        rule.waitFor { state.isAes256Enabled }
        // Encryption switched on with no password yet produces no encrypted sample.
        assertEquals("", state.checksumSha256)
        switchNextTo("Enkripsi AES-256").performClick()
        rule.onNodeWithText("Kata sandi AES-256").performTextInput("rahasia")
        // Off, set the password, then on again, so the sample is computed with that password.
        switchNextTo("Enkripsi AES-256").performClick()
        rule.waitFor { state.checksumSha256.isNotEmpty() }
        // The sample is 24 upper-case hex characters, and the screen shows the same value.
        assertTrue(state.checksumSha256, Regex("[0-9A-F]{24}").matches(state.checksumSha256))
        rule.onNodeWithText("Sampel terenkripsi: ${state.checksumSha256}").assertExists()

        // The battery level shown comes from state.
        rule.onNodeWithText("Baterai ${state.batteryLevel}%", substring = true).assertExists()
        switchNextTo("Jeda otomatis saat baterai lemah").performScrollTo().performClick()
        // Auto-pause starts on, so one click turns it off.
        assertFalse(state.autoPauseOnLowBattery)

        rule.onNodeWithText("Clipboard Bersama").performScrollTo().performTextInput("salin ini")
        rule.onNodeWithText("Kirim Clipboard").performScrollTo().performClick()
        // The sent clipboard text must be what the HTTP server now serves.
        assertEquals("salin ini", String(httpRequest(state.serverPort, "/clipboard").second))
    }

    @Test
    fun headlinePerModeAndBand() {
        val controller = OfflineNetworkController(ApplicationProvider.getApplicationContext())
        // WifiBandProfile.entries is in declaration order; the expected list shows that order as
        // WiFi 6 at 5GHz, then 5GHz, then 2.4GHz.
        val lan = WifiBandProfile.entries.map { controller.buildAutoDetectedSingleHeadline(OfflineNetworkMode.SAME_WIFI_LAN, "10.0.0.5", 9000, it) }
        assertEquals(listOf(
            "WiFi Sama - 10.0.0.5:9000 - 200-300 MB/s (5GHz WiFi 6)",
            "WiFi Sama - 10.0.0.5:9000 - 118.3 MB/s (5GHz)",
            "WiFi Sama - 10.0.0.5:9000 - 40-70 MB/s (2.4GHz)"), lan)
        // For WiFi Direct and the hotspot, every band gives the same 40-70 MB/s headline.
        for (band in WifiBandProfile.entries) {
            assertEquals("WiFi Direct Offline - 192.168.49.1:80 - 40-70 MB/s", controller.buildAutoDetectedSingleHeadline(OfflineNetworkMode.WIFI_DIRECT_P2P, "192.168.49.1", 80, band))
            assertEquals("Hotspot Offline Tanpa Kuota - 192.168.43.1:80 - 40-70 MB/s", controller.buildAutoDetectedSingleHeadline(OfflineNetworkMode.LOCAL_ONLY_HOTSPOT, "192.168.43.1", 80, band))
        }
    }
}
