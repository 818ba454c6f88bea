/*
 * Plain JVM tests of the transfer rules, with no Android involved. They cover how
 * ThirtyTwoThreadEngine splits a file into 32 chunks and maps their progress onto a 256-block
 * bitfield, how names are shortened, and how byte counts are formatted. They also check
 * Aes256CipherHelper's output by decrypting it here with the standard JCE cipher. That pins its
 * layout: a 12-byte nonce, then the GCM ciphertext with a 128-bit tag, under a key that is the
 * SHA-256 of the password.
 */
package com.example

import com.example.engine.Aes256CipherHelper
import com.example.engine.OfflineNetworkController.Companion.formatTruncatedFileName
import com.example.engine.ThirtyTwoThreadEngine
import com.example.model.BitfieldBlockState.COMPLETED
import com.example.model.BitfieldBlockState.DOWNLOADING
import com.example.model.BitfieldBlockState.PENDING
import com.example.model.ByteFormatter
import com.example.model.ThreadRunState
import java.security.MessageDigest
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TransferRulesTest {
    private val engine = ThirtyTwoThreadEngine()

    @Test
    fun chunksCoverTheFileContiguouslyAndTheLastTakesTheRemainder() {
        // 1000 / 32 rounded down is 31 bytes per chunk, so chunk 0 covers 0-30. Chunk 31 starts at
        // 31 × 31 = 961 and takes the 39 bytes up to 999.
        val chunks = engine.buildThirtyTwoThreadChunks(1000, 0.5f, 64.0)
        assertEquals(32, chunks.size)
        assertEquals(0L to 30L, chunks[0].startByte to chunks[0].endByte)
        assertEquals(961L to 999L, chunks[31].startByte to chunks[31].endByte)
        assertTrue(chunks.zipWithNext().all { (a, b) -> b.startByte == a.endByte + 1 })
        assertEquals("[961 B - 1.0 KB]", chunks[31].rangeLabel)
        // Half of 31 bytes is 15.5, counted as 15 whole bytes. A total of 64 MB/s split 32 ways
        // gives 2.0 per thread.
        assertEquals(15L, chunks[0].downloadedBytes)
        assertEquals(2.0, chunks[0].speedMBps, 1e-9)
        assertTrue(chunks.all { it.state == ThreadRunState.RUNNING && it.isLocked && !it.isFsynced })
        // Every chunk carries its own distinct CRC32 value.
        assertEquals(32, chunks.map { it.crc32Hex }.toSet().size)
        // With zero progress and zero speed, a chunk is idle rather than running.
        assertEquals(ThreadRunState.IDLE, engine.buildThirtyTwoThreadChunks(1000, 0f, 0.0)[0].state)
    }

    @Test
    fun bitfieldFollowsEachThreadsProgress() {
        // 32,000 bytes gives 1000 per thread and, at 8 blocks per thread, 125 bytes per block.
        val atZero = engine.buildBitfield256FromThreads(engine.buildThirtyTwoThreadChunks(32_000, 0f, 0.0))
        assertEquals(256, atZero.size)
        assertTrue(atZero.all { it == PENDING })
        // At 0.3 each thread has 300 bytes: blocks 0 and 1 (bytes 0-249) are complete, block 2
        // (250-374) is in progress, and the other five are pending.
        val partial = engine.buildBitfield256FromThreads(engine.buildThirtyTwoThreadChunks(32_000, 0.3f, 10.0))
        val firstThread = listOf(COMPLETED, COMPLETED, DOWNLOADING, PENDING, PENDING, PENDING, PENDING, PENDING)
        assertEquals(List(32) { firstThread }.flatten(), partial)
        val done = engine.buildBitfield256FromThreads(engine.buildThirtyTwoThreadChunks(32_000, 1f, 10.0))
        assertTrue(done.all { it == COMPLETED })
    }

    @Test
    fun truncatedFileNameKeepsShortExtensions() {
        // A name of only spaces shortens to an empty string.
        assertEquals("", formatTruncatedFileName("   "))
        assertEquals("short.pdf", formatTruncatedFileName("short.pdf"))
        // Extensions of up to four letters, such as pdf and jpeg, are kept after the ellipsis. The
        // six-letter backup is dropped, and the name is cut instead.
        assertEquals("very_long_document...pdf", formatTruncatedFileName("very_long_document_name_final.pdf", 25))
        assertEquals("archive_with_a_long_n...", formatTruncatedFileName("archive_with_a_long_name.backup", 24))
        // With no extension and the default width, the result is 25 characters including the
        // ellipsis.
        assertEquals("no_extension_in_this_n...", formatTruncatedFileName("no_extension_in_this_name_at_all"))
        // Even with a limit of 10, eight leading characters and the whole extension are kept.
        assertEquals("abcdefgh...jpeg", formatTruncatedFileName("abcdefghijklmnop.jpeg", 10))
    }

    @Test
    fun byteFormatterThresholds() {
        // formatBytes counts in units of 1024. It shows whole values without a decimal and
        // fractional ones with one, and turns negative input into 0 B.
        assertEquals(listOf("0 B", "1023 B", "1 KB", "1.5 KB", "1 MB", "1 TB"),
            listOf(-5L, 1023L, 1024L, 1536L, 1L shl 20, 1L shl 40).map(ByteFormatter::formatBytes))
        // formatCompact counts in units of 1000, with one decimal up to MB and two for GB.
        assertEquals(listOf("999 B", "1.0 KB", "1.0 MB", "1.50 GB"),
            listOf(999L, 1000L, 1_000_000L, 1_500_000_000L).map(ByteFormatter::formatCompact))
        assertEquals("5.82 GB", ByteFormatter.formatRangePoint(5_820_000_000L))
    }

    @Test
    fun aesOutputDecryptsWithTheSamePasswordOnly() {
        val data = "AllShare-Payload".toByteArray()
        val sealed = Aes256CipherHelper.encryptBytes(data, "rahasia")
        // The bytes after the 12-byte nonce must not be the plain text.
        assertFalse(sealed.copyOfRange(12, 12 + data.size).contentEquals(data))
        // Two encryptions of the same input differ, so each one uses a fresh nonce.
        assertFalse(sealed.contentEquals(Aes256CipherHelper.encryptBytes(data, "rahasia")))
        assertArrayEquals(data, decrypt(sealed, "rahasia"))
        // A wrong password fails the GCM tag check instead of decrypting to wrong bytes.
        assertTrue(runCatching { decrypt(sealed, "salah") }.exceptionOrNull() is AEADBadTagException)
    }

    private fun decrypt(sealed: ByteArray, password: String): ByteArray {
        // The key is the SHA-256 digest of the password's bytes, in the platform's default
        // charset.
        val key = SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(password.toByteArray()), "AES")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The first 12 bytes are the nonce, with a 128-bit tag.
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, sealed, 0, 12))
        // The rest is the ciphertext followed by the tag, which doFinal checks before returning
        // the plain text.
        return cipher.doFinal(sealed, 12, sealed.size - 12)
    }
}
