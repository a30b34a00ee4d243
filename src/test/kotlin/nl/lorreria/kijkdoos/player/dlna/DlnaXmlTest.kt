/*
 * Parses UPnP device descriptions, SOAP faults and AVTransport times from fixed text, with no
 * network. The description builder nests a renderer inside a media-server root and sets URLBase on
 * a different port than the description URL, so it shows which base the relative service URLs use.
 */
package nl.lorreria.kijkdoos.player.dlna

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class DlnaXmlTest {
    /**
     * The services given go into the embedded renderer's serviceList. URLBase points at port 9197,
     * while the description is fetched from port 8000.
     */
    private fun description(services: String) = """<?xml version="1.0"?>
        <root xmlns="urn:schemas-upnp-org:device-1-0"><URLBase>http://127.0.0.1:9197/</URLBase>
          <device><deviceType>urn:schemas-upnp-org:device:MediaServer:1</deviceType><UDN>uuid:server</UDN>
            <deviceList><device><UDN>uuid:renderer</UDN><friendlyName>[TV] Woonkamer</friendlyName>
              <manufacturer>Acme</manufacturer><modelName>Beeld 55</modelName><modelNumber>55X</modelNumber>
              <serviceList>$services</serviceList></device></deviceList></device></root>"""

    private val avt = """<service><serviceType>urn:schemas-upnp-org:service:AVTransport:1</serviceType>
        <serviceId>urn:upnp-org:serviceId:AVTransport</serviceId><controlURL>/upnp/control/avt</controlURL>
        <eventSubURL>/upnp/event/avt</eventSubURL><SCPDURL>avt.xml</SCPDURL></service>"""
    private val rc = """<service><serviceType>urn:schemas-upnp-org:service:RenderingControl:1</serviceType>
        <serviceId>urn:upnp-org:serviceId:RenderingControl</serviceId><controlURL>/upnp/control/rc</controlURL></service>"""

    @Test
    fun `a description gives the embedded renderer with absolute service URLs`() {
        // The renderer from deviceList is picked, not the root MediaServer.
        val d = DlnaXml.parseDescription(description(avt + rc), "http://127.0.0.1:8000/desc.xml")!!
        assertEquals(listOf("uuid:renderer", "[TV] Woonkamer", "Acme", "Beeld 55", "55X"),
            listOf(d.udn, d.friendlyName, d.manufacturer, d.modelName, d.modelNumber))
        assertEquals(DlnaService("urn:schemas-upnp-org:service:AVTransport:1", "urn:upnp-org:serviceId:AVTransport",
            "http://127.0.0.1:9197/upnp/control/avt", "http://127.0.0.1:9197/upnp/event/avt", "http://127.0.0.1:9197/avt.xml"),
            d.avTransport)
        assertEquals("http://127.0.0.1:9197/upnp/control/rc", d.renderingControl?.controlUrl)
        // Services not listed stay null, but a device without AVTransport gives no result at all.
        assertNull(d.connectionManager)
        assertNull(DlnaXml.parseDescription(description(rc), "http://127.0.0.1:8000/desc.xml"), "zonder AVTransport")
    }

    @Test
    fun `a SOAP fault gives its UPnP code and description, other answers none`() {
        val fault = """<s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/"><s:Body><s:Fault>
            <faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>
            <UPnPError xmlns="urn:schemas-upnp-org:control-1-0"><errorCode>714</errorCode>
            <errorDescription>Illegal MIME-type</errorDescription></UPnPError></detail></s:Fault></s:Body></s:Envelope>"""
        assertEquals(SoapFault(714, "Illegal MIME-type"), DlnaXml.parseSoapFault(fault))
        // HTML or plain text with no SOAP fault gives null, not an error.
        assertNull(DlnaXml.parseSoapFault("<html><body>404</body></html>"))
        assertNull(DlnaXml.parseSoapFault("Not Found"))
    }

    @Test
    fun `AVTransport times convert both ways`() {
        // 1 h + 2 min + 3.5 s = 3 600 000 + 120 000 + 3 500 = 3 723 500 ms.
        assertEquals(3_723_500L, DlnaXml.parseTime("1:02:03.500"))
        // A missing or non-numeric time reads as 0.
        assertEquals(0L, DlnaXml.parseTime("NOT_IMPLEMENTED"))
        assertEquals(0L, DlnaXml.parseTime(null))
        // Formatting drops the milliseconds rather than rounding: 3 723 999 ms gives "1:02:03".
        assertEquals("1:02:03", DlnaXml.formatTime(3_723_999))
    }
}
