/*
 * Launches MainActivity on a tall phone-sized screen and walks the four tabs. Each tab must show
 * its own marker text, and the Kirim content must be gone once another tab is open.
 */
package com.example

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class AppTest {
    @get:Rule(order = 0) val freshDatabase = FreshDatabaseRule()
    /**
     * Order 0 before order 1 makes the database rule run before the activity launches.
     */
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnKirimAndSwitchesTabs() {
        rule.onNodeWithText("Pilih File").assertExists()
        // Waits for the network label before switching tabs; substring matching accepts any text
        // after the prefix.
        rule.waitForText("WiFi Sama - ", substring = true)
        rule.onNodeWithText("Terima").performClick()
        rule.onNodeWithText("Pindai Ulang").assertExists()
        // Opening a tab replaces the previous tab's content rather than stacking on it.
        rule.onNodeWithText("Pilih File").assertDoesNotExist()
        rule.onNodeWithText("Riwayat").performClick()
        rule.onNodeWithText("Belum Ada Riwayat Transfer").assertExists()
        rule.onNodeWithText("File Saya").performClick()
        rule.onNodeWithText("Izinkan Akses Semua File").assertExists()
    }
}
