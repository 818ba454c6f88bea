/*
 * Lists four tab constants; reordering them changes each constant's ordinal.
 */
package com.example.viewmodel

enum class AllShareTab {
    KIRIM,
    TERIMA,
    RIWAYAT,
    FILE_SAYA
}
