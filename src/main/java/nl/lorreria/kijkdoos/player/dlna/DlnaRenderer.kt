/*
 * Sends UPnP SOAP actions to one DLNA renderer and turns every outcome into either a map of
 * out-parameters or a DlnaException with a Kind. All traffic goes through call, which checks the
 * control URL, builds the envelope, posts it and sorts failures into Fault, Http, BadResponse,
 * Timeout, Unreachable or Refused. The AVTransport, RenderingControl and ConnectionManager
 * wrappers only choose the service and arguments and then read the named out-parameters. Each call
 * blocks on the network.
 */
package nl.lorreria.kijkdoos.player.dlna

import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.UnknownHostException
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * SOAP-client voor één DLNA-renderer (AVTransport / RenderingControl / ConnectionManager).
 * Synchroon — altijd buiten de UI-thread aanroepen.
 */
class DlnaRenderer(
    val device: DlnaDevice,
    private val http: OkHttpClient = DlnaHttp.client,
) {
    /** Generieke aanroep; retourneert de out-parameters van de actie. */
    fun call(service: DlnaService?, action: String, args: List<Pair<String, String>>): Map<String, String> {
        // If the device lacks the service, a Fault with code 401 is thrown before any request is
        // made.
        val svc = service ?: throw DlnaException(DlnaException.Kind.Fault, action, 401, "dienst ontbreekt")
        // Weiger een control-URL die niet op het LAN wijst (SSRF-bescherming).
        if (!LocalNet.controlUrlAllowed(svc.controlUrl, device.location)) {
            throw DlnaException(DlnaException.Kind.Refused, action)
        }
        // The body is encoded as UTF-8 to match the charset in the Content-Type header.
        val body = DlnaXml.soapEnvelope(svc.serviceType, action, args).toByteArray(Charsets.UTF_8)
        // Request.Builder rejects a malformed control URL with IllegalArgumentException, which is
        // reported as BadResponse because the URL came from the device.
        val request = try {
            Request.Builder()
                .url(svc.controlUrl)
                .header("Content-Type", "text/xml; charset=\"utf-8\"")
                .header("SOAPAction", "\"${svc.serviceType}#$action\"")
                .header("User-Agent", DlnaHttp.USER_AGENT)
                .header("Connection", "close")
                .post(body.toRequestBody(null))
                .build()
        } catch (_: IllegalArgumentException) {
            throw DlnaException(DlnaException.Kind.BadResponse, action)
        }
        try {
            http.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                // On a non-2xx status, a parseable SOAP fault wins and keeps the device's code and
                // description; otherwise only the HTTP status code is kept.
                if (!response.isSuccessful) {
                    val fault = DlnaXml.parseSoapFault(text)
                    if (fault != null) throw DlnaException(DlnaException.Kind.Fault, action, fault.code, fault.description)
                    throw DlnaException(DlnaException.Kind.Http, action, response.code)
                }
                return try {
                    // A blank 2xx body counts as success with no out-parameters, so callers read
                    // null or empty values. Any parse failure becomes BadResponse.
                    if (text.isBlank()) emptyMap() else DlnaXml.parseSoapResponse(text, action)
                } catch (_: Exception) {
                    throw DlnaException(DlnaException.Kind.BadResponse, action)
                }
            }
        } catch (e: DlnaException) {
            // Exceptions already classified inside the block are rethrown first, so the
            // IOException branches below cannot reclassify them.
            throw e
        } catch (_: InterruptedIOException) {
            throw DlnaException(DlnaException.Kind.Timeout, action)
        } catch (_: ConnectException) {
            throw DlnaException(DlnaException.Kind.Unreachable, action)
        } catch (_: NoRouteToHostException) {
            throw DlnaException(DlnaException.Kind.Unreachable, action)
        } catch (_: UnknownHostException) {
            throw DlnaException(DlnaException.Kind.Unreachable, action)
        } catch (_: IOException) {
            throw DlnaException(DlnaException.Kind.Unreachable, action)
        }
    }

    /**
     * These getters read the device on every use, so they always reflect its current service list.
     */
    private val avt get() = device.avTransport
    private val rc get() = device.renderingControl
    /**
     * Every action addresses transport and rendering instance 0.
     */
    private val instance = "InstanceID" to "0"

    // ---- AVTransport ----

    fun setAvTransportUri(uri: String, metadata: String) {
        call(avt, "SetAVTransportURI", listOf(instance, "CurrentURI" to uri, "CurrentURIMetaData" to metadata))
    }

    fun play() { call(avt, "Play", listOf(instance, "Speed" to "1")) }
    fun pause() { call(avt, "Pause", listOf(instance)) }
    fun stop() { call(avt, "Stop", listOf(instance)) }

    fun seek(target: String, unit: String = "REL_TIME") {
        call(avt, "Seek", listOf(instance, "Unit" to unit, "Target" to target))
    }

    fun transportInfo(): TransportInfo {
        val r = call(avt, "GetTransportInfo", listOf(instance))
        return TransportInfo(
            state = r["CurrentTransportState"].orEmpty().trim(),
            status = r["CurrentTransportStatus"].orEmpty().trim(),
            speed = r["CurrentSpeed"].orEmpty().trim(),
        )
    }

    fun positionInfo(): PositionInfo {
        val r = call(avt, "GetPositionInfo", listOf(instance))
        return PositionInfo(
            relTimeMs = DlnaXml.parseTime(r["RelTime"]).takeIf { it > 0 } ?: DlnaXml.parseTime(r["AbsTime"]),
            durationMs = DlnaXml.parseTime(r["TrackDuration"]),
            trackUri = r["TrackURI"],
        )
    }

    // ---- RenderingControl ----

    val hasRenderingControl: Boolean get() = rc != null

    fun getVolume(): Int? {
        val r = call(rc, "GetVolume", listOf(instance, "Channel" to "Master"))
        return r["CurrentVolume"]?.trim()?.toIntOrNull()
    }

    fun setVolume(level: Int) {
        // Out-of-range levels are clamped, so 150 sends 100 and -5 sends 0.
        val v = level.coerceIn(0, 100)
        call(rc, "SetVolume", listOf(instance, "Channel" to "Master", "DesiredVolume" to v.toString()))
    }

    fun getMute(): Boolean? {
        val r = call(rc, "GetMute", listOf(instance, "Channel" to "Master"))
        val v = r["CurrentMute"]?.trim() ?: return null
        // Only "1" or "true" in any case gives true, so "0" or "yes" gives false, and a missing
        // value gives null.
        return v == "1" || v.equals("true", ignoreCase = true)
    }

    fun setMute(mute: Boolean) {
        call(rc, "SetMute", listOf(instance, "Channel" to "Master", "DesiredMute" to if (mute) "1" else "0"))
    }

    // ---- ConnectionManager ----

    fun sinkProtocols(): List<String> {
        // With no ConnectionManager the method returns an empty list without a request, whereas
        // the AVTransport and RenderingControl wrappers throw through call.
        val cm = device.connectionManager ?: return emptyList()
        val r = call(cm, "GetProtocolInfo", emptyList())
        // For a Sink of "a:*, ,b:*" the result is ["a:*", "b:*"]. A missing Sink gives an empty
        // list.
        return r["Sink"].orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
    }
}
