/*
 * Provides one OkHttpClient shared by the DLNA code, with short timeouts, no redirects, no retries
 * and no kept-alive connections. fetchText uses it for a capped GET that returns text or null and
 * never throws.
 */
package nl.lorreria.kijkdoos.player.dlna

import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.Request

/** Shared HTTP client for the DLNA package. */
object DlnaHttp {
    const val READ_TIMEOUT_S = 6L

    const val USER_AGENT = "Kijkdoos/1.0 UPnP/1.0 DLNADOC/1.50"

    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(READ_TIMEOUT_S, TimeUnit.SECONDS)
        .writeTimeout(READ_TIMEOUT_S, TimeUnit.SECONDS)
        .callTimeout(10, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        // no idle connections are kept: every request gets a fresh connection
        .connectionPool(ConnectionPool(0, 1, TimeUnit.SECONDS))
        .build()

    /** GET [url] as text; null on failure, a non-2xx answer or a body over 512 KiB. */
    fun fetchText(url: String, client: OkHttpClient = DlnaHttp.client): String? = try {
        client.newCall(Request.Builder().url(url).header("User-Agent", USER_AGENT)
            .header("Connection", "close").get().build())
            .execute().use { r ->
                val body = r.body
                // contentLength is -1 when the length is unknown, so such bodies pass this check.
                // The take below then limits the returned text to 512 * 1024 characters.
                if (!r.isSuccessful || body == null || body.contentLength() > 512L * 1024) null
                else body.string().take(512 * 1024)
            }
    } catch (_: Exception) {
        null
    }
}
