/*
 * Decides whether addresses taken from device discovery may be contacted. literal turns a host
 * string into an address without any name lookup, and isLocal classifies that address. localHostOf
 * and controlUrlAllowed apply both to URLs. deviceAllowed requires every control URL of a device
 * to point at the same local address as its description location.
 */
package nl.lorreria.kijkdoos.player.dlna

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.URI

/**
 * Beslist welke adressen uit discovery (LOCATION, controlURL) benaderd mogen worden:
 * alleen letterlijke IP-adressen in een lokaal of privé bereik, via http of https.
 */
object LocalNet {

    /** Een IPv4-adres in dotted notation, afhechten zodat `1234.1.1.1` geen treffer wordt. */
    private val ipv4 = Regex("""(\d{1,3})\.(\d{1,3})\.(\d{1,3})\.(\d{1,3})""")

    /** Een IPv6-literal: hex, dubbele punten, eindige IPv4-staart, scope-ID. */
    private val ipv6 = Regex("""[0-9A-Fa-f:.]*:[0-9A-Fa-f:.]*(%[0-9A-Za-z_.\-]+)?""")

    /**
     * Zet een host die een letterlijk IP-adres is om in een [InetAddress], anders `null`.
     * Hostnamen worden nooit opgezocht.
     */
    fun literal(host: String?): InetAddress? {
        if (host == null) return null

        // `[v6addr]` uit URL-vorm.
        var h = host.trim()
        if (h.startsWith("[") && h.endsWith("]")) h = h.substring(1, h.length - 1)
        if (h.isEmpty()) return null

        ipv4.matchEntire(h)?.let { m ->
            val octets = m.groupValues.drop(1).map { it.toInt() }
            if (octets.any { it > 255 }) return null
            // getByAddress, nooit getByName: deze naam lost niets op.
            return InetAddress.getByAddress(ByteArray(4) { octets[it].toByte() })
        }

        // The pattern needs a colon, so plain hostnames never reach getByName. A string that
        // matches but is not a valid IPv6 literal gives null.
        if (ipv6.matches(h)) return runCatching { InetAddress.getByName(h) }.getOrNull()

        return null
    }

    /** Of [addr] in een lokaal of privé bereik valt; wildcard en multicast tellen niet mee. */
    fun isLocal(addr: InetAddress): Boolean {
        // Wildcard and multicast are rejected first, before the link-local and site-local checks
        // could accept them.
        if (addr.isAnyLocalAddress || addr.isMulticastAddress) return false

        // Loopback, LAN en link-local (APIPA)
        if (addr.isLoopbackAddress || addr.isSiteLocalAddress || addr.isLinkLocalAddress) return true

        return when (addr) {
            is Inet4Address -> {
                val b = addr.address
                // Masking with 0xFF reads the signed bytes as 0 to 255.
                val firstOctet = b[0].toInt() and 0xFF
                val secondOctet = b[1].toInt() and 0xFF
                // RFC 6598 CGNAT
                firstOctet == 100 && (secondOctet and 0xC0) == 0x40
            }

            // ULA fc00::/7
            is Inet6Address -> (addr.address[0].toInt() and 0xFE) == 0xFC
            else -> false
        }
    }

    /**
     * Het host-adres van `url` als het schema `http`/`https` is en de host een lokaal
     * letterlijk IP-adres; anders `null`.
     */
    fun localHostOf(url: String): InetAddress? {
        val uri = runCatching { URI(url.trim()) }.getOrNull() ?: return null
        // A missing scheme gives null, which is not in the set, so relative URLs are rejected.
        if (uri.scheme?.lowercase() !in setOf("http", "https")) return null
        return literal(uri.host)?.takeIf(::isLocal)
    }

    /** Of `controlUrl` naar hetzelfde lokale adres wijst als `location`. */
    fun controlUrlAllowed(controlUrl: String, location: String): Boolean {
        val control = localHostOf(controlUrl) ?: return false
        val described = localHostOf(location) ?: return false
        // Compares the addresses themselves, so a control URL on a different local host than the
        // description is refused.
        return control == described
    }

    /**
     * A device with none of the three services has an empty list, so all returns true and the
     * device is allowed.
     */
    fun deviceAllowed(device: DlnaDevice): Boolean =
        listOfNotNull(device.avTransport, device.renderingControl, device.connectionManager)
            .all { controlUrlAllowed(it.controlUrl, device.location) }
}
