/*
 * Builds the two OkHttp clients for update traffic from one shared base and turns network
 * exceptions into Dutch messages for the user. Both clients refuse redirects and get a fixed
 * User-Agent and a no-cache header from an interceptor. They differ only in timeouts and are built
 * lazily on first use. In melding the order of the cases matters: SocketTimeoutException is an
 * InterruptedIOException, and all the network cases are IOExceptions, so the specific checks must
 * come before the general IOException branch.
 */
package nl.lorreria.kijkdoos.update

import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import okhttp3.OkHttpClient

/**
 * De twee [OkHttpClient]s voor de update.
 *
 * Omleidingen worden nooit gevolgd, en elk verzoek krijgt een eigen
 * User-Agent en `Cache-Control: no-cache` mee.
 *
 * Twee clients: zoeken met korte tijdsgrenzen, downloaden geduldiger.
 */
object UpdateHttp {
    /**
     * Built once; a null BuildInfo.versie gives a result such as "Kijkdoosje/0 (Linux; amd64)".
     */
    private val userAgent =
        "Kijkdoosje/${BuildInfo.versie ?: "0"} (${System.getProperty("os.name")}; ${System.getProperty("os.arch")})"

    /**
     * Returns a new builder on each call, so settings added for one client never reach the other;
     * header() replaces any value a caller already set.
     */
    private fun base(): OkHttpClient.Builder = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(true)
        .addInterceptor { chain ->
            chain.proceed(
                chain.request().newBuilder()
                    .header("User-Agent", userAgent)
                    .header("Cache-Control", "no-cache")
                    .build(),
            )
        }

    /** Voor het lezen van versie-informatie en handtekening — klein, snel. */
    val check: OkHttpClient by lazy {
        // The 20-second call limit caps the whole request, including reading the body.
        base()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .callTimeout(20, TimeUnit.SECONDS)
            .build()
    }

    /** Voor de daadwerkelijke downloads — geduldig, zonder totale tijdsgrens. */
    val download: OkHttpClient by lazy {
        // The 30-second read limit still fails a stalled transfer, even without a total limit.
        base()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            // geen callTimeout: een grote download kan lang duren
            .build()
    }

    /**
     * Een nette NL-zin uit een netwerkfout. Onderscheidt: "geen verbinding" ·
     * "reageert niet op tijd" · "SSL stuk" · "verbinding weggevallen" · overige fouten.
     */
    fun melding(e: Throwable, host: String = "update-server.example"): String = when (e) {
        is UpdateFout -> e.melding
        is UnknownHostException, is ConnectException ->
            "Geen verbinding met $host. Controleer je internetverbinding en probeer het opnieuw."
        is SocketTimeoutException, is InterruptedIOException ->
            "$host reageert niet op tijd. Probeer het later opnieuw."
        is SSLException ->
            "De beveiligde verbinding met $host lukt niet. Probeer het later opnieuw."
        is IOException ->
            "De verbinding met $host is weggevallen. Probeer het opnieuw."
        else ->
            "Er ging iets mis (${e.javaClass.simpleName}). Probeer het opnieuw."
    }
}
