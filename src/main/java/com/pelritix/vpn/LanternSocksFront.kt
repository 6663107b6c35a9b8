package com.pelritix.vpn

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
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
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * A local SOCKS5 front for Lantern's SOCKS listener.
 *
 * CONNECT requests are relayed through Lantern, with one short retry when Lantern
 * reports a retryable failure. IPv6 CONNECTs can be refused (REP 3) so clients fall
 * back to IPv4. DNS arriving over UDP ASSOCIATE or over a udpgw stream is answered
 * with DNS over TCP through Lantern, racing a staggered list of resolvers, with a
 * small answer cache; every other datagram is dropped. A janitor thread logs health
 * lines, names flows that never got a reply and closes long half-closed ones.
 */
object LanternSocksFront {

    private const val TAG = "LanternSocksFront"

    private const val SOCKS_VERSION = 0x05
    private const val CMD_CONNECT = 0x01
    private const val CMD_UDP_ASSOCIATE = 0x03
    private const val REP_SUCCESS = 0x00
    private const val REP_GENERAL_FAILURE = 0x01
    private const val REP_CMD_NOT_SUPPORTED = 0x07
    private const val ATYP_IPV4 = 0x01
    private const val ATYP_DOMAIN = 0x03
    private const val ATYP_IPV6 = 0x04

    /** How long to wait for Lantern while establishing a single upstream session. */
    private const val HANDSHAKE_TIMEOUT_MS = 25_000

    /** How long to wait for a TCP connection to Lantern itself to be accepted. */
    private const val CONNECT_TIMEOUT_MS = 30_000

    /** Pause before the single connect retry. */
    private const val CONNECT_RETRY_DELAY_MS = 250L

    private const val RELAY_BUFFER = 32 * 1024

    /** Lantern's local SOCKS port; read by relay threads. */
    @Volatile
    private var upstreamPort: Int = 0

    @Volatile
    private var serverSocket: ServerSocket? = null

    @Volatile
    private var dnsPool: java.util.concurrent.ExecutorService? = null

    @Volatile
    private var connPool: java.util.concurrent.ExecutorService? = null

    /** Resolvers to race, in start order, for each DNS mode. */
    private fun resolverOrder(mode: Int): List<String> = when (mode) {
        1 -> listOf("1.1.1.1", "1.0.0.1", "8.8.8.8", "9.9.9.9")  // Cloudflare first
        2 -> listOf("8.8.8.8", "8.8.4.4", "1.1.1.1", "9.9.9.9")  // Google first
        3 -> listOf("9.9.9.9", "149.112.112.112", "1.1.1.1", "8.8.8.8")  // Quad9 first
        else -> listOf("1.1.1.1", "8.8.8.8", "9.9.9.9")
    }

    /** The pseudo-destination that carries a udpgw stream. */
    private const val UDPGW_PORT = 7300
    private const val UDPGW_HOST = "100.100.100.201"

    /** Timeout for one DNS-over-TCP query through Lantern. */
    private const val DNS_TIMEOUT_MS = 8000

    /** Most DNS answers kept in the cache. */
    private const val DNS_CACHE_MAX = 512

    /** DNS answers by (name, type, class), least recently used evicted first. */
    private val dnsCache = object : java.util.LinkedHashMap<String, CachedAnswer>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, CachedAnswer>?) = size > DNS_CACHE_MAX
    }

    private val connectOk = AtomicLong(0)
    private val connectFail = AtomicLong(0)
    private val dnsHits = AtomicLong(0)
    private val dnsMisses = AtomicLong(0)
    private val udpAssociations = AtomicLong(0)
    private val udpDnsAnswered = AtomicLong(0)
    private val udpDropped = AtomicLong(0)
    /** DNS queries that produced no answer at all. */
    private val dnsFailed = AtomicLong(0)
    private val dnsAnswered = AtomicLong(0)
    private val dnsFakeIp = AtomicLong(0)
    private val dnsStale = AtomicLong(0)
    private val dnsFailLogs = AtomicInteger(0)

    /** Live relayed flows, for stall detection and logging. */
    private val flows = ConcurrentHashMap<Long, Flow>()
    /** Accepted client sockets, closed by stop: their blocked reads ignore the pool's interrupts. */
    private val clients = ConcurrentHashMap.newKeySet<Socket>()
    private val flowSeq = AtomicLong(0)
    private val lastRxAt = AtomicLong(0)

    /** IPv6 connects refused. */
    private val ipv6Refused = AtomicLong(0)

    /** How long a Telegram-looking flow may upload without a reply before it counts as stalled. */
    private const val TG_UNANSWERED_MS = 20_000L
    private class Flow(
        val id: Long,
        val dst: String,
        val port: Int,
        val tg: Boolean,
    ) {
        @Volatile var tx = 0L
        @Volatile var rx = 0L
        @Volatile var up: Socket? = null
        @Volatile var client: Socket? = null
        @Volatile var logged = false
        /** When the first upstream byte was sent. */
        @Volatile var firstTxAt = 0L
        /** When we half-closed the upload side. */
        @Volatile var halfClosedAt = 0L
        /** Start of the current unanswered stretch (reset the moment upstream answers). */
        @Volatile var unansweredSince = 0L
    }

    /** Telegram-looking flows that ended with / without a reply. */
    private val tgOk = AtomicLong(0)
    private val tgDead = AtomicLong(0)
    /** How many flows without a reply have been logged. */
    private val stallLogs = AtomicInteger(0)
    private const val FLOW_LOG_AFTER_MS = 15_000L

    /** How long a half-closed flow may wait for a reply before it is considered dead. */
    private const val HALF_CLOSE_WAIT_MS = 60_000L

    @Volatile private var dnsCacheOn = true

    /** Refuse IPv6 CONNECTs so clients fall back to IPv4. */
    @Volatile private var blockIpv6 = true

    /** Queries that waited in the pool longer than this are dropped unanswered. */
    private const val DNS_QUEUE_MAX_MS = 4_000L

    private val running = AtomicBoolean(false)
    @Volatile private var janitor: Thread? = null
    private val txBytes = AtomicLong(0)
    private val rxBytes = AtomicLong(0)

    /** One line for the progress readout. */
    fun statsLine(): String {
        return "tcp ok=${connectOk.get()} fail=${connectFail.get()} · " +
            "dns cache hit=${dnsHits.get()} miss=${dnsMisses.get()} · " +
            "dns answered=${dnsAnswered.get()} fake-ip=${dnsFakeIp.get()} failed=${dnsFailed.get()} " +
            "stale=${dnsStale.get()} · " +
            "udp assoc=${udpAssociations.get()} dropped=${udpDropped.get()} · " +
            "telegram flows ok=${tgOk.get()} dead=${tgDead.get()} · ipv6 refused=${ipv6Refused.get()} · " +
            "open flows=${flows.size}"
    }

    /** Whether [host] looks like a Telegram address, matched by address prefix. */
    private fun isTelegramLike(host: String): Boolean {
        if (host.startsWith("149.154.")) {
            val o = host.split('.').getOrNull(2)?.toIntOrNull() ?: return false
            return o in 160..175
        }
        return host.startsWith("91.108.") || host.startsWith("95.161.") ||
            host.startsWith("185.76.151.") || host.startsWith("2001:b28:f23") || host.startsWith("2001:67c:4e8:")
    }

    /**
     * How long [f] has been stalled, or 0: a flow that sent data and got nothing back,
     * or a Telegram flow that has been uploading unanswered for at least
     * [TG_UNANSWERED_MS]. Half-closed flows are not counted.
     */
    private fun stalledAge(f: Flow, now: Long, minAgeMs: Long): Long {
        if (f.halfClosedAt != 0L || f.tx <= 0L) return 0L
        val sentAt = f.firstTxAt
        return if (f.rx == 0L && sentAt > 0L) {
            val age = now - sentAt
            if (age >= minAgeMs) age else 0L
        } else if (f.tg && f.unansweredSince > 0L) {
            // Answered before, now uploading into silence; measured from the start of that stretch.
            val age = now - f.unansweredSince
            if (age >= maxOf(minAgeMs, TG_UNANSWERED_MS)) age else 0L
        } else 0L
    }


    /** What is currently stuck, and since when. */
    fun stallState(minAgeMs: Long = 10_000): Stall? {
        if (!running.get()) return null
        val now = System.currentTimeMillis()
        var oldest = 0L
        var count = 0
        var tg = 0
        for (f in flows.values) {
            val age = stalledAge(f, now, minAgeMs)
            if (age <= 0L) continue
            count++
            if (age > oldest) oldest = age
            if (f.tg) tg++
        }
        if (count == 0) return null
        return Stall(count, oldest, now - lastRxAt.get(), tg)
    }

    class Stall(val flows: Int, val oldestMs: Long, val silentMs: Long, val telegram: Int)

    /** Close flows that are stalled, returning how many were cut. */
    fun dropStalledFlows(minAgeMs: Long = 10_000): Int {
        val now = System.currentTimeMillis()
        var n = 0
        for (f in flows.values) {
            if (stalledAge(f, now, minAgeMs) <= 0L) continue
            closeQuietly(f.up); closeQuietly(f.client)
            n++
        }
        return n
    }

    /** Forget every DNS answer. */
    fun clearDnsCache() = synchronized(dnsCache) { dnsCache.clear() }

    /** Restart the silence measurement from now. */
    fun resetSilenceClock() { lastRxAt.set(System.currentTimeMillis()) }

    private fun startJanitor() {

        Thread {
            var tick = 0
            var lastFailed = 0L
            var lastConnFail = 0L
            var lastStuck = 0
            while (running.get()) {
                try { Thread.sleep(5_000) } catch (t: InterruptedException) { return@Thread }
                val now = System.currentTimeMillis()
                tick++
                if (tick % 4 == 0) {
                    // Counter-based health line: at ticks 4 and 12, then every 5 minutes, or at
                    // once when failures rise or a new batch of flows sits without a reply.
                    var stuck = 0
                    for (f in flows.values) {
                        if (f.rx == 0L && f.tx > 0L) stuck++
                    }
                    val failed = dnsFailed.get()
                    val connFail = connectFail.get()
                    val scheduled = tick == 4 || tick == 12 || (tick > 12 && tick % 60 == 0)
                    val worse = failed - lastFailed >= 10 || connFail - lastConnFail >= 3 || (stuck >= 5 && stuck != lastStuck)
                    if (scheduled || worse) {
                        val tag = if (worse && !scheduled) " (worse)" else ""
                        ConnectionLog.record(
                            "LanternSocksFront health$tag: tcp ok=${connectOk.get()} fail=$connFail · " +
                                "dns answered=${dnsAnswered.get()} fake-ip=${dnsFakeIp.get()} failed=$failed " +
                                "stale=${dnsStale.get()} · " +
                                "tx/rx ${txBytes.get() / 1024}/${rxBytes.get() / 1024} KB · " +
                                "open flows=${flows.size} without reply=$stuck",
                        )
                        lastFailed = failed; lastConnFail = connFail; lastStuck = stuck
                    }
                }
                for (f in flows.values) {
                    // A flow half-closed for longer than HALF_CLOSE_WAIT_MS is closed.
                    if (f.halfClosedAt > 0 && now - f.halfClosedAt > HALF_CLOSE_WAIT_MS) {
                        closeQuietly(f.up)
                        closeQuietly(f.client)
                    }
                    if (!f.logged && f.rx == 0L && f.tx > 0 && f.firstTxAt > 0 &&
                        now - f.firstTxAt >= FLOW_LOG_AFTER_MS
                    ) {
                        f.logged = true
                        if (stallLogs.incrementAndGet() <= 12) {
                            ConnectionLog.record(
                                "LanternSocksFront flow without reply: ${f.dst}:${f.port}" +
                                    (if (f.tg) " [telegram]" else "") +
                                    " sent ${f.tx} B, received 0 B after ${(now - f.firstTxAt) / 1000} s",
                            )
                        }
                    }
                }
            }
        }.apply { isDaemon = true; name = "lantern-front-janitor"; janitor = this }.start()
    }

    val sessionTx: Long get() = txBytes.get()
    val sessionRx: Long get() = rxBytes.get()
    val isRunning: Boolean get() = running.get()

    /**
     * Start listening and return whether the front is accepting.
     * Synchronized so concurrent calls cannot bind or rebuild the pools twice.
     */
    @Synchronized
    fun start(listenPort: Int, lanternSocksPort: Int, dnsMode: Int = 0, useDnsCache: Boolean = true, refuseIpv6: Boolean = true): Boolean {
        if (running.get()) { ConnectionLog.record("LanternSocksFront already running"); return true }
        upstreamPort = lanternSocksPort
        dnsOrder = resolverOrder(dnsMode)
        dnsStaggerMs = resolverStaggerMs(dnsMode)
        dnsCacheOn = useDnsCache
        blockIpv6 = refuseIpv6
        flows.clear(); ipv6Refused.set(0); tgOk.set(0); tgDead.set(0); stallLogs.set(0)
        lastRxAt.set(System.currentTimeMillis())
        synchronized(dnsCache) { dnsCache.clear() }
        connectOk.set(0); connectFail.set(0); dnsHits.set(0); dnsMisses.set(0)
        udpAssociations.set(0); udpDnsAnswered.set(0); udpDropped.set(0)
        dnsFailed.set(0); dnsAnswered.set(0); dnsFakeIp.set(0); dnsStale.set(0)
        dnsFailLogs.set(0)

        val server = try {
            ServerSocket().apply {
                try {
                    reuseAddress = true
                    bind(InetSocketAddress(InetAddress.getByName("127.0.0.1"), listenPort))
                } catch (t: Exception) {
                    closeQuietly(this); throw t
                }
            }
        } catch (t: Exception) {
            ConnectionLog.record("LanternSocksFront could not bind 127.0.0.1:$listenPort: ${t.message}")
            return false
        }
        serverSocket = server
        dnsPool = java.util.concurrent.Executors.newFixedThreadPool(16)
        connPool = java.util.concurrent.Executors.newCachedThreadPool()
        txBytes.set(0); rxBytes.set(0)
        running.set(true)

        Thread {
            try {
                while (running.get()) {
                    val client: Socket = try { server.accept().also { clients.add(it) } }
                    catch (t: Exception) {
                        if (running.get()) ConnectionLog.record("LanternSocksFront accept failed: ${t.message}")
                        break
                    }
                    val pool = connPool
                    if (pool == null) { closeQuietly(client); break }
                    try {
                        pool.execute {
                            try { handleClient(client) } catch (t: Throwable) { closeQuietly(client) }
                        }
                    } catch (t: Exception) { closeQuietly(client) }
                }
            } catch (t: Throwable) {
                ConnectionLog.record("LanternSocksFront accept loop ended: ${t.message}")
            }
        }.apply { isDaemon = true; name = "lantern-front-accept" }.start()

        startJanitor()
        ConnectionLog.record("LanternSocksFront listening on 127.0.0.1:$listenPort → Lantern SOCKS $lanternSocksPort (refuse IPv6=$refuseIpv6)")
        return true
    }

    @Synchronized
    fun stop() {
        if (!running.getAndSet(false)) return
        closeQuietly(serverSocket)
        serverSocket = null
        dnsPool?.shutdownNow()
        dnsPool = null
        connPool?.shutdownNow()
        connPool = null
        janitor?.interrupt()
        janitor = null
        flows.values.forEach { closeQuietly(it.up) }  // their client sides are closed with [clients] below
        flows.clear()
        for (c in clients) closeQuietly(c)
        clients.clear()
        ConnectionLog.record("LanternSocksFront stopped · ${statsLine()}")
    }

    private fun handleClient(client: Socket) {
        try {
            client.tcpNoDelay = true
            val input = DataInputStream(BufferedInputStream(client.getInputStream()))
            val output = BufferedOutputStream(client.getOutputStream())

            // ---- Greeting: pick "no authentication" --------------------------
            val greetVer = input.read()
            if (greetVer != SOCKS_VERSION) { closeQuietly(client); return }
            val nMethods = input.read()
            if (nMethods <= 0) { closeQuietly(client); return }
            val methods = ByteArray(nMethods).also { input.readFully(it) }
            if (methods.none { it.toInt() == 0x00 }) {
                output.write(byteArrayOf(SOCKS_VERSION.toByte(), 0xFF.toByte()))
                output.flush()
                closeQuietly(client)
                return
            }
            output.write(byteArrayOf(SOCKS_VERSION.toByte(), 0x00))
            output.flush()

            // ---- Request -----------------------------------------------------
            if (input.read() != SOCKS_VERSION) { closeQuietly(client); return }
            val cmd = input.read()
            input.read() // reserved
            val atyp = input.read()
            val host = when (atyp) {
                ATYP_IPV4 -> ByteArray(4).also { input.readFully(it) }
                    .let { InetAddress.getByAddress(it).hostAddress ?: "" }
                ATYP_IPV6 -> ByteArray(16).also { input.readFully(it) }
                    .let { InetAddress.getByAddress(it).hostAddress ?: "" }
                ATYP_DOMAIN -> {
                    val len = input.read()
                    if (len <= 0) { closeQuietly(client); return }
                    val name = ByteArray(len).also { input.readFully(it) }
                    String(name, Charsets.US_ASCII)
                }
                else -> { replyFailure(output, REP_GENERAL_FAILURE); closeQuietly(client); return }
            }
            val port = ((input.read() and 0xFF) shl 8) or (input.read() and 0xFF)

            when (cmd) {
                CMD_UDP_ASSOCIATE -> {
                    // The client's requested address is ignored.
                    handleUdpAssociate(client, input, output)   // returns once the client lets go
                    return
                }
                CMD_CONNECT -> Unit
                else -> { replyFailure(output, REP_CMD_NOT_SUPPORTED); closeQuietly(client); return }
            }

            // REP 3 (network unreachable) makes the client fall back to IPv4.
            if (blockIpv6 && atyp == ATYP_IPV6) {
                if (ipv6Refused.incrementAndGet() <= 3) {
                    ConnectionLog.record("LanternSocksFront refused IPv6 connect to $host:$port${if (isTelegramLike(host)) " [telegram]" else ""} → apps fall back to IPv4")
                }
                replyFailure(output, 0x03)
                closeQuietly(client)
                return
            }

            // The udpgw pseudo-destination gets the UDP-over-TCP stream.
            if (host == UDPGW_HOST && port == UDPGW_PORT) {
                replySuccess(output)
                serveUdpgw(client, input, output)
                return
            }
            relay(client, host, port, output)
        } catch (e: Exception) {
            closeQuietly(client)
        } finally {
            clients.remove(client)
        }
    }

    private fun replySuccess(output: OutputStream) {
        // BND.ADDR/BND.PORT are 0.0.0.0:0.
        output.write(
            byteArrayOf(
                SOCKS_VERSION.toByte(), REP_SUCCESS.toByte(), 0x00, ATYP_IPV4.toByte(),
                0, 0, 0, 0, 0, 0,
            )
        )
        output.flush()
    }

    private fun replyFailure(output: OutputStream, code: Int) {
        try {
            output.write(
                byteArrayOf(
                    SOCKS_VERSION.toByte(), code.toByte(), 0x00, ATYP_IPV4.toByte(),
                    0, 0, 0, 0, 0, 0,
                )
            )
            output.flush()
        } catch (_: Exception) {
        }
    }

    private class Upstream(val socket: Socket, val input: DataInputStream, val output: BufferedOutputStream)

    /** True when [host] is a literal IP, v4 or v6. */
    private fun isIpLiteral(host: String): Boolean =
        host.indexOf(':') >= 0 || host.matches(Regex("""\d{1,3}(\.\d{1,3}){3}"""))

    /**
     * Dial Lantern and complete its SOCKS handshake, retrying once after a short
     * pause when the failure code is retryable.
     *
     * [failCode] receives the SOCKS reply code of the attempt that finally failed.
     */
    private fun openUpstream(host: String, port: Int, failCode: IntArray): Upstream? {
        var session = openUpstreamOnce(host, port, failCode)

        if (session == null && retryable(failCode[0]) && running.get()) {
            try { Thread.sleep(CONNECT_RETRY_DELAY_MS) } catch (_: InterruptedException) { connectFail.incrementAndGet(); return null }
            failCode[0] = 0
            session = openUpstreamOnce(host, port, failCode)
        }
        if (session != null) connectOk.incrementAndGet() else connectFail.incrementAndGet()
        return session
    }

    /** General failure, network/host unreachable and TTL expired are worth one retry. */
    private fun retryable(code: Int) = code == 0x01 || code == 0x03 || code == 0x04 || code == 0x06

    /**
     * One attempt to open a ready Lantern session (dial + SOCKS greeting + CONNECT
     * request + reply). On success it returns with `soTimeout` reset to infinite,
     * ready to relay; on failure it closes the socket and returns null, recording
     * why in [failCode].
     */
    private fun openUpstreamOnce(host: String, port: Int, failCode: IntArray, handshakeMs: Int = HANDSHAKE_TIMEOUT_MS): Upstream? {
        val socket = try {
            Socket().apply {
                tcpNoDelay = true
                connect(InetSocketAddress("127.0.0.1", upstreamPort), CONNECT_TIMEOUT_MS)
            }
        } catch (e: Exception) { failCode[0] = REP_GENERAL_FAILURE; return null }
        return try {
            socket.soTimeout = handshakeMs
            val input = DataInputStream(BufferedInputStream(socket.getInputStream()))
            val output = BufferedOutputStream(socket.getOutputStream())

            // Greeting: no authentication; the reply must be 05 00.
            output.write(byteArrayOf(SOCKS_VERSION.toByte(), 0x01, 0x00))
            output.flush()
            if (input.read() != SOCKS_VERSION || input.read() != 0x00) {
                failCode[0] = REP_GENERAL_FAILURE
                closeQuietly(socket)
                return null
            }

            // IP literals go as ATYP 1/4, everything else as a domain name.
            val req = if (isIpLiteral(host)) {
                val bytes = InetAddress.getByName(host).address
                val atyp = if (bytes.size == 16) ATYP_IPV6 else ATYP_IPV4
                byteArrayOf(SOCKS_VERSION.toByte(), CMD_CONNECT.toByte(), 0x00, atyp.toByte()) + bytes +
                    byteArrayOf(((port shr 8) and 0xFF).toByte(), (port and 0xFF).toByte())
            } else {
                val ascii = host.toByteArray(Charsets.US_ASCII)
                check(ascii.size <= 255) { "hostname too long" }
                byteArrayOf(SOCKS_VERSION.toByte(), CMD_CONNECT.toByte(), 0x00, ATYP_DOMAIN.toByte(), ascii.size.toByte()) + ascii +
                    byteArrayOf(((port shr 8) and 0xFF).toByte(), (port and 0xFF).toByte())
            }
            output.write(req)
            output.flush()

            if (input.read() != SOCKS_VERSION) { failCode[0] = REP_GENERAL_FAILURE; closeQuietly(socket); return null }
            val rep = input.read()
            input.read()
            val atyp = input.read()
            when (atyp) {
                ATYP_IPV4 -> input.readFully(ByteArray(4))
                ATYP_IPV6 -> input.readFully(ByteArray(16))
                ATYP_DOMAIN -> { val n = input.read(); if (n > 0) input.readFully(ByteArray(n)) }
            }
            input.readFully(ByteArray(2))
            if (rep != REP_SUCCESS) { failCode[0] = rep; closeQuietly(socket); return null }
            socket.soTimeout = 0
            Upstream(socket, input, output)
        } catch (e: Exception) {
            failCode[0] = REP_GENERAL_FAILURE
            closeQuietly(socket)
            null
        }
    }

    private fun relay(client: Socket, host: String, port: Int, clientOut: OutputStream) {
        // Reply to the client only once Lantern has actually opened the upstream session.
        val failCode = IntArray(1)
        val upstream = openUpstream(host, port, failCode)
        if (upstream == null) {
            val rep = if (failCode[0] != 0) failCode[0] else REP_GENERAL_FAILURE
            replyFailure(clientOut, rep)
            closeQuietly(client)
            return
        }
        val flow = Flow(flowSeq.incrementAndGet(), host, port, isTelegramLike(host))
        flow.up = upstream.socket; flow.client = client
        flows[flow.id] = flow
        fun finish() {
            if (flow.tg) (if (flow.rx > 0) tgOk else tgDead).incrementAndGet()
            flows.remove(flow.id)
            closeQuietly(upstream.socket); closeQuietly(client)
        }
        try {
            replySuccess(clientOut)
            val clientIn = client.getInputStream()

            // Client → Lantern on a worker thread; this thread runs Lantern → client.
            val up = Thread {
                try {
                    pipe(clientIn, upstream.output, txBytes, flow, upload = true)
                } catch (_: Throwable) { /* socket closed as the relay ends */ }
                try {
                    // The client finished sending: half-close toward Lantern so a response
                    // delimited by connection close can still arrive.
                    flow.halfClosedAt = System.currentTimeMillis()
                    upstream.socket.shutdownOutput()
                } catch (_: Throwable) {
                    // Half-close failed: drop both ends.
                    closeQuietly(upstream.socket)
                    closeQuietly(client)
                }
            }.apply { isDaemon = true; name = "lantern-front-up" }
            up.start()

            pipe(upstream.input, clientOut, rxBytes, flow, upload = false)
        } catch (e: Exception) {
        } finally {
            finish()
        }
    }

    private fun pipe(
        from: InputStream,
        to: OutputStream,
        counter: AtomicLong,
        flow: Flow? = null,
        upload: Boolean = false,
    ) {
        val buf = ByteArray(RELAY_BUFFER)
        try {
            while (true) {
                val n = from.read(buf)
                if (n < 0) break
                to.write(buf, 0, n)
                to.flush()
                counter.addAndGet(n.toLong())
                flow?.let {
                    // Uploads mark when the first byte was sent and when the current
                    // unanswered stretch began.
                    val now = System.currentTimeMillis()
                    if (upload) {
                        if (it.firstTxAt == 0L) it.firstTxAt = now
                        if (it.unansweredSince == 0L) it.unansweredSince = now
                        it.tx += n
                    } else {
                        it.rx += n
                        // An answer ends the unanswered stretch.
                        it.unansweredSince = 0L
                        lastRxAt.set(now)
                    }
                }
            }
        } catch (e: Exception) {
            // Socket closed mid-copy - the relay is ending anyway.
        }
    }

    // --------------------------------------------------------------------------
    //  UDP ASSOCIATE - answering DNS over TCP through Lantern
    // --------------------------------------------------------------------------

    /**
     * Service a UDP ASSOCIATE request.
     *
     * Only DNS (port 53) datagrams are answered, over a Lantern TCP connection.
     * Every other datagram is dropped. The association stays in place for as long
     * as the TCP control connection does.
     */
    private fun handleUdpAssociate(client: Socket, input: InputStream, output: OutputStream) {
        val udp = try {
            DatagramSocket(0, InetAddress.getByName("127.0.0.1"))
        } catch (e: Exception) {
            replyFailure(output, REP_GENERAL_FAILURE); closeQuietly(client); return
        }
        try {
            val boundPort = udp.localPort
            // Reply with the bound UDP relay address.
            output.write(
                byteArrayOf(
                    SOCKS_VERSION.toByte(), REP_SUCCESS.toByte(), 0x00, ATYP_IPV4.toByte(),
                    127, 0, 0, 1,
                    ((boundPort shr 8) and 0xFF).toByte(), (boundPort and 0xFF).toByte(),
                )
            )
            output.flush()
            // DNS is answered over Lantern TCP (see [resolveAnswer] / [dnsPool]).
            if (udpAssociations.incrementAndGet() == 1L) {
                ConnectionLog.record(
                    "LanternSocksFront UDP ASSOCIATE accepted (DNS answered through Lantern, other UDP dropped)",
                )
            }
            Thread { udpRelayLoop(udp) }
                .apply { isDaemon = true; name = "lantern-front-udp" }.start()
            // Hold the association open until the client tears down the TCP control
            // connection. When it does, the UDP socket is closed with it.
            while (running.get() && input.read() >= 0) { }
        } catch (e: Exception) {
            // Client gone - fall through to cleanup.
        } finally {
            closeQuietly(udp)
            closeQuietly(client)
        }
    }

    /** Receive SOCKS5 UDP request datagrams (RFC 1928 section 7) and answer DNS ones. */
    private fun udpRelayLoop(udp: DatagramSocket) {
        val buf = ByteArray(65535)
        val packet = DatagramPacket(buf, buf.size)
        while (running.get() && !udp.isClosed) {
            try {
                packet.length = buf.size
                udp.receive(packet)
            } catch (e: Exception) {
                break
            }
            val n = packet.length
            if (n < 10 || buf[2] != 0.toByte()) { udpDropped.incrementAndGet(); continue } // FRAG != 0: no reassembly
            val atyp = buf[3].toInt()
            val addrLen = when (atyp) {
                ATYP_IPV4 -> 4
                ATYP_IPV6 -> 16
                ATYP_DOMAIN -> 1 + (buf[4].toInt() and 0xFF)
                else -> -1
            }
            if (addrLen < 0) { udpDropped.incrementAndGet(); continue }
            val dataOffset = 4 + addrLen + 2
            if (n <= dataOffset) { udpDropped.incrementAndGet(); continue }
            val dstPort = ((buf[4 + addrLen].toInt() and 0xFF) shl 8) or (buf[5 + addrLen].toInt() and 0xFF)
            if (dstPort != 53) { udpDropped.incrementAndGet(); continue } // only DNS is answerable

            val query = buf.copyOfRange(dataOffset, n)
            // Answers go back with the same SOCKS5 UDP header that came in.
            val headerResp = buf.copyOfRange(0, dataOffset)
            val clientAddr = packet.socketAddress
            // Resolve on the DNS pool, off the UDP loop thread.
            val enqueuedAt = System.currentTimeMillis()
            val pool = dnsPool ?: return
            try {
                pool.execute {
                    try {
                        // Too old to be useful: drop it.
                        if (System.currentTimeMillis() - enqueuedAt > DNS_QUEUE_MAX_MS) {
                            dnsStale.incrementAndGet(); return@execute
                        }
                        val answer = resolveAnswer(query) ?: return@execute   // no resolver → stay silent
                        val resp = headerResp + answer
                        if (!udp.isClosed) {
                            udp.send(DatagramPacket(resp, resp.size, clientAddr))
                            udpDnsAnswered.incrementAndGet()
                        }
                    } catch (_: Throwable) { }
                }
            } catch (_: Exception) {
                // Pool gone - the association is ending with the front.
                break
            }
        }
    }

    // --------------------------------------------------------------------------
    //  udpgw - DNS over the UDP-over-TCP stream
    // --------------------------------------------------------------------------

    /** Serve a udpgw stream: DNS packets are answered through Lantern, everything else is ignored. */
    private fun serveUdpgw(client: Socket, input: DataInputStream, output: OutputStream) {
        ConnectionLog.record("LanternSocksFront udpgw stream up — DNS over TCP through Lantern")
        val writeLock = Any()
        try {
            while (running.get()) {
                val lo = input.read(); if (lo < 0) break
                val hi = input.read(); if (hi < 0) break
                val len = lo or (hi shl 8)
                if (len < 0 || len > 65535) break
                val msg = ByteArray(len); input.readFully(msg)
                if (len < 3) continue
                val flags = msg[0].toInt()
                val conid = (msg[2].toInt() and 0xff shl 8) or (msg[1].toInt() and 0xff)
                // Flag bit 0 is KEEPALIVE: no payload at all.
                if ((flags and 0x01) != 0) continue
                val isIpv6 = (flags and 0x08) != 0
                // Address followed by the port.
                val addrLen = if (isIpv6) 18 else 6
                if (len < 3 + addrLen) continue
                val addr = msg.copyOfRange(3, 3 + addrLen)
                val port = (addr[addrLen - 2].toInt() and 0xff shl 8) or (addr[addrLen - 1].toInt() and 0xff)
                if ((flags and 0x04) == 0 && port != 53) continue
                val data = msg.copyOfRange(3 + addrLen, len)
                if (data.isEmpty()) continue
                val pool = dnsPool ?: return
                val enq = System.currentTimeMillis()
                pool.execute {
                    try {
                        if (System.currentTimeMillis() - enq > DNS_QUEUE_MAX_MS) { dnsStale.incrementAndGet(); return@execute }
                        resolveThroughLantern(data, conid, addr, isIpv6, output, writeLock)
                    } catch (_: Throwable) { }
                }
            }
        } catch (_: Exception) {
        } finally {
            closeQuietly(client)
            ConnectionLog.record("LanternSocksFront udpgw stream closed")
        }
    }

    private fun u16(b: ByteArray, p: Int) = ((b[p].toInt() and 0xff) shl 8) or (b[p + 1].toInt() and 0xff)

    private fun skipName(a: ByteArray, start: Int): Int {
        var p = start
        while (p < a.size) {
            val len = a[p].toInt() and 0xff
            if (len == 0) return p + 1
            if ((len and 0xc0) == 0xc0) return if (p + 2 <= a.size) p + 2 else -1
            if ((len and 0xc0) != 0) return -1
            p += 1 + len
        }
        return -1
    }

    private fun dnsKey(q: ByteArray): String? {
        if (q.size < 17 || (q[2].toInt() and 0xF8) != 0) return null
        if (u16(q, 4) != 1) return null
        val sb = StringBuilder(); var p = 12
        while (true) {
            if (p >= q.size) return null
            val len = q[p].toInt() and 0xFF
            if (len == 0) break
            if ((q[p].toInt() and 0xC0) != 0 || p + 1 + len > q.size) return null
            for (i in 1..len) sb.append(Character.toLowerCase((q[p + i].toInt() and 0xFF).toChar()))
            sb.append('.'); p += 1 + len
        }
        if (p + 5 > q.size) return null
        return sb.toString() + "|" + u16(q, p + 1) + "|" + u16(q, p + 3)
    }

    /** Bounds for caching a DNS answer, and the TTL for negative answers. */
    private const val DNS_TTL_MIN_S = 15
    private const val DNS_TTL_MAX_S = 600
    private const val DNS_NEG_TTL_S = 30

    private class CachedAnswer(val bytes: ByteArray, val expiresAt: Long)
    @Volatile private var dnsOrder = resolverOrder(0)
    @Volatile private var dnsStaggerMs = resolverStaggerMs(0)
    private const val DNS_FAIL_LOG_MAX = 8

    private fun resolverStaggerMs(mode: Int): Long = when (mode) {
        1, 2, 3 -> 1200L
        else -> 250L
    }

    private class DnsTry(val answer: ByteArray?, val refused: ByteArray?, val why: String)

    private fun queryOnce(resolver: String, query: ByteArray, sockets: MutableList<Socket>, done: AtomicBoolean): DnsTry {
        // DNS over TCP to the resolver through Lantern, with the DNS timeout for the
        // handshake and for the reply.
        val ec = IntArray(1)
        val up = openUpstreamOnce(resolver, 53, ec, DNS_TIMEOUT_MS)
            ?: return DnsTry(null, null, "connect-failed(${ec[0]})")
        sockets.add(up.socket)
        try {
            if (done.get()) return DnsTry(null, null, "cancelled")
            up.socket.soTimeout = DNS_TIMEOUT_MS
            val out = up.output
            out.write((query.size shr 8) and 0xFF); out.write(query.size and 0xFF); out.write(query); out.flush()

            val h0 = up.input.read(); val h1 = up.input.read()
            if (h0 < 0 || h1 < 0) return DnsTry(null, null, "closed")
            val rlen = (h0 shl 8) or h1
            if (rlen < 12) return DnsTry(null, null, "short")
            val msg = ByteArray(rlen); up.input.readFully(msg)
            if (msg[0] != query[0] || msg[1] != query[1]) return DnsTry(null, null, "wrong-id")
            if ((msg[2].toInt() and 0x80) == 0) return DnsTry(null, null, "not-a-response")
            val rc = msg[3].toInt() and 0x0F
            if (rc == 2 || rc == 5) return DnsTry(null, msg, "rcode$rc")
            return DnsTry(msg, null, "")
        } catch (e: java.net.SocketTimeoutException) {
            return DnsTry(null, null, "timeout")
        } catch (e: Exception) {
            return DnsTry(null, null, e.javaClass.simpleName)
        } finally {
            closeQuietly(up.socket)
        }
    }

    private class RaceResult(val answer: ByteArray?, val refused: ByteArray?, val reasons: String)

    /**
     * Resolve TCP DNS through the resolver list, starting each resolver [staggerMs]
     * after the previous one. The answer lands in a one-slot queue; the race closes
     * the moment one worker fills it.
     */

    private fun queryRace(query: ByteArray, order: List<String>, staggerMs: Long): RaceResult {
        val winner = java.util.concurrent.LinkedBlockingQueue<ByteArray>(1)
        val done = AtomicBoolean(false)
        // Open sockets, closed once the race is over.
        val sockets = java.util.concurrent.CopyOnWriteArrayList<Socket>()
        val finished = AtomicInteger(0)
        val reasons = ConcurrentHashMap<String, String>()
        val refused = java.util.concurrent.atomic.AtomicReference<ByteArray?>(null)

        order.forEachIndexed { idx, resolver ->
            Thread {
                try {
                    val deadline = System.currentTimeMillis() + idx * staggerMs
                    while (!done.get() && running.get() && System.currentTimeMillis() < deadline) Thread.sleep(25)
                    if (done.get() || !running.get()) return@Thread
                    val r = queryOnce(resolver, query, sockets, done)
                    reasons[resolver] = r.why
                    if (r.refused != null) refused.compareAndSet(null, r.refused)
                    if (r.answer != null && done.compareAndSet(false, true)) winner.offer(r.answer)
                } catch (_: Throwable) {
                } finally {
                    finished.incrementAndGet()
                }
            }.apply { isDaemon = true; name = "lantern-dns" }.start()
        }

        val deadline = System.currentTimeMillis() + DNS_TIMEOUT_MS + order.size * staggerMs
        var answer: ByteArray? = null
        while (answer == null && running.get() && System.currentTimeMillis() < deadline) {
            answer = winner.poll(100, java.util.concurrent.TimeUnit.MILLISECONDS)
            if (answer == null && finished.get() >= order.size) { answer = winner.poll(); break }
        }
        done.set(true)
        sockets.forEach { closeQuietly(it) }
        val detail = order.joinToString(" ") { "${it}=${reasons[it] ?: "not-run"}" }
        return RaceResult(answer, refused.get(), detail)
    }

    /** A short single-line description of the query for logs. */
    private fun queryLabel(q: ByteArray): String {
        val k = dnsKey(q) ?: return "?"
        val parts = k.split("|")
        return if (parts.size == 3) "${parts[0].trimEnd('.')} type=${parts[1]}" else "?"
    }

    /**
     * Answer a DNS query from the cache or through the resolver race, caching by
     * (name, type, class). When no resolver answers, a SERVFAIL/REFUSED response
     * seen during the race is returned, if there was one.
     */
    private fun resolveAnswer(query: ByteArray): ByteArray? {
        val key = if (dnsCacheOn) dnsKey(query) else null
        var answer: ByteArray? = null
        if (key != null) {
            answer = cacheGet(key, query)
            if (answer != null) dnsHits.incrementAndGet() else dnsMisses.incrementAndGet()
        }
        if (answer == null) {
            val result = queryRace(query, dnsOrder, dnsStaggerMs)
            answer = result.answer
            if (answer == null) {
                dnsFailed.incrementAndGet()
                if (dnsFailLogs.incrementAndGet() <= DNS_FAIL_LOG_MAX) {
                    ConnectionLog.record("LanternSocksFront dns failed: ${queryLabel(query)} — ${result.reasons}")
                }
                return result.refused
            }
            // Fake-IP answers are not cached.
            if (key != null && !answersFakeIp(answer)) cachePut(key, answer)
        }
        dnsAnswered.incrementAndGet()
        if (answersFakeIp(answer)) dnsFakeIp.incrementAndGet()
        return answer
    }

    /** Does an A record in the answer point into the fake-IP range 198.18.0.0/15? */
    private fun answersFakeIp(m: ByteArray): Boolean {
        try {
            if (m.size < 12) return false
            var p = 12
            val qd = ((m[4].toInt() and 0xff) shl 8) or (m[5].toInt() and 0xff)
            val an = ((m[6].toInt() and 0xff) shl 8) or (m[7].toInt() and 0xff)
            fun skipName() {
                while (p < m.size) {
                    val len = m[p].toInt() and 0xff
                    when {
                        len == 0 -> { p++; return }
                        len and 0xc0 == 0xc0 -> { p += 2; return }
                        else -> p += 1 + len
                    }
                }
            }
            repeat(qd) { skipName(); p += 4 }
            repeat(an) {
                skipName()
                if (p + 10 > m.size) return false
                val type = ((m[p].toInt() and 0xff) shl 8) or (m[p + 1].toInt() and 0xff)
                val rdlen = ((m[p + 8].toInt() and 0xff) shl 8) or (m[p + 9].toInt() and 0xff)
                p += 10
                if (type == 1 && rdlen == 4 && p + 4 <= m.size &&
                    (m[p].toInt() and 0xff) == 198 && (m[p + 1].toInt() and 0xfe) == 18
                ) return true
                p += rdlen
            }
        } catch (_: Exception) { }
        return false
    }

    private fun cacheGet(key: String, query: ByteArray): ByteArray? {
        val hit = synchronized(dnsCache) {
            val e = dnsCache[key]
            if (e != null && e.expiresAt <= System.currentTimeMillis()) { dnsCache.remove(key); null } else e
        } ?: return null
        val out = hit.bytes.copyOf()
        out[0] = query[0]; out[1] = query[1]
        return out
    }

    private fun cachePut(key: String, answer: ByteArray) {
        val ttl = dnsTtlSeconds(answer) ?: return
        synchronized(dnsCache) { dnsCache[key] = CachedAnswer(answer, System.currentTimeMillis() + ttl * 1000L) }
    }

    /**
     * TTL for caching, or null = do not cache this answer at all.
     */
    private fun dnsTtlSeconds(a: ByteArray): Int? {
        if (a.size < 12) return null
        if ((a[2].toInt() and 0x02) != 0) return null // TC: truncated
        when (a[3].toInt() and 0x0F) {
            3 -> return DNS_NEG_TTL_S // NXDOMAIN
            0 -> {}
            else -> return null // SERVFAIL/REFUSED/…
        }
        var p = 12
        val qd = u16(a, 4)
        val an = u16(a, 6)
        repeat(qd) { p = skipName(a, p); if (p < 0) return null; p += 4 }
        if (an == 0) return DNS_NEG_TTL_S // NOERROR with no answer
        var minTtl = Int.MAX_VALUE
        repeat(an) {
            p = skipName(a, p)
            if (p < 0 || p + 10 > a.size) return null
            val type = u16(a, p)
            val ttl = (
                ((a[p + 4].toLong() and 0xFF) shl 24) or ((a[p + 5].toLong() and 0xFF) shl 16) or
                    ((a[p + 6].toLong() and 0xFF) shl 8) or (a[p + 7].toLong() and 0xFF)
                )
            val rdlen = u16(a, p + 8)
            p += 10 + rdlen
            if (p > a.size) return null
            if (type != 41) minTtl = minOf(minTtl, ttl.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()) // OPT TTL = flags
        }
        if (minTtl == Int.MAX_VALUE) return null
        return minTtl.coerceIn(DNS_TTL_MIN_S, DNS_TTL_MAX_S)
    }

    /** Write a DNS answer back on the udpgw stream as one framed packet. */
    private fun resolveThroughLantern(
        query: ByteArray,
        conid: Int,
        address: ByteArray,
        isIpv6: Boolean,
        output: OutputStream,
        writeLock: Any,
    ) {
        val answer = resolveAnswer(query) ?: return
        val len = address.size + 3 + answer.size
        val frame = ByteArray(len)
        frame[0] = (if (isIpv6) 8 else 0).toByte()
        frame[1] = (conid and 0xff).toByte()
        frame[2] = ((conid shr 8) and 0xff).toByte()
        System.arraycopy(address, 0, frame, 3, address.size)
        System.arraycopy(answer, 0, frame, address.size + 3, answer.size)
        synchronized(writeLock) {
            try {
                // udpgw length prefix is little-endian.
                output.write(len and 0xff)
                output.write((len shr 8) and 0xff)
                output.write(frame)
                output.flush()
            } catch (_: Exception) { }
        }
    }

    /** Close, ignoring errors. Null-safe so teardown can call without checking. */
    private fun closeQuietly(c: java.io.Closeable?) {
        if (c == null) return
        try { c.close() } catch (_: Exception) { }
    }

}
