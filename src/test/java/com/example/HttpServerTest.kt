/*
 * Starts a MultiDeviceHttpServer on a free port for each test and talks to it over raw sockets.
 * The tests cover the 404 and empty portal, HTML escaping, whole, ranged and HEAD downloads, range
 * clamping, generated bytes for entries without a file, and the clipboard endpoint. httpRequest
 * sends a minimal HTTP/1.1 request and reads until the server closes the socket.
 */
package com.example

import com.example.engine.MultiDeviceHttpServer
import com.example.engine.MultiDeviceHttpServer.HostedFileEntry
import com.example.engine.OfflineNetworkController.Companion.isOfflineLanAddress
import java.io.File
import java.net.InetAddress
import java.net.Socket
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** A raw HTTP exchange with a server on this machine: the status and header text, and the body. */
fun httpRequest(port: Int, path: String, method: String = "GET", range: String? = null): Pair<String, ByteArray> =
    Socket("127.0.0.1", port).use { socket ->
        socket.getOutputStream().write(("$method $path HTTP/1.1\r\nHost: 127.0.0.1\r\n" + (range?.let { "Range: bytes=$it\r\n" } ?: "") + "\r\n").toByteArray())
        // readBytes returns only when the server closes the connection, so each call relies on the
        // server ending the exchange after one response.
        val all = socket.getInputStream().readBytes()
        // ISO-8859-1 maps each byte to one char, so the index found in the string is also the byte
        // offset of the blank line.
        val end = String(all, Charsets.ISO_8859_1).indexOf("\r\n\r\n")
        // Skipping the 4 bytes of the blank line leaves exactly the body.
        String(all, 0, end) to all.copyOfRange(end + 4, all.size)
    }

class HttpServerTest {
    /**
     * Port 0 lets the system choose a free port, and every request uses the port that startServer
     * returns.
     */
    private val server = MultiDeviceHttpServer(port = 0)
    private val port = server.startServer()
    /**
     * The content is ten bytes, 0, 7, 14 and so on up to 63, so any slice can be checked by
     * position.
     */
    private val content = ByteArray(10) { (it * 7).toByte() }
    private val file = File.createTempFile("shared", ".bin").apply { writeBytes(content); deleteOnExit() }

    @After fun stop() = server.stopServer()

    /**
     * The default name holds <, >, & and quotes to exercise escaping, and the declared size 10
     * matches the temp file.
     */
    private fun share(entry: HostedFileEntry = HostedFileEntry("dl_file", "<data> & \"more\".bin", file, 10, "abc")) =
        server.registerFileForSharing(entry)

    @Test
    fun nothingSharedAnswers404AndAnEmptyPortal() {
        assertTrue(httpRequest(port, "/dl/dl_any").first.startsWith("HTTP/1.1 404"))
        assertTrue(String(httpRequest(port, "/").second).contains("Belum ada file yang dipilih"))
    }

    @Test
    fun portalListsEscapedNamesSizesAndLinks() {
        share()
        val html = String(httpRequest(port, "/").second)
        assertTrue(html.contains("&lt;data&gt; &amp; &quot;more&quot;.bin"))
        assertFalse(html.contains("<data>"))
        assertTrue(html.contains("10 B") && html.contains("href=\"/dl/dl_file\""))
    }

    @Test
    fun wholeFileRangesAndHead() {
        share()
        val (whole, wholeBody) = httpRequest(port, "/dl/dl_file")
        assertTrue(whole.startsWith("HTTP/1.1 200") && whole.contains("Content-Length: 10"))
        assertArrayEquals(content, wholeBody)
        // Ranges are inclusive, so 2-5 is four bytes, hence copyOfRange(2, 6).
        val (part, partBody) = httpRequest(port, "/dl/dl_file", range = "2-5")
        assertTrue(part.startsWith("HTTP/1.1 206") && part.contains("Content-Range: bytes 2-5/10"))
        assertArrayEquals(content.copyOfRange(2, 6), partBody)
        val (head, headBody) = httpRequest(port, "/dl/dl_file", method = "HEAD")
        assertTrue(head.contains("Content-Length: 10") && headBody.isEmpty())
    }

    @Test
    fun rangeEdgesAreClampedIntoTheFile() {
        share()
        // "7-" runs to the end, and "-3" means the last three bytes (7 to 9). "5-100" is cut at
        // byte 9, and "100-200", which starts past the end, is expected to become the single byte
        // 9-9.
        val cases = mapOf("7-" to (7 to 9), "-3" to (7 to 9), "5-100" to (5 to 9), "100-200" to (9 to 9))
        for ((range, expected) in cases) {
            val (headers, body) = httpRequest(port, "/dl/dl_file", range = range)
            assertTrue(range, headers.contains("Content-Range: bytes ${expected.first}-${expected.second}/10"))
            assertArrayEquals(range, content.copyOfRange(expected.first, expected.second + 1), body)
        }
    }

    @Test
    fun entryWithoutAFileStreamsTheGeneratedPayloadAndClipboardIsServed() {
        share(HostedFileEntry("dl_virt", "virtual.iso", null, 1000, "abc"))
        val (headers, body) = httpRequest(port, "/dl/dl_virt", range = "500-503")
        assertTrue(headers.contains("Content-Range: bytes 500-503/1000"))
        // With no file, each byte is the low byte of (offset * 31) xor 0x5a. For offset 500 that
        // is 15500 xor 90, whose low byte is 0xD6.
        assertArrayEquals(ByteArray(4) { ((500L + it) * 31L xor 0x5aL).toByte() }, body)
        server.updateSharedClipboard("halo dari ponsel")
        assertEquals("halo dari ponsel", String(httpRequest(port, "/clipboard").second))
    }

    @Test
    fun offlineLanAddresses() {
        // Every address listed here, down to IPv6 loopback, must be accepted, and the two
        // addresses below must be refused.
        val lan = listOf("127.0.0.1", "169.254.10.1", "192.168.43.1", "10.1.2.3", "172.20.0.1", "172.200.0.1", "::1")
        assertTrue(lan.all { isOfflineLanAddress(InetAddress.getByName(it)) })
        assertFalse(listOf("8.8.8.8", "2001:db8::1").any { isOfflineLanAddress(InetAddress.getByName(it)) })
    }
}
