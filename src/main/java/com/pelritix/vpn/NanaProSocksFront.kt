package com.pelritix.vpn

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Local SOCKS5 front on 127.0.0.1:[LISTEN_PORT] in front of xray's SOCKS inbound.
 *
 * TCP CONNECTs are relayed to xray. A CONNECT to [UDPGW_HOST]:[UDPGW_PORT] is
 * taken over as a badvpn-udpgw stream: its datagrams go out through SOCKS UDP
 * ASSOCIATE relays on xray, and DNS (port 53 or the DNS flag) goes through
 * dedicated per-resolver channels with retries across [DNS_UPSTREAMS].
 *
 * Framing (badvpn-udpgw): uint16 LE length, then flags(1) + conid(u16 LE) +
 * address (IPv4 or IPv6, then port big-endian) + udp-data.
 */
object NanaProSocksFront {
    private const val TAG = "NanaProSocksFront"
    const val LISTEN_PORT = 1829

    private const val SOCKS_VERSION = 5
    private const val CMD_CONNECT = 0x01
    private const val CMD_UDP_ASSOCIATE = 0x03
    private const val ATYP_IPV4 = 0x01
    private const val ATYP_DOMAIN = 0x03
    private const val ATYP_IPV6 = 0x04
    private const val REP_SUCCESS = 0x00
    private const val REP_GENERAL_FAILURE = 0x01

    /** The host+port a client CONNECTs to in order to open a udpgw stream. */
    private const val UDPGW_HOST = "100.100.100.201"
    private const val UDPGW_PORT = 7300

    // badvpn-udpgw flags.
    private const val FLAG_KEEPALIVE = 1 shl 0
    private const val FLAG_REBIND = 1 shl 1
    private const val FLAG_DNS = 1 shl 2
    private const val FLAG_IPV6 = 1 shl 3

    /** Max concurrent UDP associations per udpgw stream (LRU-evicted). */
    private const val MAX_ASSOCIATIONS = 192
    private const val UDP_IDLE_TIMEOUT_MS = 60_000L
    /** Largest non-DNS datagram forwarded; bigger ones are refused. */
    private const val UDP_MAX_PAYLOAD = 500
    private const val RELAY_BUFFER = 32 * 1024
    private const val UDP_BUFFER = 4 * 1024
    // key = "host:port" of flows that ended with no data within 2 s.
    // Summarized at most every 30 s.
    private val emptyFlows = ConcurrentHashMap<String, AtomicInteger>()
    @Volatile private var emptyFlowsLoggedAt = 0L
    private const val EMPTY_FLOW_MAX_MS = 2_000L
    private const val EMPTY_FLOW_LOG_MS = 30_000L
    private const val UPSTREAM_CONNECT_TIMEOUT_MS = 15_000

    private val running = AtomicBoolean(false)
    @Volatile private var serverSocket: ServerSocket? = null
    @Volatile private var connPool: ExecutorService? = null
    /** Accepted client sockets, closed by stop: their blocked reads ignore the pool's interrupts. */
    private val clients = ConcurrentHashMap.newKeySet<Socket>()
    @Volatile private var upstreamPort = 0

    /** Resolvers that DNS queries are sent to through xray's SOCKS UDP relay. */
    private val DNS_UPSTREAMS = listOf("1.1.1.1", "8.8.8.8")
    private const val DNS_RETRY_MS = 700L
    private const val DNS_FAIL_RETRY_DELAY_MS = 300L
    private const val DNS_PENDING_TTL_MS = 5_000L
    // One SOCKS UDP ASSOCIATE channel per resolver, keyed by upstream index.
    private val dnsChannels = ConcurrentHashMap<Int, Association>()
    private val dnsPending = ConcurrentHashMap<Int, DnsPending>()
    private val dnsSeq = AtomicInteger(0)
    @Volatile private var dnsRetryThread: Thread? = null
    /** Upstream index tried first for new queries; updated from replies. */
    @Volatile private var dnsPreferred: Int = 0
    /** Transaction ids of the startup preference probes. */
    private val dnsProbeTokens = ConcurrentHashMap.newKeySet<Int>()
    private val dnsPreferenceSet = AtomicBoolean(false)
    /** Signals the retry thread when it's parked waiting for work. */
    private val dnsPendingGate = Object()

    /** Bytes relayed xray-ward / client-ward. */
    private val txBytes = AtomicLong()
    private val rxBytes = AtomicLong()
    val sessionTx: Long get() = txBytes.get()
    val sessionRx: Long get() = rxBytes.get()

    val isRunning: Boolean get() = running.get()

    /**
     * Logs a refused oversized non-DNS datagram, at most once per
     * [UDP_OVERSIZED_REPORT_INTERVAL_MS].
     */
    @Volatile private var lastOversizedReport = 0L
    private const val UDP_OVERSIZED_REPORT_INTERVAL_MS = 3_000L

    private fun reportOversizedUdp(size: Int, host: String, port: Int) {
        val now = System.currentTimeMillis()
        if (now - lastOversizedReport < UDP_OVERSIZED_REPORT_INTERVAL_MS) return
        lastOversizedReport = now
        ConnectionLog.record(
            "NanaProSocksFront UDP ${size}B${host}:${port} — the node's WebSocket leg drops datagrams this big; refusing so the app falls back to TCP")
    }

    @Synchronized
    fun start(xraySocksPort: Int): Boolean {
        upstreamPort = xraySocksPort
        if (running.get()) {
            ConnectionLog.record("NanaProSocksFront already running")
            return true
        }

        val socket = try {
            ServerSocket().apply {
                try {
                    reuseAddress = true
                    bind(InetSocketAddress(InetAddress.getByName("127.0.0.1"), LISTEN_PORT))
                } catch (e: Exception) {
                    closeQuietly(this); throw e
                }
            }
        } catch (e: Exception) {
            ConnectionLog.record("NanaProSocksFront could not bind 127.0.0.1:$LISTEN_PORT: ${e.message}")
            return false
        }
        serverSocket = socket
        connPool = Executors.newCachedThreadPool()
        txBytes.set(0)
        rxBytes.set(0)
        running.set(true)

        val accept = Thread({
            try {
                while (running.get()) {
                    val client = try {
                        socket.accept().also { clients.add(it) }
                    } catch (e: Exception) {
                        if (running.get()) {
                            ConnectionLog.record("NanaProSocksFront accept failed: ${e.message}")
                        }
                        break
                    }
                    val pool = connPool
                    if (pool == null) {
                        closeQuietly(client)
                        break
                    }
                    // The pool can be shut down while a client arrives; close
                    // the socket instead of letting the rejection end the loop.
                    try {
                        pool.execute {
                            try {
                                handleClient(client)
                            } catch (t: Throwable) {
                                // Make sure the accepted socket can't leak.
                                closeQuietly(client)
                            }
                        }
                    } catch (e: Exception) {
                        // Pool already shut down (stop racing in): drop it.
                        closeQuietly(client)
                    }
                }
            } catch (t: Throwable) {
                ConnectionLog.record("NanaProSocksFront accept loop ended: ${t.message}")
            }
        }, "nanapro-front-accept")
        accept.isDaemon = true
        accept.start()
        ConnectionLog.record("NanaProSocksFront listening on 127.0.0.1:$LISTEN_PORT → xray SOCKS $xraySocksPort")
        return true
    }

    @Synchronized
    fun stop() {
        if (!running.getAndSet(false)) return
        closeQuietly(serverSocket)
        serverSocket = null
        connPool?.shutdownNow()
        connPool = null
        for (c in clients) closeQuietly(c)
        clients.clear()
        dnsRetryThread?.interrupt()
        dnsRetryThread = null
        dnsPending.clear()
        for (assoc in dnsChannels.values) assoc.close()
        dnsChannels.clear()
        ConnectionLog.record("NanaProSocksFront stopped")
    }

    private fun handleClient(client: Socket) {
        try {
            client.tcpNoDelay = true
            val input = DataInputStream(BufferedInputStream(client.getInputStream()))
            val output = BufferedOutputStream(client.getOutputStream())

            if (input.read() != SOCKS_VERSION) { closeQuietly(client); return }
            val methodCount = input.read()
            if (methodCount < 0) { closeQuietly(client); return }
            input.readFully(ByteArray(methodCount))
            output.write(byteArrayOf(SOCKS_VERSION.toByte(), 0x00))
            output.flush()

            if (input.read() != SOCKS_VERSION) { closeQuietly(client); return }
            val command = input.read()
            input.read() // RSV
            val destHost = when (input.read()) {
                ATYP_IPV4 -> { val a = ByteArray(4); input.readFully(a); InetAddress.getByAddress(a).hostAddress ?: "" }
                ATYP_DOMAIN -> {
                    val len = input.read()
                    if (len <= 0) { closeQuietly(client); return }
                    val name = ByteArray(len)
                    input.readFully(name)
                    String(name, Charsets.US_ASCII)
                }
                ATYP_IPV6 -> { val a = ByteArray(16); input.readFully(a); InetAddress.getByAddress(a).hostAddress ?: "" }
                else -> { replyFailure(output, REP_GENERAL_FAILURE); closeQuietly(client); return }
            }
            val destPort = (input.read() and 0xff) shl 8 or (input.read() and 0xff)

            // Only CONNECT is served.
            if (command != CMD_CONNECT) {
                replyFailure(output, REP_GENERAL_FAILURE)
                closeQuietly(client)
                return
            }

            if (destHost == UDPGW_HOST && destPort == UDPGW_PORT) {
                replySuccess(output)
                serveUdpgw(client, input, output)
                return
            }

            relayThroughNode(client, destHost, destPort, output)
        } catch (e: Exception) {
            closeQuietly(client)
        } finally {
            clients.remove(client)
        }
    }

    private fun replySuccess(output: OutputStream) {
        try {
            // VER REP RSV ATYP BND.ADDR(v4 0.0.0.0) BND.PORT(0)
            output.write(byteArrayOf(SOCKS_VERSION.toByte(), REP_SUCCESS.toByte(), 0x00, ATYP_IPV4.toByte(),
                0, 0, 0, 0, 0, 0))
            output.flush()
        } catch (e: Exception) {
            // Client gone; the caller's next read/close cleans up.
        }
    }

    private fun replyFailure(output: OutputStream, reply: Int) {
        try {
            output.write(byteArrayOf(SOCKS_VERSION.toByte(), reply.toByte(), 0x00, ATYP_IPV4.toByte(),
                0, 0, 0, 0, 0, 0))
            output.flush()
        } catch (e: Exception) {
            // Client gone; the caller's next read/close cleans up.
        }
    }

    /**
     * Relay a TCP CONNECT through the xray SOCKS inbound, passing xray's
     * failure code on to the client, then pipe both directions.
     */
    private fun relayThroughNode(client: Socket, destHost: String, destPort: Int, clientOut: OutputStream) {
        // Flow start and bytes delivered to the client, for the empty-flow summary.
        val t0 = System.currentTimeMillis()
        val rxHere = AtomicLong(0)
        val upstream = try {
            Socket().apply {
                tcpNoDelay = true
                connect(InetSocketAddress("127.0.0.1", upstreamPort), UPSTREAM_CONNECT_TIMEOUT_MS)
                soTimeout = UPSTREAM_CONNECT_TIMEOUT_MS
            }
        } catch (e: Exception) {
            replyFailure(clientOut, REP_GENERAL_FAILURE)
            closeQuietly(client)
            return
        }
        var piping = false
        try {
            val upIn = DataInputStream(BufferedInputStream(upstream.getInputStream()))
            val upOut = BufferedOutputStream(upstream.getOutputStream())

            upOut.write(byteArrayOf(SOCKS_VERSION.toByte(), 0x01, 0x00)) // greeting: no-auth
            upOut.flush()
            if (upIn.read() != SOCKS_VERSION || upIn.read() != 0x00) {
                replyFailure(clientOut, REP_GENERAL_FAILURE); closeQuietly(upstream); closeQuietly(client); return
            }

            upOut.write(buildRequest(CMD_CONNECT, destHost, destPort))
            upOut.flush()

            if (upIn.read() != SOCKS_VERSION) {
                replyFailure(clientOut, REP_GENERAL_FAILURE); closeQuietly(upstream); closeQuietly(client); return
            }
            val reply = upIn.read()
            upIn.read() // RSV
            skipBoundAddress(upIn)
            if (reply != REP_SUCCESS) {
                replyFailure(clientOut, reply)
                closeQuietly(upstream); closeQuietly(client); return
            }

            upstream.soTimeout = 0
            replySuccess(clientOut)

            piping = true
            val clientIn = client.getInputStream()
            val upPump = Thread({
                try {
                    pipe(clientIn, upOut, txBytes)
                } catch (t: Throwable) {
                    // Falls through to the teardown below.
                }
                // Client side ended: don't leave xray's CONNECT dangling.
                closeQuietly(upstream)
                closeQuietly(client)
            }, "nanapro-front-up")
                .apply { isDaemon = true }
            upPump.start()
            val counted = object : OutputStream() {
                override fun write(b: Int) = clientOut.write(b).also { rxHere.incrementAndGet() }
                override fun write(b: ByteArray, off: Int, len: Int) = clientOut.write(b, off, len).also { rxHere.addAndGet(len.toLong()) }
                override fun flush() = clientOut.flush()
            }
            pipe(upIn, counted, rxBytes)
        } catch (e: Exception) {
            // Handshake or relay failure — fall through to the cleanup and the
            // flow accounting.
        } finally {
            closeQuietly(upstream)
            closeQuietly(client)
            if (piping) {
                noteFlowEnd(destHost, destPort, t0, rxHere.get())
            }
        }
    }

    /**
     * Tally a flow that returned nothing and lived at most EMPTY_FLOW_MAX_MS,
     * and log one summary (when there are at least 10) per EMPTY_FLOW_LOG_MS.
     */
    private fun noteFlowEnd(host: String, port: Int, startMs: Long, rx: Long) {
        val now = System.currentTimeMillis()
        if (rx > 0 || now - startMs > EMPTY_FLOW_MAX_MS) return
        val key = "$host:$port"
        emptyFlows.getOrPut(key) { AtomicInteger() }.incrementAndGet()
        if (now - emptyFlowsLoggedAt < EMPTY_FLOW_LOG_MS) return
        synchronized(emptyFlows) {
            if (now - emptyFlowsLoggedAt < EMPTY_FLOW_LOG_MS) return
            emptyFlowsLoggedAt = now
            val total = emptyFlows.values.sumOf { it.get() }
            val top = emptyFlows.entries.sortedByDescending { it.value.get() }.take(3)
                .joinToString { "${it.key}×${it.value.get()}" }
            emptyFlows.clear()
            if (total >= 10) {
                ConnectionLog.record("NanaProSocksFront $total flows ended with no data in <${EMPTY_FLOW_MAX_MS / 1000} s; top: $top")
            }
        }
    }

    private fun buildRequest(cmd: Int, host: String, port: Int): ByteArray {
        // Only IP literals are parsed; host names are passed on unresolved.
        val ip = if (isIpLiteral(host)) runCatching { InetAddress.getByName(host) }.getOrNull() else null
        return if (ip != null) {
            val raw = ip.address
            val out = ByteArray(6 + raw.size)
            out[0] = SOCKS_VERSION.toByte(); out[1] = cmd.toByte(); out[2] = 0
            out[3] = (if (raw.size == 16) ATYP_IPV6 else ATYP_IPV4).toByte()
            System.arraycopy(raw, 0, out, 4, raw.size)
            out[4 + raw.size] = ((port shr 8) and 0xff).toByte()
            out[5 + raw.size] = (port and 0xff).toByte()
            out
        } else {
            val b = host.toByteArray(Charsets.US_ASCII)
            val out = ByteArray(7 + b.size)
            out[0] = SOCKS_VERSION.toByte(); out[1] = cmd.toByte(); out[2] = 0
            out[3] = ATYP_DOMAIN.toByte(); out[4] = b.size.toByte()
            System.arraycopy(b, 0, out, 5, b.size)
            out[5 + b.size] = ((port shr 8) and 0xff).toByte()
            out[6 + b.size] = (port and 0xff).toByte()
            out
        }
    }

    private fun isIpLiteral(s: String): Boolean = s.indexOf(':') >= 0 || s.matches(Regex("[0-9.]+"))

    private fun skipBoundAddress(input: DataInputStream) {
        when (input.read()) {
            ATYP_IPV4 -> input.readFully(ByteArray(4))
            ATYP_IPV6 -> input.readFully(ByteArray(16))
            ATYP_DOMAIN -> { val len = input.read(); if (len > 0) input.readFully(ByteArray(len)) }
        }
        input.readFully(ByteArray(2)) // port
    }

    private fun pipe(from: InputStream, to: OutputStream, counter: AtomicLong) {
        val buf = ByteArray(RELAY_BUFFER)
        try {
            while (true) {
                val n = from.read(buf)
                if (n < 0) break
                to.write(buf, 0, n)
                to.flush()
                counter.addAndGet(n.toLong())
            }
        } catch (e: Exception) {
            // One side closed; the caller tears down the whole relay.
        }
    }

    // ===== badvpn-udpgw socket-level client =====

    private class Association(
        val control: Socket,
        val udp: DatagramSocket,
        val relayHost: InetAddress,
        val relayPort: Int,
    ) {
        // Volatile: written by the udpgw reader and the relay pump, read by
        // the idle reaper.
        @Volatile var lastUsed = System.currentTimeMillis()

        fun close() {
            try { udp.close() } catch (e: Exception) {
                // Already closed; nothing more to clean up.
            }
            try { control.close() } catch (e: Exception) {
                // Control connection already gone.
            }
        }
    }

    private fun serveUdpgw(socket: Socket, input: DataInputStream, output: OutputStream) {
        ConnectionLog.record("NanaProSocksFront udpgw stream up — full UDP via xray SOCKS $upstreamPort")
        val lock = Object()
        // A new udpgw stream takes over: drop the previous stream's associations.
        for (assoc in associations.values) assoc.close()
        associations.clear()
        udpgwOut = output
        udpgwLock = lock
        // Fresh DNS state for this stream, then warm the channels and have
        // each probe its upstream — the first probe reply sets dnsPreferred.
        dnsPending.clear()
        dnsProbeTokens.clear()
        dnsPreferenceSet.set(false)
        Thread({
            for (i in DNS_UPSTREAMS.indices) {
                runCatching { dnsChannel(i) }
            }
            for (i in DNS_UPSTREAMS.indices) {
                runCatching { probeDnsChannel(i) }
            }
        }, "nanapro-front-dns-warm").apply { isDaemon = true }.start()

        val reaper = Thread({
            while (running.get() && !socket.isClosed) {
                try {
                    Thread.sleep(UDP_IDLE_TIMEOUT_MS / 3)
                } catch (e: InterruptedException) {
                    return@Thread
                }
                if (associations.isEmpty()) continue
                val cutoff = System.currentTimeMillis() - UDP_IDLE_TIMEOUT_MS
                associations.entries.removeAll { entry ->
                    val assoc = entry.value
                    (cutoff > assoc.lastUsed).also { if (it) assoc.close() }
                }
            }
        }, "nanapro-front-udp-reap")
        reaper.isDaemon = true
        reaper.start()

        try {
            while (running.get()) {
                // Per-datagram length prefix: uint16 LE then payload.
                val lo = input.read()
                if (lo < 0) break
                val hi = input.read()
                if (hi < 0) break
                val packetLen = lo or (hi shl 8)
                if (packetLen < 0 || packetLen > 0xffff) break
                val packet = ByteArray(packetLen)
                input.readFully(packet)
                if (packetLen < 3) continue

                val flags = packet[0].toInt()
                val conId = (packet[1].toInt() and 0xff) or ((packet[2].toInt() and 0xff) shl 8)
                if ((flags and FLAG_KEEPALIVE) != 0) continue
                if ((flags and FLAG_REBIND) != 0) {
                    associations.remove(conId)?.close()
                }

                val ipv6 = (flags and FLAG_IPV6) != 0
                // flags(1)+conid(2) = 3 header bytes, then the IPv4/v6 address
                // and port.
                val addrBytes = if (ipv6) 18 else 6
                var off = 3
                if (packetLen < off + addrBytes) continue
                val addrBlob = packet.copyOfRange(off, off + addrBytes)
                off += addrBytes
                val data = packet.copyOfRange(off, packetLen)
                if (data.isEmpty()) continue

                val ipLen = addrBytes - 2
                val destAddr = runCatching {
                    InetAddress.getByAddress(addrBlob.copyOfRange(0, ipLen))
                }.getOrNull() ?: continue
                val destPort = ((addrBlob[ipLen].toInt() and 0xff) shl 8) or (addrBlob[ipLen + 1].toInt() and 0xff)

                // DNS goes over the per-resolver DNS channels.
                if ((flags and FLAG_DNS) != 0 || destPort == 53) {
                    submitDnsQuery(conId, ipv6, addrBlob, data)
                    continue
                }

                // Oversized non-DNS datagram: refuse it.
                if (data.size > UDP_MAX_PAYLOAD) {
                    reportOversizedUdp(data.size, destAddr.hostAddress, destPort)
                    associations.remove(conId)?.close()
                    continue
                }

                var assoc = associations[conId]
                if (assoc == null) {
                    // Bound the association table by evicting the least
                    // recently used entry.
                    if (associations.size >= MAX_ASSOCIATIONS) {
                        associations.entries
                            .minByOrNull { it.value.lastUsed }
                            ?.let { associations.remove(it.key)?.close() }
                    }
                    assoc = openAssociation(conId, ipv6, output, lock, addrBlob) ?: continue
                    associations[conId] = assoc
                }

                assoc.lastUsed = System.currentTimeMillis()
                try {
                    val dgram = encapsulate(destAddr, destPort, data)
                    assoc.udp.send(DatagramPacket(dgram, dgram.size, assoc.relayHost, assoc.relayPort))
                } catch (e: Exception) {
                    associations.remove(conId)?.close()
                }
            }
        } catch (e: Exception) {
            // Stream read failed — tear down below.
        } finally {
            reaper.interrupt()
            // A newer udpgw stream may already own the shared state; only tear
            // it down if it is still this stream's.
            if (udpgwOut === output) {
                for (assoc in associations.values) assoc.close()
                associations.clear()
                udpgwOut = null
                udpgwLock = null
                // Close live DNS channels so their pump/control threads exit.
                dnsPending.clear()
                for (assoc in dnsChannels.values) assoc.close()
                dnsChannels.clear()
            }
            closeQuietly(socket)
            ConnectionLog.record("NanaProSocksFront udpgw stream closed")
        }
    }

    /** Open a SOCKS UDP ASSOCIATE and start the association's reader threads. */
    private fun openAssociation(
        conId: Int, ipv6: Boolean, udpgwOut: OutputStream, lock: Any, clientAddrBytes: ByteArray,
    ): Association? {
        val control = try {
            Socket().apply {
                tcpNoDelay = true
                connect(InetSocketAddress("127.0.0.1", upstreamPort), UPSTREAM_CONNECT_TIMEOUT_MS)
            }
        } catch (e: Exception) {
            return null
        }
        try {
            val up = DataInputStream(BufferedInputStream(control.getInputStream()))
            val upOut = BufferedOutputStream(control.getOutputStream())
            upOut.write(byteArrayOf(SOCKS_VERSION.toByte(), 0x01, 0x00))
            upOut.flush()
            if (up.read() != SOCKS_VERSION || up.read() != 0x00) {
                closeQuietly(control); return null
            }
            // UDP ASSOCIATE 0.0.0.0:0.
            upOut.write(buildRequest(CMD_UDP_ASSOCIATE, "0.0.0.0", 0))
            upOut.flush()
            if (up.read() != SOCKS_VERSION) { closeQuietly(control); return null }
            val reply = up.read()
            up.read() // RSV
            if (reply != REP_SUCCESS) { closeQuietly(control); return null }
            // An all-zero bound address means "same host as the SOCKS server".
            var relayHost: InetAddress = InetAddress.getByName("127.0.0.1")
            when (up.read()) {
                ATYP_IPV4 -> {
                    val addr = ByteArray(4); up.readFully(addr)
                    if (!addr.all { it == 0.toByte() }) relayHost = InetAddress.getByAddress(addr)
                }
                ATYP_IPV6 -> {
                    val addr = ByteArray(16); up.readFully(addr)
                    if (!addr.all { it == 0.toByte() }) relayHost = InetAddress.getByAddress(addr)
                }
                ATYP_DOMAIN -> {
                    val len = up.read()
                    if (len > 0) {
                        val name = String(ByteArray(len).also { up.readFully(it) }, Charsets.US_ASCII)
                        relayHost = runCatching { InetAddress.getByName(name) }.getOrDefault(relayHost)
                    }
                }
                else -> { closeQuietly(control); return null }
            }
            val relayPort = (up.read() and 0xff) shl 8 or (up.read() and 0xff)
            if (relayPort <= 0) { closeQuietly(control); return null }

            val udp = DatagramSocket()
            udp.soTimeout = 0
            val assoc = Association(control, udp, relayHost, relayPort)
            Thread({
                try {
                    pumpAssociation(assoc, conId, ipv6, clientAddrBytes, udpgwOut, lock)
                } catch (e: Throwable) {
                    // Pump died; the association is dropped below.
                }
                // Only drop the map entry if it is still THIS association.
                associations.remove(conId, assoc)
                assoc.close()
            }, "nanapro-front-udp-$conId").apply { isDaemon = true }.start()
            // Control-connection watcher: the relay lives only as long as the
            // TCP control connection, so drop the association when it ends.
            Thread({
                try {
                    while (up.read() >= 0) {}
                } catch (e: Throwable) {
                    // Control dropped.
                }
                associations.remove(conId, assoc)
                assoc.close()
            }, "nanapro-front-udp-ctl-$conId").apply { isDaemon = true }.start()
            return assoc
        } catch (e: Exception) {
            closeQuietly(control)
            return null
        }
    }

    /** Relay-reader → udpgw replies for one association. */
    private fun pumpAssociation(
        assoc: Association, conId: Int, ipv6: Boolean, clientAddrBytes: ByteArray,
        udpgwOut: OutputStream, lock: Any,
    ) {
        val buffer = ByteArray(UDP_BUFFER)
        while (running.get() && !assoc.udp.isClosed) {
            val incoming = DatagramPacket(buffer, buffer.size)
            try {
                assoc.udp.receive(incoming)
            } catch (e: Exception) {
                return
            }
            assoc.lastUsed = System.currentTimeMillis()
            val payload = decapsulate(buffer, incoming.length) ?: continue

            val frameLen = 3 + clientAddrBytes.size + payload.size
            val frame = ByteArray(frameLen)
            frame[0] = (if (ipv6) FLAG_IPV6 else 0).toByte()
            frame[1] = (conId and 0xff).toByte()
            frame[2] = ((conId shr 8) and 0xff).toByte()
            System.arraycopy(clientAddrBytes, 0, frame, 3, clientAddrBytes.size)
            System.arraycopy(payload, 0, frame, 3 + clientAddrBytes.size, payload.size)
            synchronized(lock) {
                try {
                    // uint16 LE length prefix + frame.
                    udpgwOut.write(frameLen and 0xff)
                    udpgwOut.write((frameLen shr 8) and 0xff)
                    udpgwOut.write(frame)
                    udpgwOut.flush()
                } catch (e: Exception) {
                    return
                }
            }
        }
    }

    /** SOCKS5 UDP datagram framing: RSV(2) FRAG(1) ATYP ADDR PORT + data. */
    private fun encapsulate(destAddr: InetAddress, destPort: Int, data: ByteArray): ByteArray {
        val raw = destAddr.address
        val headerLen = 4 + raw.size + 2
        val out = ByteArray(headerLen + data.size)
        out[0] = 0; out[1] = 0; out[2] = 0
        out[3] = (if (raw.size == 16) ATYP_IPV6 else ATYP_IPV4).toByte()
        System.arraycopy(raw, 0, out, 4, raw.size)
        out[4 + raw.size] = ((destPort shr 8) and 0xff).toByte()
        out[5 + raw.size] = (destPort and 0xff).toByte()
        System.arraycopy(data, 0, out, headerLen, data.size)
        return out
    }

    private fun decapsulate(buffer: ByteArray, length: Int): ByteArray? {
        if (length < 10) return null
        if (buffer[2].toInt() != 0) return null // fragmented UDP not supported
        val headerLen = when (buffer[3].toInt() and 0xff) {
            ATYP_IPV4 -> 10
            ATYP_IPV6 -> 22
            ATYP_DOMAIN -> 7 + (buffer[4].toInt() and 0xff)
            else -> return null
        }
        if (length <= headerLen) return null
        return buffer.copyOfRange(headerLen, length)
    }

    private fun closeQuietly(closeable: Closeable?) {
        try { closeable?.close() } catch (e: Exception) {
            // Double-close on an already-dead socket is fine.
        }
    }

    // ===== DNS: one SOCKS UDP channel per resolver, many queries each =====
    //
    // Queries get a fresh transaction id, are sent to the preferred resolver
    // and retried on the others by one retry thread; replies are matched by
    // that id and written back to the originating conid with the original id.
    private fun submitDnsQuery(conid: Int, ipv6: Boolean, clientAddr: ByteArray, query: ByteArray) {
        if (query.size < 12) return
        val originalId = ((query[0].toInt() and 0xff) shl 8) or (query[1].toInt() and 0xff)
        val newId = dnsSeq.incrementAndGet() and 0xffff
        val tunneled = query.copyOf().also {
            it[0] = ((newId shr 8) and 0xff).toByte()
            it[1] = (newId and 0xff).toByte()
        }
        val pending = DnsPending(conid, ipv6, clientAddr.copyOf(), originalId, tunneled, System.currentTimeMillis(), 1)
        // Cap the map: the oldest pending query is dropped.
        if (dnsPending.size >= MAX_ASSOCIATIONS) {
            dnsPending.entries.minByOrNull { it.value.sentAt }?.let { dnsPending.remove(it.key) }
        }
        dnsPending[newId] = pending
        // Try the preferred upstream first.
        pending.order = dnsPreferred
        sendDnsQuery(pending, pending.order)
        ensureDnsRetryThread()
        synchronized(dnsPendingGate) { dnsPendingGate.notifyAll() }
    }

    /** Send [pending]'s query to the resolver at [upstreamIndex]. No-op if the
     *  channel can't be opened; a failed send drops the channel. */
    private fun sendDnsQuery(pending: DnsPending, upstreamIndex: Int) {
        val channel = dnsChannel(upstreamIndex) ?: return
        val upstream = try { dnsUpstream(upstreamIndex) } catch (e: Exception) { return }
        val dgram = encapsulate(upstream, 53, pending.query)
        try {
            channel.udp.send(DatagramPacket(dgram, dgram.size, channel.relayHost, channel.relayPort))
            channel.lastUsed = System.currentTimeMillis()
        } catch (e: Exception) {
            // Channel relay socket died — drop it so dnsChannel reopens.
            dnsChannels.remove(upstreamIndex)?.close()
        }
    }

    private fun dnsUpstream(upstreamIndex: Int): InetAddress =
        InetAddress.getByName(DNS_UPSTREAMS[upstreamIndex % DNS_UPSTREAMS.size])

    /** The live DNS channel for upstream [upstreamIndex], reopening on demand. */
    private fun dnsChannel(upstreamIndex: Int): Association? {
        dnsChannels[upstreamIndex]?.let { if (!it.udp.isClosed) return it }
        synchronized(dnsChannels) {
            dnsChannels[upstreamIndex]?.let { if (!it.udp.isClosed) return it }
            return openDnsChannel(upstreamIndex)?.also { dnsChannels[upstreamIndex] = it }
        }
    }

    private fun openDnsChannel(upstreamIndex: Int): Association? {
        val control = try {
            Socket().apply {
                tcpNoDelay = true
                connect(InetSocketAddress("127.0.0.1", upstreamPort), UPSTREAM_CONNECT_TIMEOUT_MS)
                // Bound the handshake reads; cleared once the relay is set up.
                soTimeout = UPSTREAM_CONNECT_TIMEOUT_MS
            }
        } catch (e: Exception) {
            return null
        }
        try {
            val up = DataInputStream(BufferedInputStream(control.getInputStream()))
            val upOut = BufferedOutputStream(control.getOutputStream())
            upOut.write(byteArrayOf(SOCKS_VERSION.toByte(), 0x01, 0x00))
            upOut.flush()
            if (up.read() != SOCKS_VERSION || up.read() != 0x00) { closeQuietly(control); return null }
            upOut.write(buildRequest(CMD_UDP_ASSOCIATE, "0.0.0.0", 0))
            upOut.flush()
            if (up.read() != SOCKS_VERSION) { closeQuietly(control); return null }
            val reply = up.read()
            up.read() // RSV
            if (reply != REP_SUCCESS) { closeQuietly(control); return null }
            // An all-zero bound address means "same host as the SOCKS server".
            var relayHost: InetAddress = InetAddress.getByName("127.0.0.1")
            when (up.read()) {
                ATYP_IPV4 -> {
                    val addr = ByteArray(4); up.readFully(addr)
                    if (!addr.all { it == 0.toByte() }) relayHost = InetAddress.getByAddress(addr)
                }
                ATYP_IPV6 -> {
                    val addr = ByteArray(16); up.readFully(addr)
                    if (!addr.all { it == 0.toByte() }) relayHost = InetAddress.getByAddress(addr)
                }
                ATYP_DOMAIN -> {
                    val len = up.read()
                    if (len > 0) {
                        val name = String(ByteArray(len).also { up.readFully(it) }, Charsets.US_ASCII)
                        relayHost = runCatching { InetAddress.getByName(name) }.getOrDefault(relayHost)
                    }
                }
                else -> { closeQuietly(control); return null }
            }
            val relayPort = (up.read() and 0xff) shl 8 or (up.read() and 0xff)
            if (relayPort <= 0) { closeQuietly(control); return null }
            // Handshake done: the control connection may now idle indefinitely.
            control.soTimeout = 0
            val udp = DatagramSocket()
            udp.soTimeout = 0
            val channel = Association(control, udp, relayHost, relayPort)
            Thread({
                try {
                    pumpDnsChannel(channel, upstreamIndex)
                } catch (e: Throwable) {
                    // Pump died; the channel is dropped below and reopened on demand.
                }
                dnsChannels.remove(upstreamIndex, channel)
                channel.close()
            }, "nanapro-front-dns-$upstreamIndex").apply { isDaemon = true }.start()
            // Control-connection watcher: the relay lives only as long as the
            // TCP control connection, so drop the channel when it ends.
            Thread({
                try {
                    while (up.read() >= 0) {}
                } catch (e: Throwable) {
                    // Control dropped.
                }
                dnsChannels.remove(upstreamIndex, channel)
                channel.close()
            }, "nanapro-front-dns-ctl-$upstreamIndex").apply { isDaemon = true }.start()
            return channel
        } catch (e: Exception) {
            closeQuietly(control)
            return null
        }
    }

    /** Send a one-off A query on upstream [upstreamIndex]'s channel; the first
     *  probe reply on any channel sets [dnsPreferred]. */
    private fun probeDnsChannel(upstreamIndex: Int) {
        val channel = dnsChannels[upstreamIndex] ?: return
        val token = dnsSeq.incrementAndGet() and 0xffff
        dnsProbeTokens.add(token)
        val query = buildDnsQuery(token, "cloudflare.com")
        runCatching { dnsUpstream(upstreamIndex) }.getOrNull()?.let { upstream ->
            val dgram = encapsulate(upstream, 53, query)
            runCatching { channel.udp.send(DatagramPacket(dgram, dgram.size, channel.relayHost, channel.relayPort)) }
        }
    }

    /** Minimal DNS query: header + one question (QTYPE A, QCLASS IN). */
    private fun buildDnsQuery(token: Int, qname: String): ByteArray {
        val labels = qname.split('.').filter { it.isNotEmpty() }
        val question = labels.sumOf { it.length + 1 } + 1 + 4
        val out = ByteArray(12 + question)
        out[0] = ((token shr 8) and 0xff).toByte()
        out[1] = (token and 0xff).toByte()
        out[2] = 0x01 // flags: RD
        out[5] = 0x01 // qdcount = 1
        var off = 12
        for (label in labels) {
            out[off++] = label.length.toByte()
            for (c in label) out[off++] = c.code.toByte()
        }
        out[off++] = 0
        out[off++] = 0; out[off++] = 0x01 // QTYPE A
        out[off++] = 0; out[off++] = 0x01 // QCLASS IN
        return out
    }

    /** True when [p] is a DNS response worth retrying on another resolver:
     *  SERVFAIL, or NOERROR with no answers to an A question. Other rcodes,
     *  responses with answers, and questions that can't be parsed as plain
     *  labels are not retried.
     */
    private fun isFailedDnsAnswer(p: ByteArray): Boolean {
        if (p.size < 12) return false
        val rcode = p[3].toInt() and 0xf
        if (rcode == 2) return true // SERVFAIL
        if (rcode != 0) return false // NXDOMAIN / NOTIMP / REFUSED: not retried
        if (((p[6].toInt() and 0xff) shl 8) or (p[7].toInt() and 0xff) != 0) return false // ancount != 0 → has answers
        // Skip the question's QNAME (plain labels only) to reach its QTYPE.
        var off = 12
        while (off < p.size) {
            val len = p[off].toInt() and 0xff
            if (len == 0) { off++; break }
            if (len and 0xc0 != 0) return false // compression / label type
            off += 1 + len
        }
        if (off + 2 > p.size) return false
        val qtype = ((p[off].toInt() and 0xff) shl 8) or (p[off + 1].toInt() and 0xff)
        return qtype == 1 // empty NOERROR A answer
    }

    /** Reader for one resolver's DNS channel: matches each reply to its
     *  pending query by transaction id and writes it back to the right conid. */
    private fun pumpDnsChannel(channel: Association, upstreamIndex: Int) {
        val buffer = ByteArray(UDP_BUFFER)
        while (running.get() && !channel.udp.isClosed) {
            val incoming = DatagramPacket(buffer, buffer.size)
            try {
                channel.udp.receive(incoming)
            } catch (e: Exception) {
                return
            }
            val reply = decapsulate(buffer, incoming.length) ?: continue
            if (reply.size < 12) continue
            val txid = ((reply[0].toInt() and 0xff) shl 8) or (reply[1].toInt() and 0xff)
            val pending = dnsPending.remove(txid)
            if (pending == null) {
                // A probe reply: the first one sets the preferred upstream.
                if (dnsProbeTokens.remove(txid) && dnsPreferenceSet.compareAndSet(false, true)) {
                    dnsPreferred = upstreamIndex
                }
                continue
            }
            // Retry a SERVFAIL / empty answer once, soon, on another resolver.
            if (!pending.failRetried && isFailedDnsAnswer(reply)) {
                pending.failRetried = true
                pending.tried = (upstreamIndex + 1 - pending.order).mod(DNS_UPSTREAMS.size)
                pending.sentAt = System.currentTimeMillis() - (DNS_RETRY_MS - DNS_FAIL_RETRY_DELAY_MS) // retry soon
                dnsPending[txid] = pending
                ensureDnsRetryThread()
                synchronized(dnsPendingGate) { dnsPendingGate.notifyAll() }
                continue
            }
            // This upstream answered: lead with it from now on.
            if (upstreamIndex != dnsPreferred) dnsPreferred = upstreamIndex
            reply[0] = ((pending.originalId shr 8) and 0xff).toByte()
            reply[1] = (pending.originalId and 0xff).toByte()
            writeUdpgw(pending.conid, pending.isIpv6, pending.clientAddr, reply)
        }
    }

    private fun ensureDnsRetryThread() {
        dnsRetryThread?.let { if (it.isAlive) { synchronized(dnsPendingGate) { dnsPendingGate.notifyAll() }; return } }
        synchronized(this) {
            if (dnsRetryThread?.isAlive == true) return
            dnsRetryThread = Thread({
                while (running.get()) {
                    // Park until there's pending work (or 30 s elapses with
                    // none); poll every 150 ms while there is.
                    synchronized(dnsPendingGate) {
                        if (dnsPending.isEmpty()) {
                            try { dnsPendingGate.wait(30_000) } catch (e: InterruptedException) { return@Thread }
                        }
                    }
                    if (dnsPending.isEmpty()) continue
                    try { Thread.sleep(150) } catch (e: InterruptedException) { return@Thread }
                    val now = System.currentTimeMillis()
                    for ((txid, pending) in dnsPending) {
                        val age = now - pending.sentAt
                        if (age > DNS_PENDING_TTL_MS) {
                            dnsPending.remove(txid)
                        } else if (age > DNS_RETRY_MS && pending.tried < DNS_UPSTREAMS.size) {
                            // Rotate through the upstreams, starting from the
                            // one tried first.
                            val idx = (pending.order + pending.tried) % DNS_UPSTREAMS.size
                            pending.tried++
                            pending.sentAt = now
                            sendDnsQuery(pending, idx)
                        }
                    }
                }
            }, "nanapro-front-dns-retry").apply { isDaemon = true }
            dnsRetryThread!!.start()
        }
    }

    private fun writeUdpgw(conid: Int, ipv6: Boolean, clientAddrBytes: ByteArray, payload: ByteArray) {
        val out = udpgwOut ?: return
        val lock = udpgwLock ?: return
        val frameLen = 3 + clientAddrBytes.size + payload.size
        val frame = ByteArray(frameLen)
        frame[0] = (if (ipv6) FLAG_IPV6 else 0).toByte()
        frame[1] = (conid and 0xff).toByte()
        frame[2] = ((conid shr 8) and 0xff).toByte()
        System.arraycopy(clientAddrBytes, 0, frame, 3, clientAddrBytes.size)
        System.arraycopy(payload, 0, frame, 3 + clientAddrBytes.size, payload.size)
        synchronized(lock) {
            try {
                out.write(frameLen and 0xff)
                out.write((frameLen shr 8) and 0xff)
                out.write(frame)
                out.flush()
            } catch (e: Exception) {
                // udpgw stream gone; its reader notices and tears down.
            }
        }
    }

    // Output and write lock of the active udpgw stream, used to write DNS
    // replies back; both null while no udpgw stream is open.
    @Volatile private var udpgwOut: OutputStream? = null
    @Volatile private var udpgwLock: Any? = null
    private val associations = ConcurrentHashMap<Int, Association>()

    /** One in-flight DNS query awaiting a reply on any upstream. */
    private class DnsPending(
        val conid: Int,
        val isIpv6: Boolean,
        val clientAddr: ByteArray,
        val originalId: Int,
        val query: ByteArray,
        @Volatile var sentAt: Long,
        @Volatile var tried: Int,
    ) {
        /** Index of the resolver tried first; seeded from [dnsPreferred]. */
        @Volatile var order = 0
        /** True once a failed answer has been retried, so it is retried only once. */
        @Volatile var failRetried = false
    }
}
