/*
 * Exercises the File Saya tab and StorageAccessManager under Robolectric, using a temporary
 * storage root. The storage watcher lays out folders, files of chosen sizes, an Android/data tree,
 * disk stats and installed packages, and it denies all-files access. Rule order puts the fresh
 * database and this layout ahead of the activity launch. Tests then drive the UI and check uiState
 * and the transfer queue, or call the manager directly.
 */
package com.example

import android.app.Activity
import android.app.AppOpsManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.provider.Settings
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.model.AndroidDataAccessMode
import com.example.model.LocalFileItem
import com.example.storage.StorageAccessManager
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class MyFilesTabTest {
    private lateinit var root: File

    /** Lays out the external storage the app lists at start-up. */
    private val storage = object : TestWatcher() {
        // This runs as rule order 1, before the activity rule launches the app, so the first scan
        // sees this layout.
        override fun starting(description: Description) {
            root = Files.createTempDirectory("storage").toFile()
            ShadowEnvironment.setExternalStorageDirectory(root.toPath())
            ShadowEnvironment.addExternalDir(root.absolutePath)
            File(root, "Movies").mkdir()
            File(root, "Movies/clip.mp4").writeBytes(ByteArray(20))
            File(root, "b.txt").writeText("12345")
            // b.txt and copy_b.txt are both 5 bytes and form the only duplicate group; empty.dat
            // has size 0 and stays out of it.
            File(root, "copy_b.txt").writeText("abcde")
            File(root, "A.apk").writeBytes(ByteArray(3))
            File(root, "c.ZIP").writeBytes(ByteArray(7))
            File(root, "empty.dat").createNewFile()
            // One folder is named like a permission error: the file API listing keeps it, while
            // the shell listing leaves it out.
            listOf("com.game.one", "com.app.two", "Permission denied here").forEach { File(root, "Android/data/$it").mkdirs() }
            // The listing reports this plain file at 4096 bytes, as asserted further down.
            File(root, "Android/data/notes.txt").writeText("10 bytes!!")
            // These stats give 100 total and 25 free blocks. With Robolectric's 4096-byte blocks
            // that is 400 KB total, 100 KB free and 300 KB used.
            ShadowStatFs.registerStats(root, 100, 25, 25)
            // Access starts denied, so the tab opens with the grant button and the not-allowed
            // label.
            setAllFilesAccess(AppOpsManager.MODE_IGNORED)
            // The 2048 bytes become the queued size when this APK is shared.
            val apk = File(root, "base.apk").apply { writeBytes(ByteArray(2048)) }
            fun app(pkg: String, path: String, flags: Int) = PackageInfo().apply {
                packageName = pkg
                applicationInfo = ApplicationInfo().apply { packageName = pkg; sourceDir = path; this.flags = flags; nonLocalizedLabel = "Game Seru" }
            }
            val packages = shadowOf(ApplicationProvider.getApplicationContext<Context>().packageManager)
            packages.installPackage(app("com.game.seru", apk.absolutePath, 0))
            // This package's APK does not exist, and the next package has FLAG_SYSTEM; both are
            // expected to be left out of the shareable list.
            packages.installPackage(app("com.gone.app", File(root, "missing.apk").absolutePath, 0))
            packages.installPackage(app("com.system.app", apk.absolutePath, ApplicationInfo.FLAG_SYSTEM))
        }
    }

    private fun setAllFilesAccess(mode: Int) {
        val context = ApplicationProvider.getApplicationContext<Context>()
        shadowOf(context.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, context.applicationInfo.uid, context.packageName, mode)
    }

    @get:Rule(order = 0) val freshDatabase = FreshDatabaseRule()
    @get:Rule(order = 1) val storageRule = storage
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()

    private val state get() = rule.viewModel.uiState.value
    private val manager get() = StorageAccessManager(rule.activity)
    /**
     * True only if su starts and exits with 0 here; any failure counts as false. The root-mode
     * count below depends on it.
     */
    private val suRuns = runCatching { ProcessBuilder("su", "-c", "true").start().waitFor() == 0 }.getOrDefault(false)

    @Before
    fun openFileSaya() {
        // Waits for the start-up storage scan before opening the tab.
        rule.waitFor { state.storageSummary != null }
        rule.onNodeWithText("File Saya").performClick()
    }

    @Test
    fun storageListOpensFoldersGoesUpAndSharesFiles() {
        val rows = state.localStorageFiles.map { Triple(it.name, it.category, it.sizeBytes) }
        // Folders come first, with Android leading, and each is reported as 4096 bytes. Files
        // follow by name ignoring case: A.apk, b.txt, c.ZIP, and c.ZIP still counts as an archive.
        assertEquals(Triple("Android", "Folder", 4096L), rows[0])
        assertEquals(listOf("Movies", "A.apk", "b.txt", "c.ZIP"), rows.map { it.first }.filter { it in setOf("Movies", "A.apk", "b.txt", "c.ZIP") })
        assertEquals(listOf("APK", "Arsip"), rows.filter { it.first == "A.apk" || it.first == "c.ZIP" }.map { it.second })
        rule.onNodeWithText("Movies").performClick()
        rule.waitForText("clip.mp4")
        rule.onNodeWithText("Video • 20 B • Storage").assertExists()
        rule.onNodeWithContentDescription("Folder atas").performClick()
        rule.waitForText("b.txt")
        // Going up from Movies returns to the root, which is shown as an empty path.
        assertEquals("", state.currentPath)
        rule.onNodeWithContentDescription("Bagikan b.txt").performClick()
        // Sharing queues the file by its absolute path and brings the Kirim tab back.
        assertEquals(File(root, "b.txt").absolutePath, state.transferQueue.first().filePath)
        rule.onNodeWithText("Pilih File").assertExists()
    }

    @Test
    fun grantButtonOpensTheSettingsPageAndRereadsTheGrant() {
        rule.onNodeWithText("Akses semua file: belum diizinkan").assertExists()
        rule.onNodeWithText("Izinkan Akses Semua File").performClick()
        val started = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, started.intent.action)
        // Access is granted and new.txt written before the result arrives, so finding new.txt
        // shows that the result triggers a fresh read.
        setAllFilesAccess(AppOpsManager.MODE_ALLOWED)
        File(root, "new.txt").writeText("baru")
        shadowOf(rule.activity).receiveResult(started.intent, Activity.RESULT_OK, null)
        rule.waitForText("Akses semua file: diizinkan")
        assertTrue(state.localStorageFiles.any { it.name == "new.txt" })
    }

    @Test
    fun androidDataModesListThroughFileApiShellAndSu() {
        rule.scrollTo(hasContentDescription("Bagikan com.game.one"))
        assertEquals(listOf("com.app.two", "com.game.one", "notes.txt", "Permission denied here"), state.androidDataPackages.map { it.name })
        rule.scrollTo(hasText(AndroidDataAccessMode.SHIZUKU_ADB_WIRELESS.title))
        rule.onNodeWithText(AndroidDataAccessMode.SHIZUKU_ADB_WIRELESS.title).performClick()
        rule.waitFor { state.androidDataMode == AndroidDataAccessMode.SHIZUKU_ADB_WIRELESS }
        // The names are compared sorted because only the set is fixed in shell mode.
        assertEquals(listOf("com.app.two", "com.game.one", "notes.txt"), state.androidDataPackages.map { it.name }.sorted())
        assertTrue(state.androidDataPackages.all { it.sourceModeUsed == "Shizuku / Shell" })
        rule.onNodeWithText(AndroidDataAccessMode.ROOT_SU_MAGISK.title).performClick()
        rule.waitFor { state.androidDataMode == AndroidDataAccessMode.ROOT_SU_MAGISK }
        // Three entries are tagged Root su only where su actually runs; elsewhere none are.
        assertEquals(if (suRuns) 3 else 0, state.androidDataPackages.count { it.sourceModeUsed == "Root su" })
        rule.onNodeWithText(AndroidDataAccessMode.FILE_API_ALL_FILES.title).performClick()
        rule.waitFor { state.androidDataMode == AndroidDataAccessMode.FILE_API_ALL_FILES }
        rule.scrollTo(hasContentDescription("Bagikan notes.txt"))
        rule.onNodeWithContentDescription("Bagikan notes.txt").performClick()
        assertEquals(listOf("notes.txt", 4096L), state.transferQueue.first().let { listOf(it.fileName, it.sizeBytes) })
    }

    @Test
    fun installedApksAreSharedAsApkFiles() {
        val shared = manager.listInstalledApksForSharing().map { it.packageName }
        assertTrue(shared.toString(), "com.game.seru" in shared && "com.gone.app" !in shared && "com.system.app" !in shared)
        rule.scrollTo(hasText("Game Seru"))
        // Uses the index of Game Seru in installedApks, relying on the buttons following that
        // list's order.
        rule.onAllNodesWithText("Bagikan APK")[state.installedApks.indexOfFirst { it.appName == "Game Seru" }].performClick()
        val head = state.transferQueue.first()
        // The shared name is the app label plus .apk, and the path and size come from the source
        // APK.
        assertEquals(listOf("Game Seru.apk", File(root, "base.apk").absolutePath, 2048L), listOf(head.fileName, head.filePath, head.sizeBytes))
    }

    @Test
    fun duplicateGroupsAndStorageSummary() {
        // Only one group exists because the other sizes are unique or zero.
        rule.scrollTo(hasText("Size:5B • 5 B"))
        rule.onNodeWithText("b.txt, copy_b.txt").assertExists()
        assertEquals(1, state.duplicateFiles.size)
        rule.scrollTo(hasText("Total 400 KB • Terpakai 300 KB • Bebas 100 KB"))
    }

    @Test
    fun storageManagerRules() {
        (1..160).forEach { File(root, "Movies/f%03d.bin".format(it)).writeText("x") }
        val movies = manager.listStorageDirectory("Movies")
        assertEquals(150, movies.size)
        assertEquals(movies.map { it.name.lowercase() }.sorted(), movies.map { it.name.lowercase() })
        val notes = manager.listAndroidDataPackages(AndroidDataAccessMode.FILE_API_ALL_FILES).second.single { it.name == "notes.txt" }
        assertEquals(4096L, notes.sizeBytes)
        fun item(name: String, size: Long, dir: Boolean = false) = LocalFileItem(name, "/x/$name", size, dir, 0, "File")
        // a and b share size 9 and form the group. d1 is a folder, e1 and e2 are empty, and c
        // stands alone, so none of them appear.
        val groups = manager.scanDuplicateFiles(listOf(item("a", 9), item("b", 9), item("d1", 9, true), item("e1", 0), item("e2", 0), item("c", 3)))
        assertEquals(listOf("Size:9B" to listOf("a", "b")), groups.map { it.hashPreview to it.files.map { f -> f.name } })
        // Zero total blocks with 5 free: analyzeStorage is expected to report total 1, used 0 and
        // free 1.
        ShadowStatFs.registerStats(root, 0, 5, 5)
        val clamped = manager.analyzeStorage()
        assertEquals(listOf(1L, 0L, 1L), listOf(clamped.totalSpaceBytes, clamped.usedSpaceBytes, clamped.freeSpaceBytes))
    }
}
