/*
 * Drives the Riwayat tab against the real database. It covers the empty card, the newest-first
 * list with summary stats, the direction chips, single and bulk deletion, favourite devices and
 * survival across a relaunch. Rows are written through the DAO, and the screen must follow them at
 * launch or live while open. openRiwayat launches the activity by hand so rows can be seeded
 * first, and close() ends it after each test.
 */
package com.example

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.data.AllShareDao
import com.example.data.AllShareDatabase
import com.example.data.FavoriteDeviceEntity
import com.example.data.TransferHistoryEntity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Builds one history row for these tests and AllShareDaoTest. With id 0 the database picks the
 * key, and the default 1 MiB size and 100.0 speed feed the summary line checked below.
 */
fun historyRow(name: String, direction: String = "KIRIM", timestamp: Long = 1_000L, id: Long = 0L, sizeBytes: Long = 1_048_576L, speed: Double = 100.0) =
    TransferHistoryEntity(id, name, "/dl/x", sizeBytes, "sha", "crc", speed, 32, "Tablet", "127.0.0.2", "WiFi Sama Lokal (LAN)", direction, true, false, timestamp)

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class HistoryTabTest {
    @get:Rule(order = 0) val freshDatabase = FreshDatabaseRule()
    // An empty compose rule is used because openRiwayat launches the activity itself after seeding
    // rows.
    @get:Rule(order = 1) val rule = createEmptyComposeRule()

    private var scenario: ActivityScenario<MainActivity>? = null
    private val dao: AllShareDao get() = AllShareDatabase.getInstance(ApplicationProvider.getApplicationContext()).dao()

    private fun openRiwayat(vararg rows: TransferHistoryEntity) {
        // Rows go in before launch, so the tab's first list already holds them.
        runBlocking { rows.forEach { dao.insertHistory(it) } }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithText("Riwayat").performClick()
    }

    // Collects every text node containing .bin in tree order, which is the order the names appear
    // on screen.
    private fun shownNames() = rule.onAllNodes(hasText(".bin", substring = true)).fetchSemanticsNodes()
        .map { it.config[SemanticsProperties.Text].joinToString() }

    @After fun close() { scenario?.close() }

    @Test
    fun emptyHistoryShowsTheEmptyCardAndRecordsShowNewestFirstWithStats() {
        openRiwayat()
        rule.onNodeWithText("Belum Ada Riwayat Transfer").assertExists()
        runBlocking {
            dao.insertHistory(historyRow("lama.bin", timestamp = 1_000, speed = 100.0))
            // These rows are inserted while the tab is open, so the list must update from the
            // database stream without a relaunch.
            dao.insertHistory(historyRow("baru.bin", direction = "TERIMA", timestamp = 2_000, speed = 200.0, sizeBytes = 2_097_152))
        }
        rule.waitForText("baru.bin")
        assertEquals(listOf("baru.bin", "lama.bin"), shownNames())
        // 1 MiB plus 2 MiB gives 3 MB, and speeds of 100.0 and 200.0 average to 150.0.
        rule.onNodeWithText("2 transfer • 3 MB • rata-rata 150.0 MB/s").assertExists()
        rule.onNodeWithText("Belum Ada Riwayat Transfer").assertDoesNotExist()
    }

    @Test
    fun filterChipsShowOneDirection() {
        openRiwayat(historyRow("kirim.bin", timestamp = 1), historyRow("terima.bin", direction = "TERIMA", timestamp = 2))
        rule.waitForText("kirim.bin")
        rule.onNodeWithText("TERIMA").performClick()
        assertEquals(listOf("terima.bin"), shownNames())
        rule.onNodeWithText("KIRIM").performClick()
        assertEquals(listOf("kirim.bin"), shownNames())
        rule.onNodeWithText("SEMUA").performClick()
        assertEquals(2, shownNames().size)
    }

    @Test
    fun rowsAreDeletedOneByOneOrAllAtOnce() {
        openRiwayat(historyRow("satu.bin", timestamp = 2), historyRow("dua.bin", timestamp = 1), historyRow("tiga.bin", timestamp = 0))
        rule.waitForText("satu.bin")
        // The first delete icon belongs to satu.bin, which has the highest timestamp and so sits
        // at the top.
        rule.onAllNodesWithContentDescription("Hapus riwayat").onFirst().performClick()
        rule.waitFor { shownNames() == listOf("dua.bin", "tiga.bin") }
        rule.onNodeWithText("Bersihkan").performClick()
        rule.waitForText("Belum Ada Riwayat Transfer")
        // Bersihkan must empty the table itself, not just hide the rows.
        assertEquals(0, runBlocking { dao.observeHistory().first() }.size)
    }

    @Test
    fun favouriteDevicesComeFirstWithTheirBadge() {
        runBlocking {
            dao.upsertFavoriteDevice(FavoriteDeviceEntity("127.0.0.3", "Laptop Kantor", "NSD mDNS", isFavorite = false, lastConnectedAt = 9))
            // Tablet Rumah is a favourite with the older lastConnectedAt, yet it must be listed
            // before Laptop Kantor, and only it carries the Tersimpan badge.
            dao.upsertFavoriteDevice(FavoriteDeviceEntity("127.0.0.4", "Tablet Rumah", "NSD mDNS", isFavorite = true, lastConnectedAt = 1))
        }
        openRiwayat()
        rule.waitForText("Tablet Rumah")
        rule.onAllNodesWithText("Tersimpan").assertCountEquals(1)
        val names = rule.onAllNodes(hasText("Tablet Rumah").or(hasText("Laptop Kantor"))).fetchSemanticsNodes()
        assertEquals(2, names.size)
        assertEquals(listOf("Tablet Rumah", "Laptop Kantor"), names.map { it.config[SemanticsProperties.Text].joinToString() })
    }

    @Test
    fun historyAndFavouritesSurviveARestart() {
        openRiwayat(historyRow("tetap.bin"))
        runBlocking { dao.upsertFavoriteDevice(FavoriteDeviceEntity("127.0.0.6", "Ponsel Lama", "NSD mDNS")) }
        rule.waitForText("Ponsel Lama")
        scenario?.close()
        // With the activity closed and the instance forgotten, the relaunch must still show both
        // the row and the device.
        forgetDatabaseInstance()
        openRiwayat()
        rule.waitForText("tetap.bin")
        rule.onNodeWithText("Ponsel Lama").assertExists()
    }
}
