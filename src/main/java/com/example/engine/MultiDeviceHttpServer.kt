/*
 * Serves a small HTTP/1.1 interface over plain sockets: byte-range downloads of registered entries
 * under /dl/<id>, the shared clipboard text at /clipboard, and an HTML page listing the entries
 * for any other path. Callers register entries and clipboard text, then call startServer, which
 * binds the socket and starts an acceptor thread that hands each connection to a cached pool;
 * stopServer closes the socket and stops the pool. Each connection carries one request:
 * handleClientConnection reads the request line and Range header and routes by path, and
 * serveRangeFile writes either a stored file's bytes or a generated payload sized by the entry.
 * The entry map, the clipboard text and two counters are shared between callers and worker
 * threads.
 */
package com.example.engine

import com.example.model.ByteFormatter
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.io.RandomAccessFile
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.channels.FileChannel
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Minimal HTTP server that offers registered files for range downloads,
 * a shared clipboard text and a small browser portal listing the files.
 */
class MultiDeviceHttpServer(var port: Int = 8080) {

    companion object {
        /**
         * Only STREAM_CHUNK_BYTES and SOCKET_BUFFER_BYTES are read below: the first sizes the copy
         * buffers in serveRangeFile and the second sizes each client socket's send and receive
         * buffers.
         */
        const val MAX_THREAD_POOL = 320
        const val STREAM_CHUNK_BYTES = 256 * 1024
        const val SOCKET_BUFFER_BYTES = 1024 * 1024
    }

    /**
     * Volatile because the socket is written by the thread calling startServer and read by other
     * threads through getListeningPort and stopServer.
     */
    @Volatile
    private var serverSocket: ServerSocket? = null
    private var threadPool: ExecutorService? = null
    private val isRunning = AtomicBoolean(false)

    // Real-time telemetry counters
    val activeConnections = AtomicInteger(0)
    /**
     * Counts only body bytes written by serveRangeFile, not headers, portal pages or clipboard
     * replies.
     */
    val totalBytesServed = AtomicLong(0)

    // A file offered for download, looked up by its id
    data class HostedFileEntry(
        val id: String,
        val fileName: String,
        val file: File?,
        val virtualSizeBytes: Long,
        val sha256Hex: String,
        val isEncryptedAes256: Boolean = false
    )

    /**
     * Concurrent map because workers read it while callers register entries; the key is the id
     * taken from a /dl/<id> path.
     */
    private val hostedFiles = ConcurrentHashMap<String, HostedFileEntry>()

    // Shared clipboard text served at /clipboard
    var sharedClipboard: String = ""
        private set

    fun registerFileForSharing(entry: HostedFileEntry) {
        // Registering an id that is already present replaces the earlier entry.
        hostedFiles[entry.id] = entry
    }

    fun updateSharedClipboard(text: String) {
        sharedClipboard = text
    }

    /**
     * Binds the listening socket on all interfaces and starts accepting clients.
     */
    fun startServer(): Int {
        // getAndSet makes a second call while running return the current port instead of binding
        // again.
        if (isRunning.getAndSet(true)) return serverSocket?.localPort ?: port

        threadPool = Executors.newCachedThreadPool()
        
        try {
            val s = ServerSocket()
            s.reuseAddress = true
            // Bind to all interfaces (0.0.0.0); fall back to any free port if the configured one fails
            try {
                // Backlog of 128 pending connections; if the configured port cannot be bound, port
                // 0 lets the OS pick a free one, which is why callers must use the returned port
                // rather than the port property.
                s.bind(InetSocketAddress("0.0.0.0", port), 128)
            } catch (e: Throwable) {
                s.bind(InetSocketAddress("0.0.0.0", 0), 128)
            }
            serverSocket = s

            // Daemon acceptor thread, so it does not keep the JVM alive; accept fails once
            // stopServer closes the socket, and the catch ends the loop.
            Thread {
                while (isRunning.get() && !s.isClosed) {
                    try {
                        val client = s.accept()
                        threadPool?.execute {
                            handleClientConnection(client)
                        }
                    } catch (e: Throwable) {
                        break
                    }
                }
            }.apply {
                name = "AllShare-Server-Acceptor"
                isDaemon = true
            }.start()
        } catch (e: Throwable) {
            // Any failure while creating or binding the socket clears the flag so a later
            // startServer can try again.
            isRunning.set(false)
        }
        return serverSocket?.localPort ?: port
    }

    fun getListeningPort(): Int {
        return serverSocket?.localPort ?: port
    }

    /**
     * Handles exactly one request per connection; the finally block always decrements the counter
     * and closes the socket, even on early return or error.
     */
    private fun handleClientConnection(client: Socket) {
        activeConnections.incrementAndGet()
        try {
            client.tcpNoDelay = true
            client.sendBufferSize = SOCKET_BUFFER_BYTES
            client.receiveBufferSize = SOCKET_BUFFER_BYTES
            // Reads that stall for 30 seconds throw, which is swallowed by the catch below and
            // ends the connection.
            client.soTimeout = 30_000 // 30s socket timeout

            val inReader = BufferedReader(InputStreamReader(client.getInputStream()))
            val requestLine = inReader.readLine() ?: return
            // For "GET /dl/abc HTTP/1.1" the tokens are GET, /dl/abc and HTTP/1.1; a missing
            // method or path falls back to GET or /.
            val tokens = requestLine.split(" ")
            val method = tokens.getOrElse(0) { "GET" }
            val path = tokens.getOrElse(1) { "/" }

            // Parse HTTP request headers, keeping only the Range header
            var rangeHeader: String? = null
            var line: String?
            while (!inReader.readLine().also { line = it }.isNullOrEmpty()) {
                val headerLine = line ?: break
                if (headerLine.lowercase().startsWith("range:")) {
                    rangeHeader = headerLine.substringAfter(":").trim()
                }
            }

            val outStream = BufferedOutputStream(client.getOutputStream(), 64 * 1024)

            when {
                path.startsWith("/dl/") -> {
                    // Range-enabled virtual/physical file downloads
                    val fileId = path.removePrefix("/dl/").substringBefore("?")
                    val entry = hostedFiles[fileId]
                    
                    if (entry == null) {
                        val body = "Belum ada file yang dibagikan".toByteArray()
                        val header = "HTTP/1.1 404 Not Found\r\nContent-Length: ${body.size}\r\n\r\n".toByteArray()
                        outStream.write(header)
                        outStream.write(body)
                        outStream.flush()
                        return
                    }
                    // An unknown id gets a plain 404 and no range handling.
                    serveRangeFile(entry, method, rangeHeader, outStream)
                }
                path == "/clipboard" -> {
                    // Plain-text shared clipboard
                    val body = sharedClipboard.toByteArray()
                    val resHeader = buildString {
                        append("HTTP/1.1 200 OK\r\n")
                        append("Content-Type: text/plain; charset=utf-8\r\n")
                        append("Content-Length: ${body.size}\r\n")
                        append("Connection: close\r\n\r\n")
                    }.toByteArray()
                    outStream.write(resHeader)
                    outStream.write(body)
                    outStream.flush()
                }
                else -> {
                    // PC Browser Web Portal UI
                    val html = buildPcBrowserPortalHtml()
                    val body = html.toByteArray()
                    val resHeader = buildString {
                        append("HTTP/1.1 200 OK\r\n")
                        append("Content-Type: text/html; charset=utf-8\r\n")
                        append("Content-Length: ${body.size}\r\n")
                        append("Accept-Ranges: bytes\r\n")
                        append("Connection: close\r\n\r\n")
                    }.toByteArray()
                    outStream.write(resHeader)
                    outStream.write(body)
                    outStream.flush()
                }
            }
        } catch (e: Throwable) {
            // Ignore client stream drops (e.g. connection closes mid-download)
        } finally {
            activeConnections.decrementAndGet()
            try { client.close() } catch (_: Throwable) {}
        }
    }

    private fun serveRangeFile(
        entry: HostedFileEntry,
        method: String,
        rangeHeader: String?,
        out: BufferedOutputStream
    ) {
        // An entry whose file is null or no longer exists falls back to virtualSizeBytes and a
        // generated payload.
        val fileObj = entry.file?.takeIf { it.exists() }
        val totalSize = fileObj?.length() ?: entry.virtualSizeBytes
        
        var startByte = 0L
        var endByte = (totalSize - 1).coerceAtLeast(0)
        var isPartial = false

        // Only the "bytes=" unit is parsed; any other Range value is ignored and the whole body is
        // sent with 200. A multi-range such as "0-1,5-6" leaves endStr "1,5-6", which fails to
        // parse and becomes the last byte.
        if (!rangeHeader.isNullOrBlank() && rangeHeader.startsWith("bytes=")) {
            isPartial = true
            val range = rangeHeader.removePrefix("bytes=").trim()
            val dashIdx = range.indexOf('-')
            if (dashIdx >= 0) {
                val startStr = range.substring(0, dashIdx).trim()
                val endStr = range.substring(dashIdx + 1).trim()
                if (startStr.isNotEmpty()) {
                    startByte = startStr.toLongOrNull() ?: 0
                }
                if (endStr.isNotEmpty()) {
                    endByte = endStr.toLongOrNull() ?: (totalSize - 1)
                }
                if (startStr.isEmpty() && endStr.isNotEmpty()) {
                    // Suffix form "-N": the last N bytes
                    startByte = totalSize - endByte
                    endByte = totalSize - 1
                }
            }
        }

        // Clamping keeps both ends inside the file: with 1000 bytes, "bytes=500-" keeps end 999
        // and sends 500 bytes, and a start of 5000 becomes 999, sending one byte.
        startByte = startByte.coerceIn(0, (totalSize - 1).coerceAtLeast(0))
        endByte = endByte.coerceIn(startByte, (totalSize - 1).coerceAtLeast(0))
        // An empty file has no byte to send.
        val contentLength = if (totalSize <= 0L) 0L else (endByte - startByte + 1).coerceAtLeast(0)

        val statusLine = if (isPartial) "HTTP/1.1 206 Partial Content" else "HTTP/1.1 200 OK"
        
        val responseHeaders = buildString {
            append("$statusLine\r\n")
            append("Server: AllShare/1.0\r\n")
            append("Accept-Ranges: bytes\r\n")
            if (isPartial) {
                append("Content-Range: bytes $startByte-$endByte/$totalSize\r\n")
            }
            append("Content-Length: $contentLength\r\n")
            append("Content-Type: application/octet-stream\r\n")
            append("Content-Disposition: attachment; filename=\"${entry.fileName}\"\r\n")
            append("X-AllShare-SHA256: ${entry.sha256Hex}\r\n")
            append("Connection: keep-alive\r\n\r\n")
        }.toByteArray()
        
        out.write(responseHeaders)

        // HEAD requests and empty ranges get only the headers.
        if (method.equals("HEAD", ignoreCase = true) || contentLength == 0L) {
            out.flush()
            return
        }

        if (fileObj != null && fileObj.exists()) {
            // Transferring from the physical storage file
            RandomAccessFile(fileObj, "r").use { raf ->
                val channel = raf.channel
                
                var bytesToSend = contentLength
                
                // Ranges above 8MB are streamed in chunks; smaller ones are memory-mapped
                if (bytesToSend > 8L * 1024 * 1024) {
                    // Large ranges are read sequentially from startByte, 256 KiB at a time,
                    // stopping early if the file yields no more bytes.
                    raf.seek(startByte)
                    val buffer = ByteArray(STREAM_CHUNK_BYTES)
                    while (bytesToSend > 0) {
                        val limit = minOf(bytesToSend, buffer.size.toLong()).toInt()
                        val readCount = raf.read(buffer, 0, limit)
                        if (readCount <= 0) break
                        out.write(buffer, 0, readCount)
                        bytesToSend -= readCount
                        totalBytesServed.addAndGet(readCount.toLong())
                    }
                } else {
                    // mapped buffer copy
                    val mappedBuf = channel.map(FileChannel.MapMode.READ_ONLY, startByte, contentLength)
                    // A 3 MiB range is mapped once and copied out in twelve 256 KiB slices; a 10
                    // KiB range uses a single 10 KiB buffer.
                    val copyBuf = ByteArray(minOf(contentLength.toInt(), STREAM_CHUNK_BYTES))
                    var curRem = contentLength.toInt()
                    while (curRem > 0) {
                        val slice = minOf(curRem, copyBuf.size)
                        mappedBuf.get(copyBuf, 0, slice)
                        out.write(copyBuf, 0, slice)
                        curRem -= slice
                        totalBytesServed.addAndGet(slice.toLong())
                    }
                }
            }
        } else {
            // No physical file: stream a deterministic generated payload of length contentLength
            val chunkBuf = ByteArray(STREAM_CHUNK_BYTES)
            var remaining = contentLength
            var streamIdx = startByte
            while (remaining > 0) {
                val limit = minOf(remaining, chunkBuf.size.toLong()).toInt()
                // byte value depends only on its absolute offset
                for (i in 0 until limit) {
                    // Each byte is its absolute offset times 31, xor 0x5a, truncated to 8 bits, so
                    // offset 0 gives 0x5a and offset 1 gives 0x45, and any range request returns
                    // the same bytes as that part of a full download.
                    chunkBuf[i] = ((streamIdx + i) * 31L xor 0x5aL).toByte()
                }
                out.write(chunkBuf, 0, limit)
                streamIdx += limit
                remaining -= limit
                totalBytesServed.addAndGet(limit.toLong())
            }
        }
        out.flush()
    }

    private fun escapeHtml(text: String): String {
        // The ampersand is replaced first so the entities added by later replacements are not
        // escaped again; "a<b" becomes "a&lt;b".
        return text.replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&#39;")
    }

    private fun buildPcBrowserPortalHtml(): String {
        // The listing is rebuilt on every request, so newly registered entries appear on reload.
        val linksHtml = if (hostedFiles.isEmpty()) {
            "<p style='color:#94A3B8;'>Belum ada file yang dipilih untuk dikirim. Ketuk [+ Pilih File] di aplikasi AllShare.</p>"
        } else {
            // The size shown comes from virtualSizeBytes, not from the file on disk; only the file
            // name is escaped, while the id is placed in the link as it stands.
            hostedFiles.values.joinToString("\n") { f ->
                val sizeReadable = ByteFormatter.formatBytes(f.virtualSizeBytes)
                """
                <div style="background:#1A2332;border:1px solid #2E3D52;border-radius:14px;padding:16px;margin-bottom:12px;display:flex;justify-content:space-between;align-items:center;">
                  <div>
                    <div style="font-weight:700;color:#F8FAFC;font-size:15px;">${escapeHtml(f.fileName)}</div>
                    <div style="color:#94A3B8;font-size:12px;">$sizeReadable</div>
                  </div>
                  <a href="/dl/${f.id}" style="background:#007BFF;color:#FFF;padding:10px 18px;border-radius:10px;text-decoration:none;font-weight:600;">Unduh</a>
                </div>
                """.trimIndent()
            }
        }

        return """
            <!DOCTYPE html>
            <html>
            <head>
              <meta charset="utf-8"/>
              <meta name="viewport" content="width=device-width,initial-scale=1"/>
              <title>AllShare PRO</title>
            </head>
            <body style="background:#0F1419;color:#F8FAFC;font-family:system-ui,sans-serif;padding:24px;max-width:720px;margin:0 auto;">
              <h1 style="margin:0 0 8px 0;font-size:24px;">AllShare PRO</h1>
              <p style="color:#94A3B8;margin-top:0;">Offline File Sharing • By Demo_maker</p>
              <h2 style="font-size:17px;margin-top:24px;">File Dibagikan</h2>
              $linksHtml
            </body>
            </html>
        """.trimIndent()
    }

    fun stopServer() {
        // Clearing the flag first, then closing the socket, makes accept throw and the acceptor
        // loop exit; shutdownNow interrupts any workers still serving clients, and a later
        // startServer creates a new pool.
        isRunning.set(false)
        try {
            serverSocket?.close()
        } catch (_: Throwable) {}
        threadPool?.shutdownNow()
    }
}
