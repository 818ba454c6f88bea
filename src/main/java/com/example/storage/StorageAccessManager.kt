/*
 * Wraps file listing, shell commands, package queries and StatFs for a storage tool. Every public
 * call catches Throwable and returns an empty list, a zeroed summary or the app's files directory
 * instead of throwing. Most methods resolve paths from getExternalBaseDir, so they read
 * app-private storage when the external root is unavailable. listAndroidDataPackages picks its
 * route from the preferred mode and sends the sh and su routes through runShellListingSafe. The
 * LocalFileItem lists built here can be passed to scanDuplicateFiles. No state is kept beyond the
 * Context, so calls can come in any order.
 */
package com.example.storage

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.provider.Settings
import com.example.model.AndroidDataAccessMode
import com.example.model.DuplicateFileGroup
import com.example.model.InstalledApkItem
import com.example.model.LocalFileItem
import com.example.model.StorageAnalyzerSummary
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.util.concurrent.TimeUnit

class StorageAccessManager(private val context: Context) {

    /**
     * Callers always get a non-null directory: context.filesDir is used when the external root is
     * null or the call throws.
     */
    fun getExternalBaseDir(): File {
        return try {
            Environment.getExternalStorageDirectory() ?: context.filesDir
        } catch (e: Throwable) {
            context.filesDir
        }
    }

    /**
     * On API 30 and above this asks whether all-files access is held; older releases report true
     * without checking, and any exception reports false.
     */
    fun isAllFilesAccessGranted(): Boolean {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Environment.isExternalStorageManager()
            } else {
                true
            }
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * NEW_TASK is added so the intent can be started from a non-Activity context such as the
     * application Context held here.
     */
    fun buildAllFilesPermissionIntent(): Intent {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Intent(
                Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                Uri.parse("package:${context.packageName}")
            ).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
        } else {
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))
                .apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
        }
    }

    /**
     * Only the branch equal to preferredMode runs, so at most one route is tried per call. The
     * returned mode is always preferredMode, paired with either the entries found or an empty
     * list.
     */
    fun listAndroidDataPackages(preferredMode: AndroidDataAccessMode): Pair<AndroidDataAccessMode, List<LocalFileItem>> {
        val base = getExternalBaseDir()
        val androidDataDir = File(base, "Android/data")

        // 1. Coba akses langsung lewat File API
        if (preferredMode == AndroidDataAccessMode.FILE_API_ALL_FILES) {
            // listFiles gives null when the path can't be read as a directory; null and an empty
            // array both fall through to the empty result.
            val directFiles = try { androidDataDir.listFiles() } catch (e: Throwable) { null }
            if (directFiles != null && directFiles.isNotEmpty()) {
                // The first 100 entries are taken in listFiles order and only then sorted by
                // lowercase name. Sizes are floored at 4096, so a directory reporting 0 bytes
                // shows as 4096.
                val mappedFiles = directFiles.take(100).map { f ->
                    LocalFileItem(
                        name = f.name,
                        absolutePath = f.absolutePath,
                        sizeBytes = f.length().coerceAtLeast(4096L),
                        isDirectory = f.isDirectory,
                        lastModified = f.lastModified(),
                        category = "Android/data",
                        sourceModeUsed = "File API Direct"
                    )
                }.sortedBy { it.name.lowercase() }
                return AndroidDataAccessMode.FILE_API_ALL_FILES to mappedFiles
            }
        }

        // 2. Coba lewat shell (mode Shizuku / ADB)
        if (preferredMode == AndroidDataAccessMode.SHIZUKU_ADB_WIRELESS) {
            // ls -1 prints only one name per line. Size, directory flag and timestamp are
            // therefore fixed values: 4096, true and the current time.
            val shizukuLines = runShellListingSafe(arrayOf("sh", "-c", "ls -1 ${base.absolutePath}/Android/data"))
            if (shizukuLines.isNotEmpty()) {
                val items = shizukuLines.map { name ->
                    LocalFileItem(
                        name = name,
                        absolutePath = "${base.absolutePath}/Android/data/$name",
                        sizeBytes = 4096L,
                        isDirectory = true,
                        lastModified = System.currentTimeMillis(),
                        category = "Android/data",
                        sourceModeUsed = "Shizuku / Shell"
                    )
                }
                return AndroidDataAccessMode.SHIZUKU_ADB_WIRELESS to items
            }
        }

        // 3. Coba lewat Root (su)
        if (preferredMode == AndroidDataAccessMode.ROOT_SU_MAGISK) {
            // Same listing run through su. If su is missing or denied, exec throws or prints
            // nothing kept, and the empty list lets the method return no entries.
            val rootLines = runShellListingSafe(arrayOf("su", "-c", "ls -1 ${base.absolutePath}/Android/data"))
            if (rootLines.isNotEmpty()) {
                val items = rootLines.map { name ->
                    LocalFileItem(
                        name = name,
                        absolutePath = "${base.absolutePath}/Android/data/$name",
                        sizeBytes = 4096L,
                        isDirectory = true,
                        lastModified = System.currentTimeMillis(),
                        category = "Android/data",
                        sourceModeUsed = "Root su"
                    )
                }
                return AndroidDataAccessMode.ROOT_SU_MAGISK to items
            }
        }

        // Kembalikan daftar kosong bila semua cara gagal
        return preferredMode to emptyList<LocalFileItem>()
    }

    // Menjalankan perintah dengan batas waktu 1,5 detik dan mengambil paling banyak 100 baris keluaran
    private fun runShellListingSafe(cmd: Array<out String>): List<String> {
        val results = mutableListOf<String>()
        try {
            val process = Runtime.getRuntime().exec(cmd)
            // Output is read only after the process exits. A timeout kills the process and
            // discards everything, including any partial output.
            val finished = process.waitFor(1500L, TimeUnit.MILLISECONDS)
            if (!finished) {
                process.destroyForcibly()
                return emptyList()
            }
            BufferedReader(InputStreamReader(process.inputStream)).use { reader ->
                var line: String? = reader.readLine()
                while (line != null && results.size < 100) {
                    val trimmed = line.trim()
                    // Only stdout is read. Blank lines and any line containing "Permission denied"
                    // in any case are skipped. The 100-line cap counts kept lines only.
                    if (trimmed.isNotEmpty() && !trimmed.contains("Permission denied", ignoreCase = true)) {
                        results.add(trimmed)
                    }
                    line = reader.readLine()
                }
            }
        } catch (e: Throwable) {
            // Any failure in exec or reading ends the call with an empty list, which callers can't
            // tell apart from an empty directory.
            return emptyList()
        }
        return results
    }

    fun listStorageDirectory(subPath: String = ""): List<LocalFileItem> {
        val base = getExternalBaseDir()
        // A blank subPath, including whitespace-only, lists the base itself; any other value is
        // resolved under base.
        val target = if (subPath.isBlank()) base else File(base, subPath)
        val collected = try { target.listFiles()?.toList() ?: emptyList<File>() } catch (e: Throwable) { emptyList<File>() }
        // At most 150 entries are kept before sorting, directories first and then by lowercase
        // name. Directories are given a fixed size of 4096.
        return collected.take(150).map { f ->
            LocalFileItem(
                name = f.name,
                absolutePath = f.absolutePath,
                sizeBytes = if (f.isDirectory) 4096L else f.length(),
                isDirectory = f.isDirectory,
                lastModified = f.lastModified(),
                category = inferCategory(f.name, f.isDirectory),
                sourceModeUsed = "Storage"
            )
        }.sortedWith(compareByDescending<LocalFileItem> { it.isDirectory }.thenBy { it.name.lowercase() })
    }

    fun listInstalledApksForSharing(): List<InstalledApkItem> {
        return try {
            val pm = context.packageManager
            // System apps are dropped before take(40), so at most 40 user apps are examined.
            // mapNotNull can drop more of them, so the result may hold fewer than 40.
            pm.getInstalledApplications(0)
                .asSequence()
                .filter { (it.flags and ApplicationInfo.FLAG_SYSTEM) == 0 }
                .take(40)
                .mapNotNull { info ->
                    val sourcePath = info.sourceDir ?: return@mapNotNull null
                    val apkFile = File(sourcePath)
                    if (!apkFile.exists()) return@mapNotNull null
                    // The label falls back to the package name when loading it throws; ifBlank
                    // below covers an empty label.
                    val appName = try {
                        pm.getApplicationLabel(info).toString()
                    } catch (e: Throwable) {
                        info.packageName
                    }
                    InstalledApkItem(
                        appName = appName.ifBlank { info.packageName },
                        packageName = info.packageName,
                        versionName = try { pm.getPackageInfo(info.packageName, 0).versionName } catch (e: Throwable) { null } ?: "1.0",
                        apkPath = apkFile.absolutePath,
                        sizeBytes = apkFile.length()
                    )
                }
                .toList()
                .sortedBy { it.appName.lowercase() }
        } catch (e: Throwable) {
            emptyList()
        }
    }

    fun analyzeStorage(): StorageAnalyzerSummary {
        return try {
            val statter = StatFs(getExternalBaseDir().absolutePath)
            // Total is floored at 1 and available is clamped into 0..total, so used never goes
            // negative. For example, 64,000,000,000 total with 20,000,000,000 available gives
            // 44,000,000,000 used.
            val total = statter.totalBytes.coerceAtLeast(1L)
            val avail = statter.availableBytes.coerceIn(0, total)
            val used = (total - avail).coerceAtLeast(0L)

            StorageAnalyzerSummary(
                totalSpaceBytes = total,
                usedSpaceBytes = used,
                freeSpaceBytes = avail,
                isoAndArchivesBytes = 0L,
                mediaBytes = 0L,
                apkBytes = 0L,
                androidDataBytes = 0L
            )
        } catch (e: Throwable) {
            StorageAnalyzerSummary(0L, 0L, 0L, 0L, 0L, 0L, 0L)
        }
    }

    fun scanDuplicateFiles(files: List<LocalFileItem>): List<DuplicateFileGroup> {
        // Directories and zero-size files are excluded, so only regular non-empty entries can
        // match.
        val checked = files.filter { !it.isDirectory && it.sizeBytes > 0L }
        val grouping = mutableMapOf<Long, MutableList<LocalFileItem>>()
        for (file in checked) {
            grouping.getOrPut(file.sizeBytes) { mutableListOf() }.add(file)
        }
        // Files count as duplicates purely by equal sizeBytes; contents are never read, and
        // hashPreview is only a size label. For example, sizes 10, 10 and 20 give one group: size
        // 10 with two files.
        return grouping.filter { it.value.size > 1 }.map { (size, items) ->
            DuplicateFileGroup(
                hashPreview = "Size:${size}B",
                sizeBytes = size,
                files = items
            )
        }
    }

    /**
     * The extension is matched case-insensitively and the first matching branch wins, so
     * "Clip.MKV" becomes "Video". Directories are always "Folder", and names with no listed
     * extension become "File".
     */
    private fun inferCategory(name: String, isDir: Boolean): String {
        if (isDir) return "Folder"
        val low = name.lowercase()
        return when {
            low.endsWith(".apk") -> "APK"
            low.endsWith(".zip") || low.endsWith(".rar") || low.endsWith(".7z") -> "Arsip"
            low.endsWith(".mp4") || low.endsWith(".mkv") -> "Video"
            low.endsWith(".jpg") || low.endsWith(".png") || low.endsWith(".webp") -> "Gambar"
            low.endsWith(".mp3") || low.endsWith(".flac") -> "Audio"
            low.endsWith(".iso") || low.endsWith(".img") -> "Disk Image"
            else -> "File"
        }
    }
}
