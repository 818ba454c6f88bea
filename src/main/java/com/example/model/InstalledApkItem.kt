/*
 * Holds one installed app's name, package, version, APK path and size.
 */
package com.example.model

data class InstalledApkItem(
    val appName: String,
    val packageName: String,
    val versionName: String,
    val apkPath: String,
    val sizeBytes: Long
)
