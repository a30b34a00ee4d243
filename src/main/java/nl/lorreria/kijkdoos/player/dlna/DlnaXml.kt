/*
 * The XML side of DLNA, on the JDK's own parser: reads a renderer's device description into a
 * DlnaDevice, builds SOAP envelopes and DIDL-Lite metadata with escaped values, reads SOAP
 * responses and UPnP faults, and converts the H:MM:SS times of AVTransport to and from ms.
 */
package nl.lorreria.kijkdoos.player.dlna

import java.io.StringReader
import java.net.URI
import java.util.Locale
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.math.roundToLong
import org.w3c.dom.Element
import org.xml.sax.InputSource
import org.xml.sax.helpers.DefaultHandler

/** DLNA-XML: apparaatbeschrijving, SOAP-berichten, DIDL-Lite en tijden. */
object DlnaXml {

    /** Parses [xml] namespace-aware; a DOCTYPE is refused, so no entity reaches out. */
    private fun parse(xml: String): Element = DocumentBuilderFactory.newInstance().apply {
        isNamespaceAware = true
        setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
    }.newDocumentBuilder().apply { setErrorHandler(DefaultHandler()) }
        .parse(InputSource(StringReader(xml.trim()))).documentElement

    private fun Element.all(name: String): List<Element> =
        getElementsByTagNameNS("*", name).let { l -> (0 until l.length).map { l.item(it) as Element } }

    private fun Element.child(name: String): Element? =
        (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>().firstOrNull { it.localName == name }

    private fun Element.text(name: String): String = child(name)?.textContent?.trim().orEmpty()

    private fun escape(s: String): String = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&apos;")

    /**
     * The renderer in a device description: the first (embedded) device with an AVTransport
     * service, its URLs made absolute against URLBase or [location]. Null without AVTransport.
     */
    fun parseDescription(xml: String, location: String): DlnaDevice? {
        val root = parse(xml)
        val base = root.text("URLBase").ifBlank { location }
        fun abs(u: String): String? = u.ifBlank { null }?.let { runCatching { URI(base).resolve(it).toString() }.getOrDefault(it) }
        for (device in root.all("device")) {
            val services = device.child("serviceList")?.all("service").orEmpty().map {
                DlnaService(it.text("serviceType"), it.text("serviceId"), abs(it.text("controlURL")).orEmpty(),
                    abs(it.text("eventSubURL")), abs(it.text("SCPDURL")))
            }
            fun find(kind: String) = services.firstOrNull { it.serviceType.contains(":$kind:") }
            val avt = find("AVTransport") ?: continue
            return DlnaDevice(device.text("UDN"), device.text("friendlyName"), device.text("manufacturer"),
                device.text("modelName"), device.text("modelNumber"), location, avt,
                find("RenderingControl"), find("ConnectionManager"))
        }
        return null
    }

    /** A SOAP request for [action] of [serviceType] with [args] as escaped in-parameters. */
    fun soapEnvelope(serviceType: String, action: String, args: List<Pair<String, String>>): String = buildString {
        append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n")
        append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" ")
        append("s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>")
        append("<u:$action xmlns:u=\"${escape(serviceType)}\">")
        for ((k, v) in args) append("<$k>").append(escape(v)).append("</$k>")
        append("</u:$action></s:Body></s:Envelope>")
    }

    /** The UPnP error in a SOAP fault; null when [text] is no SOAP fault. */
    fun parseSoapFault(text: String): SoapFault? {
        val fault = runCatching { parse(text).all("Fault").firstOrNull() }.getOrNull() ?: return null
        val error = fault.all("UPnPError").firstOrNull()
        return SoapFault(error?.text("errorCode")?.toIntOrNull(), error?.text("errorDescription")?.ifBlank { null })
    }

    /** The out-parameters of `<[action]Response>` by name; throws when the answer has none. */
    fun parseSoapResponse(text: String, action: String): Map<String, String> {
        val response = parse(text).all("${action}Response").firstOrNull()
            ?: throw IllegalArgumentException("geen ${action}Response")
        return (0 until response.childNodes.length).map { response.childNodes.item(it) }
            .filterIsInstance<Element>().associate { it.localName to it.textContent }
    }

    /** "H:MM:SS" with optional fraction to ms; 0 for null, `NOT_IMPLEMENTED` or anything else. */
    fun parseTime(s: String?): Long {
        val p = s?.trim()?.split(':')?.takeIf { it.size == 3 } ?: return 0
        val h = p[0].toLongOrNull() ?: return 0
        val m = p[1].toLongOrNull() ?: return 0
        val sec = p[2].toDoubleOrNull() ?: return 0
        return (h * 3600 + m * 60) * 1000 + (sec * 1000).roundToLong()
    }

    /** ms to "H:MM:SS", as AVTransport's Seek wants it. */
    fun formatTime(ms: Long): String {
        val t = ms.coerceAtLeast(0) / 1000
        return String.format(Locale.ROOT, "%d:%02d:%02d", t / 3600, t / 60 % 60, t % 60)
    }

    /** DIDL-Lite metadata for one video item at [url]. */
    fun didlLite(title: String, url: String, protocolInfo: String): String =
        "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" " +
            "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">" +
            "<item id=\"0\" parentID=\"-1\" restricted=\"1\"><dc:title>${escape(title)}</dc:title>" +
            "<upnp:class>object.item.videoItem</upnp:class>" +
            "<res protocolInfo=\"${escape(protocolInfo)}\">${escape(url)}</res></item></DIDL-Lite>"
}
