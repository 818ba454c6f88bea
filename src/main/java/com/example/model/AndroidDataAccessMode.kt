/*
 * Lists three ways of reaching the Android/data folder, from direct file access to a Shizuku shell
 * to a root shell; each constant carries only fixed display text, and no logic runs here.
 */
package com.example.model

enum class AndroidDataAccessMode(val title: String, val commandPreview: String, val description: String) {
    FILE_API_ALL_FILES("File API Direct (MANAGE_EXTERNAL_STORAGE)", "File(base, \"Android/data\").listFiles()", "Akses langsung tanpa SAF ACTION_OPEN_DOCUMENT_TREE yang diblock Google"),
    /**
     * The escaped dollar keeps ${base} as literal text in the preview string, so nothing is
     * interpolated.
     */
    SHIZUKU_ADB_WIRELESS("Shizuku ADB Tanpa Root (Wireless Debugging)", "sh -c \"ls -1 \${base}/Android/data\"", "Fallback generic non-root RW Android/data via Shizuku / ADB shell"),
    ROOT_SU_MAGISK("Root su Shell + NoStorageRestrict", "su -c \"ls -1 \${base}/Android/data\"", "Akses penuh RW Android/data, Android/obb & /system via su")
}
