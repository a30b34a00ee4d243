/*
 * Serves a single file over HTTP for a DLNA renderer to fetch. The constructor binds an HttpServer
 * to a port the system picks on the given address and starts it, and every request then goes
 * through handle on a daemon thread pool. Only GET or HEAD on the exact tokenised path is served.
 * A single byte range becomes a 206 response with Content-Range, and the bytes are streamed from
 * disk in 64 KiB chunks. Each outcome is added as a text line to requests, which callers can read
 * while serving goes on, and close stops the server.
 */
package nl.lorreria.kijkdoos.player.dlna

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/**
 * Serveert één bestand over HTTP op een eigen poort onder `/kijkdoos-test/<token>/…`,
 * met byte-range-ondersteuning voor seeken. Elk verzoek komt in [requests] terecht.
 */
class LocalFileServer(
    private val file: File,
    private val bind: InetAddress,
) : Closeable {

    private val server = HttpServer.create(InetSocketAddress(bind, 0), 16)
    /**
     * Eight characters of a random UUID go into the path, so each instance serves under a
     * different path.
     */
    private val token = UUID.randomUUID().toString().substring(0, 8)

    /** Pad op deze server; de poort kiest het systeem. */
    val path: String = "/kijkdoos-test/$token/" + URLEncoder.encode(file.name, Charsets.UTF_8)
        .replace("+", "%20")

    /** Logregels van de afgehandelde verzoeken. */
    val requests = CopyOnWriteArrayList<String>()

    /**
     * The port is only known after binding to port 0, so it is read from the running server each
     * time.
     */
    val url: String get() = "http://${bind.hostAddress}:${server.address.port}$path"

    init {
        server.executor = Executors.newCachedThreadPool { r ->
            Thread(r, "kijkdoos-testbestand").apply { isDaemon = true }
        }
        // Any exception from handle is swallowed and the exchange is always closed, so one failing
        // request does not stop later ones.
        server.createContext("/") { ex -> runCatching { handle(ex) }; ex.close() }
        server.start()
    }

    private fun handle(ex: HttpExchange) {
        val method = ex.requestMethod
        val peer = ex.remoteAddress.address.hostAddress
        // The raw, still percent-encoded path must equal path exactly. Any other path or method
        // gets a 404 with no body.
        if (ex.requestURI.rawPath != path || (method != "GET" && method != "HEAD")) {
            requests += "$method $peer ${ex.requestURI.rawPath} → 404"
            ex.sendResponseHeaders(404, -1)
            return
        }

        val len = file.length()
        var start = 0L
        var end = len - 1L
        var partial = false
        val range = ex.requestHeaders.getFirst("Range")
        if (range != null && range.startsWith("bytes=")) {
            partial = true
            val spec = range.removePrefix("bytes=").substringBefore(',').trim()
            val a = spec.substringBefore('-').trim()
            val b = spec.substringAfter('-').trim()
            // With len 1000, the suffix form bytes=-200 gives start 800 and end 999. bytes=100-
            // keeps end at 999, and an end past the file is clipped to len - 1.
            if (a.isEmpty() && b.isNotEmpty()) start = (len - b.toLong()).coerceAtLeast(0)
            else {
                start = a.toLongOrNull() ?: 0
                if (b.isNotEmpty()) end = minOf(b.toLong(), len - 1)
            }
            // A start after end, or at or past the file length, gets a 416 that reports the file
            // size. For example, bytes=1500- on a 1000-byte file.
            if (start !in 0..end || start >= len) {
                ex.responseHeaders.add("Content-Range", "bytes */$len")
                requests += "$method $peer $range → 416"
                ex.sendResponseHeaders(416, -1)
                return
            }
        }
        val total = end - start + 1

        val mime = DlnaMedia.mimeTypesFor(DlnaMedia.extensionOf(file.name)).first()
        ex.responseHeaders.apply {
            add("Content-Type", mime)
            add("Accept-Ranges", "bytes")
            add("transferMode.dlna.org", "Streaming")
            add(
                "contentFeatures.dlna.org",
                "DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000",
            )
            if (partial) add("Content-Range", "bytes $start-$end/$len")
        }
        val code = if (partial) 206 else 200

        if (method == "HEAD") {
            // HEAD sends the length as a header because -1 in sendResponseHeaders means no body.
            ex.responseHeaders.add("Content-Length", total.toString())
            ex.sendResponseHeaders(code, -1)
            requests += "HEAD $peer ${range ?: "-"} → $code"
            return
        }

        // Zelf streamen ipv. hele bestand in geheugen.
        ex.sendResponseHeaders(code, total)
        // Counts only the bytes actually written, so the log shows how far a stream got when the
        // renderer hung up.
        var sent = 0L
        try {
            RandomAccessFile(file, "r").use { raf ->
                raf.seek(start)
                val buf = ByteArray(64 * 1024)
                ex.responseBody.use { out ->
                    while (sent < total) {
                        val want = minOf(buf.size.toLong(), total - sent).toInt()
                        val n = raf.read(buf, 0, want)
                        // Stops early if the file ends sooner than its length said.
                        if (n <= 0) break
                        out.write(buf, 0, n)
                        sent += n
                    }
                }
            }
        } catch (_: IOException) {
            // De DMR mag de verbinding halverwege afbreken
        }
        requests += "GET $peer ${range ?: "-"} → $code ($sent bytes)"
    }

    override fun close() {
        server.stop(0)
    }

    companion object {
        /** Het adres waarmee `host` ons ziet, anders loopback. Geen pakket verzonden. */
        fun localAddressFor(host: String): InetAddress = runCatching {
            // Connecting a UDP socket only chooses the route and local address. A result that is
            // not a concrete IPv4 address, or any failure, falls back to loopback.
            DatagramSocket().use { s -> s.connect(InetAddress.getByName(host), 9); s.localAddress }
                .takeIf { it is Inet4Address && !it.isAnyLocalAddress }
        }.getOrNull() ?: InetAddress.getLoopbackAddress()
    }
}
