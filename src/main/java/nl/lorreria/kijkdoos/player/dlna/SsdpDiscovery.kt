/*
 * Finds DLNA media renderers on the local network over SSDP and publishes them as a name-sorted
 * StateFlow. A single background thread runs only while the session is enabled and at least one
 * screen is attached. It sends M-SEARCH on one socket per usable IPv4 interface and reads replies
 * and NOTIFY messages through one Selector. handle filters each message, seen decides whether a
 * location's description must be fetched on a two-thread pool, and entries, fetching and failedAt
 * are shared under lock by the loop, the pool and callers. Every change ends in publish, and prune
 * expires silent devices except the one pinned by keep.
 */
package nl.lorreria.kijkdoos.player.dlna

import java.net.BindException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.NoRouteToHostException
import java.net.StandardProtocolFamily
import java.net.StandardSocketOptions
import java.nio.ByteBuffer
import java.nio.channels.ClosedChannelException
import java.nio.channels.DatagramChannel
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * SSDP-ontdekking van DLNA-renderers (MediaRenderer/AVTransport).
 *
 * Zoekt met M-SEARCH op elk bruikbaar interface en luistert optioneel naar
 * NOTIFY-aankondigingen. De zoeklus draait alleen na [enable] en zolang er
 * minstens één scherm via [attach] meeluistert.
 */
class SsdpDiscovery(
    private val searchAddress: InetSocketAddress =
        InetSocketAddress(InetAddress.getByName(SSDP_GROUP), SSDP_PORT),
    private val listenNotify: Boolean = true,
    private val fetch: (String) -> String? = { DlnaHttp.fetchText(it) },
    private val searchIntervalMs: Long = 20_000L,
    private val menuIntervalMs: Long = 5_000L,
    private val expireMs: Long = 75_000L,
    // overschrijfbaar voor tests
    private val send: (DatagramChannel, ByteBuffer, InetSocketAddress) -> Unit =
        { ch, data, to -> ch.send(data, to) },
    // overschrijfbaar voor tests
    private val interfaces: () -> List<Pair<NetworkInterface, Inet4Address>> = { usableInterfaces() },
) {

    // lastSeen is refreshed by every matching reply or NOTIFY, and prune compares it against
    // expireMs.
    private class Entry(var device: DlnaDevice, var lastSeen: Long)

    // Guards entries, fetching, failedAt, the attached counter and thread, which the loop thread,
    // the fetch pool and callers all touch.
    private val lock = Any()
    private val entries = LinkedHashMap<String, Entry>()  // sleutel = UDN
    // Locations whose description fetch is queued or running, so the replies of one device during
    // a burst start only one download.
    private val fetching = HashSet<String>()
    // seen skips a location for 60 seconds after a failure: failing at t=0 s, a reply at 30 s is
    // ignored and one at 61 s fetches again.
    private val failedAt = HashMap<String, Long>()  // mislukte LOCATION's, niet razen op een dode zender

    private val _devices = MutableStateFlow<List<DlnaDevice>>(emptyList())

    /** De gevonden receivers, gesorteerd op naam. */
    val devices: StateFlow<List<DlnaDevice>> = _devices.asStateFlow()

    private val _searching = MutableStateFlow(false)

    /** Waar tijdens een zoekronde, tot 5 seconden na [searchNow]. */
    val searching: StateFlow<Boolean> = _searching.asStateFlow()

    private val _sendBlocked = MutableStateFlow(false)

    /** Elke verzending faalde met "No route to host". */
    val sendBlocked: StateFlow<Boolean> = _sendBlocked.asStateFlow()

    // Written by callers on any thread and read by the loop without the lock; volatile makes a
    // change visible on the loop's next pass.
    @Volatile private var enabled = false
    @Volatile private var attached = 0
    @Volatile private var menuOpen = false
    @Volatile private var searchRequested = false
    @Volatile private var searchUntil = 0L
    // Pinned UDN, skipped by both remove and prune; null pins nothing.
    @Volatile private var keepUdn: String? = null

    // Read and written only under lock; the loop resets it to null in its finally block, so null
    // means no loop is running.
    private var thread: Thread? = null

    /** Hoe vaak de sockets opnieuw zijn opgebouwd. */
    @Volatile
    internal var rebuilds: Int = 0
        private set

    // Daemon threads, so pending fetches don't keep the process alive; at most two descriptions
    // download at once.
    private val fetchPool: ExecutorService = Executors.newFixedThreadPool(2) { r ->
        Thread(r, "kijkdoos-dlna-beschrijving").apply { isDaemon = true }
    }

    /** Start de sessie en zoekt meteen. */
    fun enable() {
        // Set before searchNow so that call raises searching and can start the loop.
        enabled = true
        searchNow()
    }

    /** Een scherm dat de lijst toont, luistert mee. */
    fun attach() {
        // ensureRunning comes after the increment so the first attach starts the loop if the
        // session is already enabled.
        synchronized(lock) { attached++ }
        ensureRunning()
    }

    /** Het scherm verdwijnt; zonder luisteraar en sessie zwijgt de socket. */
    fun detach() {
        // Clamped so an extra detach can't go negative; at zero the loop sees shouldRun() false
        // within one 250 ms select, exits and closes its sockets.
        synchronized(lock) { attached = (attached - 1).coerceAtLeast(0) }
    }

    /** Met het menu open wordt vaker gezocht; openen zoekt meteen. */
    fun setMenuOpen(open: Boolean) {
        // The loop reads this when it schedules the next search, choosing menuIntervalMs over
        // searchIntervalMs.
        menuOpen = open
        if (open) searchNow()
    }

    /** Vraagt een zoekronde aan en toont vijf seconden lang [searching]. */
    fun searchNow() {
        // The request is recorded even when not enabled, so it fires as soon as a loop runs; it
        // also resets the loop's fast burst to three sends.
        searchRequested = true
        searchUntil = System.currentTimeMillis() + 5000
        if (enabled) _searching.value = true
        ensureRunning()
    }

    /**
     * Keepalive: de renderer met deze UDN blijft in de lijst, ook zonder
     * nieuwe antwoorden of bij een byebye.
     */
    fun keep(udn: String?) {
        keepUdn = udn
    }

    private fun shouldRun(): Boolean = enabled && attached > 0

    private fun ensureRunning() {
        synchronized(lock) {
            // Check and start happen under one lock so concurrent callers can't start two loops; a
            // live thread is reused.
            if (!shouldRun() || thread?.isAlive == true) return
            thread = Thread({ loop() }, "kijkdoos-ssdp").apply {
                isDaemon = true
                start()
            }
        }
    }

    // Owns the selector and every channel for one run. On any exception it closes them all, waits
    // a second and, if still wanted, starts a fresh loop that builds new sockets.
    private fun loop() {
        val selector = Selector.open()
        val sockets = ArrayList<DatagramChannel>()
        var notify: DatagramChannel? = null
        // A unicast target gets a single socket, with no interface list, no NOTIFY channel and no
        // rebuilding.
        val multicast = searchAddress.address.isMulticastAddress
        val started = System.currentTimeMillis()
        var failed = false
        try {
            var networks: List<Pair<NetworkInterface, Inet4Address>> =
                if (multicast) interfaces() else emptyList()
            // The interface set the sockets were built on, compared against a fresh list each
            // search round.
            var builtOn = networkKey(networks)
            openSearchChannels(selector, sockets, networks)
            if (listenNotify && multicast) notify = openNotifyChannel(selector, networks)
            var nextSearch = 0L
            // Counts down once per send: sends go out at t=0, 1 and 2 s, then every
            // searchIntervalMs (or menuIntervalMs with the menu open).
            var burst = 3
            var networkStale = false
            // One buffer reused for every datagram; receive truncates datagrams longer than 8192
            // bytes.
            val buf = ByteBuffer.allocate(8192)
            while (shouldRun()) {
                val now = System.currentTimeMillis()
                if (searchRequested || now >= nextSearch) {
                    if (searchRequested) burst = 3
                    searchRequested = false
                    if (multicast) {
                        // Ander netwerk of kapotte sockets: alles opnieuw opbouwen.
                        networks = interfaces()
                        val current = networkKey(networks)
                        // networkStale comes from the previous sendSearch, so a dead socket forces
                        // a rebuild even when the interfaces look unchanged.
                        if (current != builtOn || networkStale) {
                            if (current != builtOn) burst = 3  // nieuw netwerk, snel zoeken
                            builtOn = current
                            networkStale = false
                            notify = rebuild(selector, sockets, notify, networks)
                        }
                    }
                    // A dead socket seen here is rebuilt on the next round, not straight away.
                    networkStale = sendSearch(sockets)
                    nextSearch = now +
                        if (burst-- > 1) 1_000L else if (menuOpen) menuIntervalMs else searchIntervalMs
                }
                // Only the loop clears searching, so it can stay true up to about 250 ms past the
                // deadline.
                if (_searching.value && now > searchUntil) _searching.value = false
                // Korte time-out, zodat de lus geregeld de timers en shouldRun() nakijkt.
                if (selector.select(250) > 0) {
                    val keys = selector.selectedKeys().iterator()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        keys.remove()
                        val channel = key.channel() as DatagramChannel
                        // Drains the channel: a non-blocking receive returns null once nothing is
                        // waiting, and runCatching turns a failure into a break as well.
                        while (true) {
                            buf.clear()
                            val from = runCatching { channel.receive(buf) }.getOrNull() as? InetSocketAddress ?: break
                            buf.flip()
                            val text = Charsets.UTF_8.decode(buf).toString()
                            // Errors from one malformed message are swallowed so they can't end
                            // the loop.
                            runCatching { handle(text, from.address) }
                        }
                    }
                }
                // Expiry waits six seconds after the loop starts, which gives the first burst time
                // to refresh lastSeen.
                if (now - started > 6_000L) prune(now)
            }
        } catch (_: Exception) {
            // Netwerk is weg. Even wachten, dan opnieuw zoeken.
            failed = true
        } finally {
            sockets.forEach { runCatching { it.close() } }
            runCatching { notify?.close() }
            runCatching { selector.close() }
            _searching.value = false
            synchronized(lock) { thread = null }
            // The pause happens only after a failure; a normal exit because shouldRun() went false
            // restarts nothing.
            if (failed) runCatching { Thread.sleep(1_000) }
            // If shouldRun() is false here, no thread runs until the next attach or searchNow.
            if (shouldRun()) ensureRunning()
        }
    }

    // Compares interface names and address text, so a new address on the same interface also
    // counts as a different network.
    private fun networkKey(networks: List<Pair<NetworkInterface, Inet4Address>>): Set<Pair<String, String>> =
        networks.map { it.first.name to it.second.hostAddress }.toSet()

    /** Eén socket per bruikbaar interface, aan dat interface gebonden. */
    private fun openSearchChannels(
        selector: Selector,
        out: MutableList<DatagramChannel>,
        networks: List<Pair<NetworkInterface, Inet4Address>>,
    ) {
        // Binds the loopback address when the target is loopback, otherwise the wildcard, always
        // on an ephemeral port.
        if (!searchAddress.address.isMulticastAddress) {
            // Unicast-doel (tests): één socket.
            val ch = DatagramChannel.open(StandardProtocolFamily.INET)
            ch.bind(
                InetSocketAddress(
                    if (searchAddress.address.isLoopbackAddress) searchAddress.address else null,
                    0,
                ),
            )
            ch.configureBlocking(false)
            ch.register(selector, SelectionKey.OP_READ)
            out.add(ch)
            return
        }
        // An interface that fails any step is skipped and its channel closed, so the list can end
        // up empty and sendSearch then sends nothing.
        for ((nif, addr) in networks) {
            var ch: DatagramChannel? = null
            try {
                ch = DatagramChannel.open(StandardProtocolFamily.INET)
                // Zonder binden aan het interface-adres kiest het OS zelf de uitgang.
                ch.bind(InetSocketAddress(addr, 0))
                ch.setOption(StandardSocketOptions.IP_MULTICAST_IF, nif)
                ch.setOption(StandardSocketOptions.IP_MULTICAST_TTL, 2)
                // Loopback delivers this host's own searches to SSDP listeners on the same
                // machine.
                ch.setOption(StandardSocketOptions.IP_MULTICAST_LOOP, true)
                ch.configureBlocking(false)
                ch.register(selector, SelectionKey.OP_READ)
                out.add(ch)
            } catch (_: Exception) {
                runCatching { ch?.close() }
            }
        }
    }

    /** Luisterkanaal voor NOTIFY-aankondigingen op de SSDP-poort. */
    private fun openNotifyChannel(
        selector: Selector,
        networks: List<Pair<NetworkInterface, Inet4Address>>,
    ): DatagramChannel? {
        // Any setup failure closes the channel and yields null, and the loop carries on without
        // NOTIFY listening.
        var ch: DatagramChannel? = null
        return runCatching {
            DatagramChannel.open(StandardProtocolFamily.INET).also { ch = it }.apply {
                // Address and port reuse let this socket share the SSDP port with other listeners
                // on the host.
                setOption(StandardSocketOptions.SO_REUSEADDR, true)
                if (supportedOptions().contains(StandardSocketOptions.SO_REUSEPORT)) {
                    runCatching { setOption(StandardSocketOptions.SO_REUSEPORT, true) }
                }
                bind(InetSocketAddress(searchAddress.port))
                var joined = 0
                // networks holds one pair per address, so deduplicating by name joins the group
                // once per interface.
                for ((nif, _) in networks.distinctBy { it.first.name }) {
                    if (runCatching { join(searchAddress.address, nif) }.isSuccess) joined++
                }
                // With no group joined the channel is useless; this return leaves
                // openNotifyChannel itself, because runCatching and apply are inline.
                if (joined == 0) {
                    close()
                    return null
                }
                configureBlocking(false)
                register(selector, SelectionKey.OP_READ)
            }
        }.onFailure { runCatching { ch?.close() } }.getOrNull()
    }

    /** Sluit alle kanalen en opent ze opnieuw; geeft het nieuwe NOTIFY-kanaal terug. */
    private fun rebuild(
        selector: Selector,
        sockets: MutableList<DatagramChannel>,
        notify: DatagramChannel?,
        networks: List<Pair<NetworkInterface, Inet4Address>>,
    ): DatagramChannel? {
        sockets.forEach { runCatching { it.close() } }
        sockets.clear()
        runCatching { notify?.close() }
        selector.selectNow()  // laat de sluitingen de kanalen uit de selector halen
        // Drops ready keys that belonged to the closed channels so the loop doesn't read from
        // them.
        selector.selectedKeys().clear()
        openSearchChannels(selector, sockets, networks)
        // Only called from the multicast branch, so a listenNotify check is enough here.
        val newNotify = if (listenNotify) openNotifyChannel(selector, networks) else null
        rebuilds++
        return newNotify
    }

    /**
     * Verstuurt alle zoektypes op alle sockets.
     * Retourneert true als een socket kapot bleek (adres weg of kanaal
     * gesloten): dan bouwen we de verzameling opnieuw op.
     */
    private fun sendSearch(sockets: List<DatagramChannel>): Boolean {
        val host = searchAddress.address.hostAddress + ":" + searchAddress.port
        var sent = 0
        var netFail = 0
        var sawDead = false
        // Every target goes out on every socket: two interfaces mean four sends per round.
        for (st in SEARCH_TARGETS) {
            val data = mSearch(host, st).toByteArray(Charsets.US_ASCII)
            for (ch in sockets) {
                try {
                    // Buffer per send: meerdere sockets delen anders dezelfde
                    // ByteBuffer-instantie en die raakt na de eerste send leeg.
                    send(ch, ByteBuffer.wrap(data), searchAddress)
                    sent++
                } catch (_: NoRouteToHostException) {
                    // Geen route naar de groep: telt mee voor sendBlocked.
                    netFail++
                } catch (_: BindException) {
                    // Adres weg van de interface: sockets opnieuw opbouwen.
                    sawDead = true
                } catch (_: ClosedChannelException) {
                    sawDead = true
                } catch (_: Exception) {
                    // best effort, op naar de volgende
                }
            }
        }
        // Blocked only when nothing went out and at least one send had no route: four attempts all
        // failing with no route gives true, one success gives false, and no sockets gives false.
        _sendBlocked.value = netFail > 0 && sent == 0
        return sawDead
    }

    // Internal voor tests.
    internal fun handle(text: String, from: InetAddress?) {
        // A response counts only when its status line starts with HTTP/ and contains " 200", as in
        // "HTTP/1.1 200 OK".
        val (start, h) = parseMessage(text)
        val isResponse = start.startsWith("HTTP/", true) && start.contains(" 200")
        val isNotify = start.startsWith("NOTIFY", true)
        if (!isResponse && !isNotify) return

        // Search replies carry their type in ST, announcements in NT.
        val st = (if (isResponse) h["ST"] else h["NT"]).orEmpty()
        val udn = udnOf(h["USN"])
        // A byebye removes by UDN before the type check, so it applies to any listed device except
        // the pinned one.
        if (isNotify && h["NTS"].equals("ssdp:byebye", true)) {
            udn?.let { remove(it) }
            return
        }
        // Alleen apparaten die over media willen praten. Een toevallige
        // uuid op het netwerk is geen renderer.
        if (!st.contains("MediaRenderer") && !st.contains("AVTransport")) return

        // Without LOCATION the AL header is used; with neither the message is dropped.
        val location = h["LOCATION"] ?: h["AL"] ?: return
        if (!safeLocation(location, from)) return

        seen(udn, location)
    }

    // A known UDN at the same location only refreshes lastSeen. A known UDN at a new location
    // falls through and is fetched again, and the result replaces the old entry. Without a UDN the
    // lookup matches on location alone.
    private fun seen(udn: String?, location: String) {
        val now = System.currentTimeMillis()
        synchronized(lock) {
            val entry = udn?.let { entries[it] } ?: entries.values.firstOrNull { it.device.location == location }
            if (entry != null && entry.device.location == location) {
                entry.lastSeen = now         // ononderbroken in de lijst
                return
            }
            if (location in fetching) return
            failedAt[location]?.let { if (now - it < 60_000) return }
            fetching.add(location)
        }
        fetchPool.execute {
            // A null body, a fetch exception or a parse exception all end as null and are treated
            // as a failure.
            var device = runCatching { fetch(location)?.let { DlnaXml.parseDescription(it, location) } }
                .getOrNull()
            if (device != null && !LocalNet.deviceAllowed(device)) {
                // Een renderer waarvan de bediening buiten het eigen netwerk
                // of naar een ander toestel wijst, wordt niet vertrouwd.
                println("[Kijkdoos] DLNA: apparaat overgeslagen, de bediening wijst buiten het eigen netwerk of naar een ander apparaat")
                device = null
            }
            synchronized(lock) {
                fetching.remove(location)
                // A description without a UDN also starts the cooldown; entries are keyed by the
                // description's UDN, not by the USN header.
                if (device == null || device.udn.isBlank()) {
                    failedAt[location] = System.currentTimeMillis()
                    return@execute
                }
                failedAt.remove(location)
                entries[device.udn] = Entry(device, System.currentTimeMillis())
            }
            // Called outside the lock, since publish takes it itself for its snapshot.
            publish()
        }
    }

    private fun remove(udn: String) {
        val removed = synchronized(lock) {
            // The pinned UDN survives a byebye; a UDN not listed returns null and nothing is
            // published.
            if (udn == keepUdn) null else entries.remove(udn)
        } ?: return
        publish()
    }

    private fun prune(now: Long) {
        var changed = false
        synchronized(lock) {
            val it = entries.entries.iterator()
            while (it.hasNext()) {
                val entry = it.next()
                if (entry.key == keepUdn) continue
                // Example: with expireMs 75 000, an entry last seen 76 s ago is removed unless it
                // is the pinned UDN.
                if (now - entry.value.lastSeen > expireMs) {
                    it.remove()
                    changed = true
                }
            }
        }
        if (changed) publish()
    }

    private fun publish() {
        // Copied under the lock and sorted outside it; labels are compared in lower case.
        val snapshot = synchronized(lock) { entries.values.map { it.device } }
        _devices.value = snapshot.sortedBy { it.label.lowercase() }
    }

    companion object {
        const val SSDP_GROUP = "239.255.255.250"
        const val SSDP_PORT = 1900

        /** Zoektypes voor M-SEARCH. */
        val SEARCH_TARGETS = listOf(
            "urn:schemas-upnp-org:device:MediaRenderer:1",
            "urn:schemas-upnp-org:service:AVTransport:1",
        )

        /**
         * MX 2 lets renderers spread their replies over two seconds. The user agent turns spaces
         * in the OS name into underscores, so "Mac OS X" becomes "Mac_OS_X".
         */
        fun mSearch(host: String, st: String): String = buildString {
            append("M-SEARCH * HTTP/1.1\r\n")
            append("HOST: ").append(host).append("\r\n")
            append("MAN: \"ssdp:discover\"\r\n")
            append("MX: 2\r\n")
            append("ST: ").append(st).append("\r\n")
            append("USER-AGENT: ").append(System.getProperty("os.name").orEmpty().replace(' ', '_'))
                .append('/').append(System.getProperty("os.version").orEmpty())
                .append(" UPnP/1.1 Kijkdoos/1.0\r\n")
            append("\r\n")
        }

        /** Eerste regel plus headers; namen in hoofdletters, waarden getrimd. */
        fun parseMessage(text: String): Pair<String, Map<String, String>> {
            val lines = text.split("\r\n", "\n")
            val headers = HashMap<String, String>()
            for (i in 1 until lines.size) {
                val line = lines[i]
                val idx = line.indexOf(':')
                if (idx <= 0) continue
                headers[line.substring(0, idx).trim().uppercase()] =
                    line.substring(idx + 1).trim()
            }
            // Empty text gives an empty start line and no headers.
            return (lines.firstOrNull().orEmpty().trim()) to headers
        }

        /** UDN uit "uuid:xxxx::urn:…". */
        fun udnOf(usn: String?): String? {
            // "uuid:abc::urn:schemas-upnp-org:device:MediaRenderer:1" gives "uuid:abc". The prefix
            // check ignores case but keeps the original text, and a USN without it gives null.
            val id = usn?.trim().orEmpty().substringBefore("::")
            return if (id.startsWith("uuid:", true)) id else null
        }

        /** Volg LOCATION alleen als die naar een lokaal adres wijst. */
        fun safeLocation(location: String, from: InetAddress?): Boolean =
            LocalNet.localHostOf(location) != null

        // Draaiende, multicast-geschikte fysieke interfaces met hun IPv4-adressen.
        private fun usableInterfaces(): List<Pair<NetworkInterface, Inet4Address>> =
            runCatching {
                // Any failure listing interfaces gives an empty list, and an interface whose flags
                // can't be read is left out. Each remaining interface gives one pair per IPv4
                // address.
                Collections.list(NetworkInterface.getNetworkInterfaces())
                    .filter { nif ->
                        runCatching {
                            nif.isUp && nif.supportsMulticast() &&
                                !nif.isLoopback && !nif.isPointToPoint && !nif.isVirtual
                        }.getOrDefault(false)
                    }
                    .flatMap { nif ->
                        Collections.list(nif.inetAddresses).filterIsInstance<Inet4Address>()
                            .map { nif to it }
                    }
            }.getOrDefault(emptyList())
    }
}
