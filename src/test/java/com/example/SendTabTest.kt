/*
 * Covers the Kirim tab: picking a document, the 32-thread chunk plan, a transfer run to the end,
 * the queue, the device list and the zip switch. The picker is simulated by catching the
 * ACTION_OPEN_DOCUMENT request Robolectric records and answering it with a content URI. The URI's
 * name and size come from PickedDocumentProvider, and its bytes come from a stream registered on
 * the shadow content resolver. Results are read from the view model's state, the app's HTTP
 * server, the database DAO, and the intents sent to TransferForegroundService.
 */
package com.example

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.example.data.AllShareDatabase
import com.example.model.BitfieldBlockState
import com.example.model.ThreadRunState
import com.example.service.TransferForegroundService
import java.net.URL
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The document a picker hands back: a name and a size, as a documents provider reports them. */
class PickedDocumentProvider : ContentProvider() {
    /**
     * Nothing to set up; returning true lets the provider attach.
     */
    override fun onCreate() = true
    /**
     * Every query returns the same single row of display name and size, whatever the URI or
     * projection. The test expects the app to take the picked file's name and size from this row.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sortOrder: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf<Any>("laporan_tahunan_final_revisi.pdf", 5_000_000L)) }
    /**
     * Only queries matter for the picker flow, so the remaining operations return nothing.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class SendTabTest {
    @get:Rule(order = 0) val freshDatabase = FreshDatabaseRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private val state get() = rule.viewModel.uiState.value

    private fun pick(uri: Uri) {
        rule.onNodeWithText("Pilih File").performClick()
        // The click must have asked for ACTION_OPEN_DOCUMENT. Robolectric records the request
        // instead of opening a picker, and receiveResult hands an OK result with the chosen URI
        // back to the activity.
        val started = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
        shadowOf(rule.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    private fun addDevice(ip: String) {
        // The IP field and the add button sit further down the list, so the list is scrolled there
        // first.
        rule.scrollTo(hasText("Tambah Perangkat"))
        rule.onNodeWithText("IP Perangkat").performTextReplacement(ip)
        rule.onNodeWithText("Tambah Perangkat").performClick()
    }

    @Test
    fun pickedDocumentBecomesTheSharedActiveFile() {
        rule.awaitStartUp()
        // Registers the provider under the authority the URI below uses, so the app's name and
        // size query reaches it.
        Robolectric.setupContentProvider(PickedDocumentProvider::class.java, "picked.docs")
        val uri = Uri.parse("content://picked.docs/doc/1")
        val content = ByteArray(5_000_000) { (it % 7).toByte() }
        // The bytes served when the URI is opened: 5,000,000 of them repeating 0 to 6, so any
        // range can be checked against the array.
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStream(uri, content.inputStream())
        pick(uri)
        rule.waitFor { state.activeFileName.isNotEmpty() }
        rule.scrollTo(hasText("Siap dikirim (${state.activeDownloadPath})"))
        assertEquals("laporan_tahunan_final_revisi.pdf", state.activeFileName)
        assertEquals(5_000_000L, state.activeFileSizeBytes)
        // 5,000,000 bytes over 32 threads is 156,250 bytes each. With 8 blocks per thread the
        // bitfield has 256 entries, all pending before any transfer.
        assertEquals(32, state.threadChunks.size)
        assertTrue(state.bitfieldStates.size == 256 && state.bitfieldStates.all { it == BitfieldBlockState.PENDING })
        // The first thread's row starts at 0 B and shows no progress yet.
        rule.scrollTo(hasText("T1 [0 B - 156.3 KB] 0%", substring = true))
        // The shortened name must be on screen as well as the full name in state.
        rule.scrollTo(hasText(state.truncatedFileName))
        val portal = URL("http://127.0.0.1:${state.serverPort}/").readText()
        // The portal page must name the file and link to the active download path.
        assertTrue(portal.contains("laporan_tahunan_final_revisi.pdf") && portal.contains("href=\"${state.activeDownloadPath}\""))
        // The range 0-15 includes both ends, so the first 16 bytes come back.
        assertArrayEquals(content.copyOfRange(0, 16), httpRequest(state.serverPort, state.activeDownloadPath, range = "0-15").second)
    }

    @Test
    fun pickerWithoutSizeFallsBackToOneMebibyteAndTinyFilesToThirtyTwoBytes() {
        rule.awaitStartUp()
        // No provider answers this authority, so the app learns neither a name nor a size.
        pick(Uri.parse("content://nobody.answers/doc/7"))
        rule.waitFor { state.activeFileName.isNotEmpty() }
        assertTrue(state.activeFileName.startsWith("File_"))
        // Without a size the file is taken as exactly 1 MiB.
        assertEquals(1024 * 1024L, state.activeFileSizeBytes)
        // Enqueued directly with a size of 5, the file is raised to 32 bytes so each of the 32
        // threads gets one byte. Chunk i covers byte i, so the last chunk ends at 31.
        rule.runOnUiThread { rule.viewModel.enqueueFileFor32ThreadShare("tiny.txt", "/nowhere/tiny.txt", 5) }
        assertEquals(32L, state.activeFileSizeBytes)
        assertEquals(31L, state.threadChunks.last().endByte)
    }

    @Test
    fun transferRunsToCompletionAndIsRecorded() {
        rule.awaitStartUp()
        // 64 MiB is enqueued directly, without the picker.
        rule.runOnUiThread { rule.viewModel.enqueueFileFor32ThreadShare("film.mkv", "/nowhere/film.mkv", 64L * 1024 * 1024) }
        addDevice("127.0.0.2")
        addDevice("127.0.0.3")
        // Pausing the second device leaves the first as the only one receiving.
        rule.onNodeWithContentDescription("Jeda Perangkat (127.0.0.3:8080)").performClick()
        rule.scrollTo(hasText("Mulai Kirim 32 Thread"))
        rule.onNodeWithText("Mulai Kirim 32 Thread").performClick()
        rule.waitFor { state.isTransferCompleted }
        rule.scrollTo(hasText("✓ Selesai • SHA-256 OK"))
        assertEquals(1f, state.progressFraction)
        assertEquals("Selesai", state.estimatedTimeRemaining)
        assertTrue(state.threadChunks.all { it.state == ThreadRunState.COMPLETED_VALID && it.isFsynced })
        assertTrue(state.bitfieldStates.all { it == BitfieldBlockState.COMPLETED })
        // Progress is listed in the order devices were added: the running device ends at 100, the
        // paused one stays at 0.
        assertEquals(listOf(100, 0), state.connectedDevices.map { it.progressPercent })

        val dao = AllShareDatabase.getInstance(rule.activity).dao()
        // The history row is written after completion, off the UI thread, so the first emission is
        // polled until it is non-empty.
        rule.waitFor { runBlocking { dao.observeHistory().first() }.isNotEmpty() }
        val record = runBlocking { dao.observeHistory().first() }.single()
        // Exactly one record, for the sending direction and only the device that was not paused.
        assertEquals(listOf("film.mkv", "KIRIM", "Perangkat (127.0.0.2:8080)"), listOf(record.fileName, record.direction, record.deviceName))

        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Drains every service start the app made during the test, oldest first.
        val starts = generateSequence { app.nextStartedService }.toList()
        // More than two starts show the service is started again as progress changes, not only
        // once.
        assertTrue(starts.size > 2)
        val last = starts.last()
        assertEquals(100, last.getIntExtra(TransferForegroundService.EXTRA_PROGRESS, -1))
        // Replays the last intent into a newly built service so its foreground notification can be
        // read.
        val service = Robolectric.buildService(TransferForegroundService::class.java, last).create().startCommand(0, 1).get()
        val text = shadowOf(shadowOf(service).lastForegroundNotification).contentText.toString()
        // The notification text is passed as the failure message, so a mismatch shows what was
        // actually displayed.
        assertTrue(text, text.startsWith("film.mkv • 100% • ETA Selesai"))
    }

    @Test
    fun queueItemsAreRemovedOneByOneOrAllAtOnce() {
        rule.runOnUiThread {
            rule.viewModel.enqueueFileFor32ThreadShare("a.txt", "/nowhere/a.txt", 100)
            rule.viewModel.enqueueFileFor32ThreadShare("b.txt", "/nowhere/b.txt", 100)
        }
        rule.scrollTo(hasContentDescription("Hapus a.txt dari antrian"))
        rule.onNodeWithContentDescription("Hapus a.txt dari antrian").performClick()
        // Removing a.txt by its own button leaves only b.txt.
        assertEquals(listOf("b.txt"), state.transferQueue.map { it.fileName })
        rule.onNodeWithText("Hapus Semua").performClick()
        // Clearing the queue also clears the active file.
        assertTrue(state.transferQueue.isEmpty() && state.activeFileName.isEmpty())
    }

    @Test
    fun zipSwitchFlipsTheMode() {
        // onNode needs exactly one match, so the zip switch must be this tab's only toggleable
        // node.
        rule.onNode(isToggleable()).performClick()
        assertTrue(state.isZipArchiveMode)
        rule.onNode(isToggleable()).assertIsOn()
    }

    @Test
    fun devicesAreAddedPausedSavedAsFavouriteAndRemoved() {
        rule.awaitStartUp()
        // With the IP field still empty, the button adds nothing.
        rule.onNodeWithText("Tambah Perangkat").performClick()
        assertTrue(state.connectedDevices.isEmpty())
        addDevice("127.0.0.9")
        rule.onNodeWithContentDescription("Jeda Perangkat (127.0.0.9:8080)").performClick()
        // Pausing swaps the button's description from Jeda to Lanjutkan.
        rule.onNodeWithContentDescription("Lanjutkan Perangkat (127.0.0.9:8080)").assertExists()
        rule.onNodeWithContentDescription("Favorit Perangkat (127.0.0.9:8080)").performClick()
        val dao = AllShareDatabase.getInstance(rule.activity).dao()
        // The favourite flag reaches the database asynchronously, so the DAO is polled until the
        // device appears with it set.
        rule.waitFor { runBlocking { dao.observeFavoriteDevices().first() }.any { it.ipAddress == "127.0.0.9" && it.isFavorite } }
        rule.onNodeWithContentDescription("Hapus Perangkat (127.0.0.9:8080)").performClick()
        // Removing the only device empties the list.
        assertTrue(state.connectedDevices.isEmpty())
    }
}
