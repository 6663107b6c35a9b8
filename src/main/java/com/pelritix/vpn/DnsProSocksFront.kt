package com.pelritix.vpn

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantLock
import kotlin.random.Random
import kotlin.text.Charsets

/**
 * Local SOCKS5 front for DNSpro VPN mode. TCP CONNECT requests are carried
 * through [DnsProUpstream]; the UDP-over-TCP endpoint ([UDPGW_PORT]) accepts
 * DNS datagrams only and answers them through persistent TCP/53 resolver
 * streams opened over the same upstream.
 */
object DnsProSocksFront {

    const val LISTEN_PORT = 1835
    private const val UDPGW_PORT = 7300
    private const val DNS_WORKERS = 6
    private const val DNS_WARM = 4
    private const val DNS_QUEUE = 128
    private const val FLOW_MAX = 4096
    /** Idle time after which a resolver stream is reopened instead of reused. */
    private const val DNS_IDLE_MS = 15_000L
    /** Heal passes only run while an app asked for something within this window. */
    private const val DEMAND_WINDOW_MS = 60_000L
    /** Consecutive failures after which the session is treated as sick. */
    private const val SICK_FAILS = 6
    private const val SICK_HEAL_GAP_MS = 15_000L
    private const val KEEPALIVE_ENABLED = false
    private const val KEEPALIVE_AFTER_MS = 9_000L

    @Volatile private var server: ServerSocket? = null
    private var pool: ExecutorService? = null
    /** Bounded pool for UDPGW datagrams: queries are resolved in parallel after the
     *  demux loop reads them, so one stalled reply cannot block later datagrams. When
     *  the queue is full the oldest waiting query is dropped, like lost UDP. */
    private var dnsPool: ExecutorService? = null
    private var timer: ScheduledExecutorService? = null
    @Volatile private var upstream: DnsProUpstream? = null
    private val tcpOk = AtomicLong(0); private val tcpFail = AtomicLong(0)
    private val dnsOk = AtomicLong(0); private val dnsFail = AtomicLong(0)
    // Why failed connect attempts failed: fast failures versus ones that took at
    // least 4 s. Only counted while the upstream session was ready.
    private val openFastFail = AtomicLong(0); private val openSlowFail = AtomicLong(0)
    private val openOkMs = AtomicLong(0); private val openOkN = AtomicLong(0)
    private val lastNote = AtomicLong(0)
    /** When this front started, or when the health clock was last reset. */
    @Volatile private var startedAt: Long = 0L

    /** Cumulative health snapshot for the transport-health monitor.
     *  [ok]/[fail] are cumulative (tcp + dns), [lastOkAt] the last successful
     *  upstream exchange, [failsSinceOk] the current run of consecutive failures,
     *  [startedAt] the start of the measurement window. */
    class Health(
        val ok: Long, val fail: Long, val lastOkAt: Long,
        val failsSinceOk: Long, val startedAt: Long,
        val workersUp: Int, val workers: Int
    )
    /** Last time a DNS reply or TCP CONNECT came back through the session. */
    @Volatile private var lastOkAt: Long = 0L
    /** Consecutive upstream failures since the last success. */
    private val failsSinceOk = AtomicLong(0)
    private fun markOk() { lastOkAt = System.currentTimeMillis(); failsSinceOk.set(0) }
    private fun markFail() { failsSinceOk.incrementAndGet() }
    /** Health snapshot for the transport monitor - see [Health]. */
    fun health(): Health = Health(
        tcpOk.get() + dnsOk.get(), tcpFail.get() + dnsFail.get(),
        lastOkAt, failsSinceOk.get(), startedAt,
        workers.count { it.conn != null }, workers.size
    )

    /** Start a fresh measurement window and clear the failure run. */
    fun resetHealthClock() { startedAt = System.currentTimeMillis(); failsSinceOk.set(0) }

    /** Rate-limited note about a notable upstream event: at most one entry every
     *  three seconds. */
    private fun note(msg: String) {
        val now = System.currentTimeMillis()
        val last = lastNote.get()
        if (now - last > 3_000 && lastNote.compareAndSet(last, now)) {
            ConnectionLog.record("Last Net front: $msg")
        }
    }

    /** Per-session SOCKS-front byte counters. */
    private val tx = AtomicLong(0); private val rx = AtomicLong(0)
    val sessionTx: Long get() = tx.get(); val sessionRx: Long get() = rx.get()

    val isRunning get() = running
    @Volatile private var running = false

    // Counter values at the last summary line; each line reports the difference.
    private var sFast = 0L; private var sSlow = 0L; private var sOkMs = 0L; private var sOkN = 0L
    private var sTcpOk = 0L; private var sTcpFail = 0L
    private var sDnsOk = 0L; private var sDnsFail = 0L
    private var sRx = 0L; private var sTx = 0L

    /** Fallback resolver when no configured worker host is a valid IPv4 address. */
    @Volatile private var dnsHost: String = "1.1.1.1"
    /** Answer cache keyed by the query without its TXID. Expired entries are only
     *  re-served when the tunnel gives no answer (see [STALE_MAX_MS]). */
    private class Cached(val response: ByteArray, val expires: Long)
    private val cache = ConcurrentHashMap<String, Cached>()
    private const val CACHE_MAX = 512
    /** How long past its expiry a successful cached answer may still be served
     *  when a lookup through the tunnel fails. */
    private const val STALE_MAX_MS = 30L * 60_000

    private val openClients = ConcurrentHashMap.newKeySet<Socket>()
    // Open upstream conns (SOCKS splices + resolver streams): closed on stop so a
    // blocking read can't keep the front alive past disconnect.
    private val openConns = ConcurrentHashMap.newKeySet<DnsProUpstream.Conn>()

    /** Persistent DNS worker: its own resolver host and its own TCP/53 stream
     *  through the upstream. */
    private class DnsWorker(val id: Int, val host: String, minBackoffMs: Long, maxBackoffMs: Long) {
        val lock = ReentrantLock()
        @Volatile var conn: DnsConn? = null
        /** Recycling bookkeeping: consecutive failures, last success, a rest window
         *  after failure, and a dead flag when recreation is disabled. */
        @Volatile var lastOk: Long = System.currentTimeMillis()
        @Volatile var failStreak: Int = 0
        @Volatile var restUntil: Long = 0L
        @Volatile var dead: Boolean = false
        /** This worker's own backoff: a failure rests only this worker. */
        val backoff = Backoff(minBackoffMs, maxBackoffMs)
        val opens = AtomicInteger(0)
        /** Times this worker's stream was replaced after it broke or stalled. */
        val recreated = AtomicInteger(0)
        /** True once an exchange failed; the next fresh open counts as a recreation. */
        @Volatile var broken = false
    }
    /** Replaced as a whole by start() and stop(). */
    @Volatile private var workers: List<DnsWorker> = emptyList()
    @Volatile private var recreateWorkers: Boolean = true
    @Volatile private var workerStallMs: Long = 30_000L

    /** Workers tried per lookup while the session is not sick. */
    private const val MAX_WORKER_TRIES = 3

    /** Replies that came back too late or for a flow that was replaced. */
    private val lateDropped = AtomicLong(0)
    private val healed = AtomicInteger(0)
    private val staleServed = AtomicLong(0)
    private val dnsTimedOut = AtomicLong(0)
    private val dnsBroken = AtomicLong(0)
    /** Opens that failed while the upstream session was not ready. */
    private val noSession = AtomicLong(0)
    /** Heal opens currently in flight. */
    private val healing = AtomicInteger(0)
    /** Last time a real app request reached the front; heal passes only run shortly after one. */
    @Volatile private var lastDemandAt: Long = 0L
    @Volatile private var lastHealAt: Long = 0L

    private class DnsConn(val conn: DnsProUpstream.Conn, val host: String) {
        val inp = DataInputStream(conn.input)
        @Volatile var lastUsed = System.currentTimeMillis()
    }
    /** Profile-driven (NetTimeouts) timing, set by start(). */
    @Volatile private var tmo: NetTimeouts = NetTimeouts(true)
    @Volatile private var dnsTimeoutMs = 20_000L
    @Volatile private var cacheTtlMs = 300_000L
    /** How many dead workers one heal pass may reopen in parallel. */
    @Volatile private var healLimit = 2
    private val dnsRr = AtomicInteger(0)
    @Volatile private var sessionWasReady = true
    private val pinging = AtomicInteger(0)

    class WorkerConfig(
        val hosts: List<String> = DnsProTuning.UDP_WORKER_DNS_DEFAULT,
        val count: Int = 5,
        val recreate: Boolean = true,
        val stallMs: Long = 45_000L,
        /** Selects the NetTimeouts profile and the heal limit. */
        val national: Boolean = true
    )

    @Synchronized
    fun start(up: DnsProUpstream, dns: String, warm: Int = DNS_WARM, cfg: WorkerConfig = WorkerConfig()): Boolean {
        stop()
        return try {
            upstream = up
            dnsHost = if (DnsProTuning.isIpv4(dns)) dns else "1.1.1.1"
            val hosts = cfg.hosts.filter(DnsProTuning::isIpv4).distinct()
                .ifEmpty { listOf(dnsHost) }
            tmo = NetTimeouts(cfg.national)
            dnsTimeoutMs = tmo.dnsTimeoutMs
            cacheTtlMs = 300_000L
            healLimit = if (cfg.national) 2 else 3
            workers = (0 until cfg.count.coerceIn(1, 8)).map { i ->
                DnsWorker(i, hosts[i % hosts.size], tmo.workerBackoffMinMs, tmo.workerBackoffMaxMs)
            }
            recreateWorkers = cfg.recreate
            workerStallMs = cfg.stallMs.coerceIn(5_000L, 120_000L)
            lateDropped.set(0); healed.set(0); staleServed.set(0); healing.set(0); noSession.set(0)
            dnsTimedOut.set(0); dnsBroken.set(0)
            failsSinceOk.set(0); lastOkAt = 0L
            startedAt = System.currentTimeMillis(); lastDemandAt = startedAt
            lastHealAt = 0L
            tx.set(0); rx.set(0)
            cache.clear()
            tcpOk.set(0); tcpFail.set(0); dnsOk.set(0); dnsFail.set(0)
            openFastFail.set(0); openSlowFail.set(0); openOkMs.set(0); openOkN.set(0)
            sTcpOk = 0; sTcpFail = 0; sDnsOk = 0; sDnsFail = 0; sRx = 0; sTx = 0
            sFast = 0; sSlow = 0; sOkMs = 0; sOkN = 0
            // Kept before the bind, so stop() closes it when the bind fails.
            val s = ServerSocket()
            server = s
            s.reuseAddress = true
            s.bind(InetSocketAddress(InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)), LISTEN_PORT), 64)
            pool = Executors.newCachedThreadPool { r ->
                Thread(r, "dnspro-front").apply { isDaemon = true }
            }
            val dnsThreads = maxOf(DNS_WORKERS, workers.size + 1)
            dnsPool = ThreadPoolExecutor(
                dnsThreads, dnsThreads, 0L, TimeUnit.MILLISECONDS,
                ArrayBlockingQueue<Runnable>(DNS_QUEUE),
                ThreadFactory { r -> Thread(r, "dnspro-dns").apply { isDaemon = true } },
                ThreadPoolExecutor.DiscardOldestPolicy()
            )
            timer = Executors.newSingleThreadScheduledExecutor { r ->
                Thread(r, "dnspro-timer").apply { isDaemon = true }
            }
            running = true
            // Every 15 s: one line of cumulative counters and worker state, then one
            // summary line for the last window.
            timer?.scheduleAtFixedRate({
                val workersUp = workers.count { it.conn != null }
                val resting = workers.count { it.restUntil > System.currentTimeMillis() }
                val recreated = workers.sumOf { it.recreated.get() }
                val upDiag = upstream?.diag?.takeIf { it.isNotEmpty() } ?: ""
                ConnectionLog.record(
                    "Last Net front: tcp ok=${tcpOk.get()} fail=${tcpFail.get()}" +
                    " dns ok=${dnsOk.get()} fail=${dnsFail.get()} open-conns=${openConns.size}" +
                    " dns-workers=$workersUp/${workers.size} resting=$resting recreated=$recreated" +
                    " healed=${healed.get()} late-dropped=${lateDropped.get()} stale-served=${staleServed.get()}" +
                    " no-session=${noSession.get()} dns-timed-out=${dnsTimedOut.get()}" +
                    " dns-broken=${dnsBroken.get()}${tx.get()} down=${rx.get()}$upDiag"
                )
                ConnectionLog.record(summaryLine())
            }, 15, 15, TimeUnit.SECONDS)
            // Worker maintenance every 2 s; a throwing pass must not cancel the schedule.
            timer?.scheduleWithFixedDelay({
                runCatching { maintainWorkers() }
            }, 2, 2, TimeUnit.SECONDS)
            val target = warm.coerceIn(0, workers.size)
            for (i in 0 until target) dnsPool?.execute { warmWorker(workers[i]) }
            pool!!.execute {
                while (running) {
                    val c = try { s.accept() } catch (e: Exception) { break }
                    openClients.add(c)
                    pool?.execute { try { serve(c) } catch (e: Exception) {} finally { closeClient(c) } }
                }
            }
            true
        } catch (e: Exception) {
            ConnectionLog.record("Last Net front failed to start: ${e.message}")
            stop()
            false
        }
    }

    @Synchronized
    fun stop() {
        running = false
        try { server?.close() } catch (e: Throwable) {}
        server = null
        // Close every blocked client socket first so its splice read breaks.
        openClients.toList().forEach { closeClient(it) }
        openClients.clear()
        // Upstream conns (incl. idle resolver streams) die with the front so no
        // blocked read outlives it.
        openConns.toList().forEach { it.close() }
        openConns.clear()
        workers.forEach { it.conn = null }
        workers = emptyList()
        pool?.shutdownNow()
        pool = null
        dnsPool?.shutdownNow()
        dnsPool = null
        timer?.shutdownNow()
        timer = null
        upstream = null
        cache.clear()
    }

    private fun closeClient(s: Socket) {
        openClients.remove(s)
        try { s.close() } catch (e: Throwable) {}
    }

    private fun serve(client: Socket) {
        client.tcpNoDelay = true
        client.soTimeout = 30_000
        val inp = DataInputStream(client.getInputStream())
        val out = client.getOutputStream()

        // Greeting: VER NMETHODS METHODS...
        if (inp.readUnsignedByte() != 0x05) return
        val nMethods = inp.readUnsignedByte()
        val methods = ByteArray(nMethods); inp.readFully(methods)
        out.write(byteArrayOf(0x05, 0x00)); out.flush()

        // Request: VER CMD RSV ATYP DST.ADDR DST.PORT
        val head = ByteArray(4); inp.readFully(head)
        if (head[0].toInt() != 0x05) return
        val atyp = head[3].toInt()
        val addr = readAddress(inp, atyp) ?: run { replyFail(out, 0x08); return }
        val port = inp.readUnsignedShort()
        if (head[1].toInt() != 0x01) { replyFail(out, 0x07); return }   // CONNECT only

        // UDP-over-TCP ("udpgw") endpoint: only DNS datagrams (port 53) are
        // answered, all others are ignored.
        if (atyp == 0x01 && addr.contentEquals(byteArrayOf(0, 0, 0, 0)) && port == UDPGW_PORT) {
            out.write(byteArrayOf(5, 0, 0, 1, 0, 0, 0, 0, 0, 0)); out.flush()
            client.soTimeout = 0
            serveUdpgw(inp, out)
            return
        }

        val up = upstream ?: run { replyFail(out, 0x01); return }
        lastDemandAt = System.currentTimeMillis()
        if (atyp == 0x04) { tcpFail.incrementAndGet(); replyFail(out, 0x04); return }  // no IPv6 transport
        val t0 = System.currentTimeMillis()
        val target = up.open(hostOf(atyp, addr), port)
        val openMs = System.currentTimeMillis() - t0
        if (target == null) {
            // Without a ready session the failure is counted separately and does not
            // count against the session's health.
            if (!up.sessionReady) { noSession.incrementAndGet() } else {
                tcpFail.incrementAndGet()
                markFail()
                if (openMs >= 4_000L) openSlowFail.incrementAndGet() else openFastFail.incrementAndGet()
            }
            note("open ${hostOf(atyp, addr)}:$port failed after $openMs")
            replyFail(out, 0x05)
            return
        }
        openOkMs.addAndGet(openMs); openOkN.incrementAndGet()
        tcpOk.incrementAndGet()
        markOk()
        openConns.add(target)

        try {
            out.write(byteArrayOf(0x05, 0x00, 0x00, 0x01, 0, 0, 0, 0, 0, 0))
            out.flush()
            client.soTimeout = 0

            // Splice both directions until either side closes.
            splice(client, target)
        } finally {
            target.close()
            openConns.remove(target)
        }
    }

    /** Summary of the last 15 s window: deltas against the values seen at the previous line. */
    private fun summaryLine(): String {
        val tcpOkNow = tcpOk.get(); val tcpFailNow = tcpFail.get()
        val dnsOkNow = dnsOk.get(); val dnsFailNow = dnsFail.get()
        val rxNow = rx.get(); val txNow = tx.get()
        val fastNow = openFastFail.get(); val slowNow = openSlowFail.get()
        val okMsNow = openOkMs.get(); val okNNow = openOkN.get()
        val tcpOkD = tcpOkNow - sTcpOk; val tcpFailD = tcpFailNow - sTcpFail
        val dnsOkD = dnsOkNow - sDnsOk; val dnsFailD = dnsFailNow - sDnsFail
        val rxD = rxNow - sRx; val txD = txNow - sTx
        val fastD = fastNow - sFast; val slowD = slowNow - sSlow
        val okMsD = okMsNow - sOkMs; val okND = okNNow - sOkN
        sTcpOk = tcpOkNow; sTcpFail = tcpFailNow
        sDnsOk = dnsOkNow; sDnsFail = dnsFailNow
        sRx = rxNow; sTx = txNow
        sFast = fastNow; sSlow = slowNow
        sOkMs = okMsNow; sOkN = okNNow
        val avgOpenMs = if (okND > 0) okMsD / okND else 0L
        val okAt = lastOkAt
        val lastOkAge = if (okAt > 0) (System.currentTimeMillis() - okAt) / 1000 else -1L
        val windowTotal = tcpOkD + tcpFailD + dnsOkD + dnsFailD
        val diag = when {
            windowTotal == 0L && rxD < KB -> "idle: no app asked for anything in this window"
            rxD < KB && tcpOkD == 0L && dnsOkD == 0L -> "STALLED: apps asked, nothing came back from the tunnel"
            tcpOkD + dnsOkD == 0L -> "data flows, but no new connection or lookup succeeded"
            tcpOkD * 3 < tcpFailD -> "POOR: most connections fail"
            else -> ""
        }
        val rxKb = rxD / KB; val txKb = txD / KB
        val ageStr = if (lastOkAge >= 0) lastOkAge.toString() else "never"
        return "Last Net summary (15 s): " +
            "apps ok=$tcpOkD failed=$tcpFailD" +
            " (no reply $slowD, refused/queue-full $fastD) avg-open=$avgOpenMs" +
            "$dnsOkD failed=$dnsFailD \u00b7 data down=$rxKb${txKb}KB" +
            " \u00b7 last success $ageStr \u00b7 dns-workers=${workers.count { it.conn != null }}/${workers.size} -> $diag"
    }

    private fun hostOf(atyp: Int, addr: ByteArray): String = when (atyp) {
        0x01 -> addr.joinToString(".") { (it.toInt() and 0xFF).toString() }
        0x04 -> InetAddress.getByAddress(addr).hostAddress ?: ""
        else -> String(addr, 1, addr[0].toInt() and 0xFF, Charsets.ISO_8859_1)
    }

    private const val KB = 1024L

    private fun replyFail(out: OutputStream, code: Int) {
        out.write(byteArrayOf(0x05, code.toByte(), 0x00, 0x01, 0, 0, 0, 0, 0, 0))
        out.flush()
    }

    private fun readAddress(inp: DataInputStream, atyp: Int): ByteArray? = when (atyp) {
        0x01 -> ByteArray(4).also(inp::readFully)
        0x03 -> {
            val len = inp.readUnsignedByte()
            byteArrayOf(len.toByte()) + ByteArray(len).also(inp::readFully)
        }
        0x04 -> ByteArray(16).also(inp::readFully)
        else -> null
    }

    private fun splice(a: Socket, c: DnsProUpstream.Conn) {
        val aOut = try { a.getOutputStream() } catch (e: Exception) { try { a.close() } catch (e: Throwable) {}; c.close(); return }
        Thread({ try { pump(c.input, aOut, rx) } catch (e: Throwable) {} finally { try { a.close() } catch (e: Throwable) {}; c.close() } }, "dnspro-splice").apply { isDaemon = true }.start()
        try { pump(a.getInputStream(), c.output, tx, shape = true) } catch (e: Throwable) {} finally { try { a.close() } catch (e: Throwable) {}; c.close() }
    }

    /** Copies until end of stream. With [shape], traffic past the first 32 KB of
     *  the stream is paced by [Shaper]. */
    private fun pump(src: InputStream, dst: OutputStream, counter: AtomicLong, shape: Boolean = false) {
        val buf = ByteArray(16384)
        var seen = 0L
        while (true) {
            val n = src.read(buf); if (n < 0) break
            if (shape && seen >= 32_768L) Shaper.pace(n)
            seen += n
            dst.write(buf, 0, n)
            dst.flush()
            counter.addAndGet(n.toLong())
        }
    }

    /** UDP-over-TCP dispatcher: frames are parsed sequentially, DNS queries are
     *  resolved in parallel on [dnsPool]. Frame: length (2, little endian), flags,
     *  conn id (2), address (4 or 16), port (2), payload. */
    private fun serveUdpgw(inp: DataInputStream, rawOut: OutputStream) {
        val out = DataOutputStream(rawOut)
        // conn id -> header of its latest query; a reply is only sent for the latest one
        val flows = ConcurrentHashMap<Int, ByteArray>()
        while (running) {
            val len = inp.readUnsignedByte() or (inp.readUnsignedByte() shl 8)
            if (len < 1) continue
            val frame = ByteArray(len)
            inp.readFully(frame)
            val flags = frame[0].toInt()
            if ((flags and 1) != 0) continue
            val ipv6 = (flags and 8) != 0
            val addrLen = if (ipv6) 16 else 4
            val headerLen = addrLen + 5
            if (len <= headerLen) continue
            val port = ((frame[addrLen + 3].toInt() and 0xFF) shl 8) or (frame[addrLen + 4].toInt() and 0xFF)
            if (port != 53) continue
            val query = frame.copyOfRange(headerLen, len)
            val header = frame.copyOfRange(0, headerLen)
            val connId = (frame[1].toInt() and 0xFF) or ((frame[2].toInt() and 0xFF) shl 8)
            if (flows.size >= FLOW_MAX) flows.clear()
            flows[connId] = header
            val t0 = System.currentTimeMillis()
            dnsPool?.execute {
                if (System.currentTimeMillis() - t0 > dnsTimeoutMs) {
                    lateDropped.incrementAndGet()
                    return@execute
                }
                val answer = resolve(query) ?: return@execute
                val current = flows[connId]
                if (System.currentTimeMillis() - t0 > dnsTimeoutMs || current == null || !current.contentEquals(header)) {
                    lateDropped.incrementAndGet()
                    return@execute
                }
                val total = answer.size + headerLen
                val reply = ByteArray(total)
                System.arraycopy(header, 0, reply, 0, headerLen)
                reply[0] = (if (ipv6) 8 else 0).toByte()
                System.arraycopy(answer, 0, reply, headerLen, answer.size)
                synchronized(out) {
                    try {
                        out.writeByte(total and 0xFF)
                        out.writeByte(total shr 8)
                        out.write(reply)
                        out.flush()
                    } catch (e: Throwable) {}
                }
            }
        }
    }

    private fun resolve(query: ByteArray): ByteArray? {
        if (query.size < 12) return null
        // Key without the TXID, so retries of the same question share one entry.
        val key = query.copyOfRange(2, query.size).joinToString("") { String.format("%02x", it) }
        val now = System.currentTimeMillis()
        lastDemandAt = now
        val hit = cache[key]
        if (hit != null && hit.expires > now) {
            return hit.response.copyOf().also { it[0] = query[0]; it[1] = query[1] }
        }
        val answer = dnsOverTunnel(query)
        if (answer == null) {
            dnsFail.incrementAndGet()
            val up = upstream
            if (up == null || up.sessionReady) markFail()
            note("DNS lookup failed (no answer through the tunnel)")
            val stale = cache[key]
            if (stale != null && now < stale.expires + STALE_MAX_MS &&
                stale.response.size > 12 && (stale.response[3].toInt() and 0xF) == 0
            ) {
                staleServed.incrementAndGet()
                return stale.response.copyOf().also { it[0] = query[0]; it[1] = query[1] }
            }
            return null
        }
        dnsOk.incrementAndGet()
        markOk()
        val rcode = answer[3].toInt() and 0xF
        // Cache answers and NXDOMAIN only.
        if (answer.size > 12 && (rcode == 0 || rcode == 3)) {
            if (cache.size >= CACHE_MAX) cache.clear()
            cache[key] = Cached(answer, now + cacheTtlMs)
        }
        return answer
    }

    /** Round-robin over the workers: a first pass takes only free workers, a second
     *  waits up to 1 s for each lock. */
    private fun dnsOverTunnel(query: ByteArray): ByteArray? {
        val ws = workers
        if (ws.isEmpty()) return null
        val frame = byteArrayOf((query.size shr 8).toByte(), query.size.toByte()) + query
        val start = (dnsRr.getAndIncrement() and 0x7fffffff) % ws.size
        val deadline = System.currentTimeMillis() + dnsTimeoutMs
        val maxTries = if (failsSinceOk.get() < SICK_FAILS) MAX_WORKER_TRIES else 1
        var tries = 0
        for (pass in 0 until 2) {
            for (k in 0 until ws.size) {
                if (!running || System.currentTimeMillis() >= deadline) return null
                val w = ws[(start + k) % ws.size]
                if (w.dead || w.restUntil > System.currentTimeMillis()) continue
                val locked = try {
                    if (pass == 0) w.lock.tryLock() else w.lock.tryLock(1, TimeUnit.SECONDS)
                } catch (e: InterruptedException) {
                    return null
                }
                if (!locked) continue
                val answer = try { workerExchange(w, frame, query) } finally { w.lock.unlock() }
                if (answer != null) {
                    tx.addAndGet(query.size.toLong())
                    rx.addAndGet(answer.size.toLong())
                    return answer
                }
                if (++tries >= maxTries) return null
            }
        }
        return null
    }

    /** One query/answer over the worker's stream. A reused stream that fails is
     *  replaced by a fresh one once; the caller must hold the worker's lock. */
    private fun workerExchange(w: DnsWorker, frame: ByteArray, query: ByteArray): ByteArray? {
        val up = upstream ?: return null
        for (attempt in 0 until 2) {
            val now = System.currentTimeMillis()
            var existing = w.conn
            if (existing != null && now - existing.lastUsed > DNS_IDLE_MS) {
                closeWorkerConn(w)
                existing = null
            }
            val dc: DnsConn
            if (existing == null) {
                val raw = up.open(w.host, 53)
                if (raw == null) {
                    workerFailed(w)
                    return null
                }
                openConns.add(raw)
                if (w.opens.getAndIncrement() > 0 && w.broken) {
                    w.recreated.incrementAndGet()
                    w.broken = false
                }
                dc = DnsConn(raw, w.host)
                w.conn = dc
            } else {
                dc = existing
            }
            // Closing the stream on timeout breaks the blocked read below.
            val timedOut = AtomicBoolean(false)
            val watchdog: ScheduledFuture<*>? = timer?.schedule(Runnable {
                timedOut.set(true)
                dc.conn.close()
            }, dnsTimeoutMs, TimeUnit.MILLISECONDS)
            val answer: ByteArray? = try {
                dc.conn.output.write(frame)
                dc.conn.output.flush()
                val len = dc.inp.readUnsignedShort()
                var reply: ByteArray? = if (len < 12) null else ByteArray(len).also { dc.inp.readFully(it) }
                if (reply != null && (reply[0] != query[0] || reply[1] != query[1])) reply = null
                reply
            } catch (e: Exception) {
                null
            }
            watchdog?.cancel(false)
            if (answer != null) {
                dc.lastUsed = System.currentTimeMillis()
                w.lastOk = dc.lastUsed
                w.failStreak = 0
                w.restUntil = 0L
                w.backoff.reset()
                return answer
            }
            (if (timedOut.get()) dnsTimedOut else dnsBroken).incrementAndGet()
            closeWorkerConn(w)
            w.broken = true
            if (existing == null) break
        }
        workerFailed(w)
        return null
    }

    private fun workerFailed(w: DnsWorker) {
        w.failStreak = w.failStreak + 1
        w.restUntil = System.currentTimeMillis() + w.backoff.fail()
        if (!recreateWorkers) w.dead = true
    }

    private fun closeWorkerConn(w: DnsWorker) {
        val dc = w.conn ?: return
        w.conn = null
        openConns.remove(dc.conn)
        dc.conn.close()
    }

    private fun warmWorker(w: DnsWorker) {
        val up = upstream
        if (up == null || !w.lock.tryLock()) return
        try {
            if (w.conn == null && running) {
                val raw = up.open(w.host, 53)
                if (raw == null) {
                    workerFailed(w)
                } else {
                    openConns.add(raw)
                    w.opens.incrementAndGet()
                    w.conn = DnsConn(raw, w.host)
                    w.lastOk = System.currentTimeMillis()
                }
            }
        } finally {
            w.lock.unlock()
        }
    }

    private fun maintainWorkers() {
        val up = upstream ?: return
        val now = System.currentTimeMillis()
        val ready = up.sessionReady
        if (ready && !sessionWasReady) {
            recoverWorkers("the upstream session is back")
            lastHealAt = 0L
            lastDemandAt = now
        }
        sessionWasReady = ready
        val stall = maxOf(workerStallMs, up.paceMs * 6)
        Shaper.rateBps = when {
            !tmo.national || up.paceMs <= 1500L -> 0L
            up.paceMs <= 3000L -> 24576L
            up.paceMs <= 6000L -> 12288L
            else -> 6144L
        }
        // A failing worker without success for the stall time is reset and reopened.
        for (w in workers) {
            if (w.failStreak != 0 && now - w.lastOk >= stall && w.lock.tryLock()) {
                try {
                    closeWorkerConn(w)
                    w.backoff.reset()
                    w.restUntil = 0L
                    w.failStreak = 0
                    w.lastOk = now
                    if (recreateWorkers) w.dead = false
                    w.recreated.incrementAndGet()
                    note("DNS worker ${w.id + 1} (${w.host}) was stuck for ${stall / 1000} s - recreated")
                } finally {
                    w.lock.unlock()
                }
            }
        }
        heal(now)
        keepAlive(now)
    }

    /** Reopens streams of idle-failed workers shortly after app demand. A sick
     *  session gets at most one reopen per [SICK_HEAL_GAP_MS]. */
    private fun heal(now: Long) {
        if (!running || now - lastDemandAt > DEMAND_WINDOW_MS) return
        val sick = failsSinceOk.get() >= SICK_FAILS
        if (sick && now - lastHealAt < SICK_HEAL_GAP_MS) return
        val limit = if (sick) 1 else healLimit
        for (w in workers) {
            if (healing.get() >= limit) return
            if (!w.dead && w.conn == null && w.restUntil <= now) {
                val p = pool ?: return
                healing.incrementAndGet()
                lastHealAt = now
                p.execute {
                    try {
                        warmWorker(w)
                        if (w.conn != null) healed.incrementAndGet()
                    } finally {
                        healing.decrementAndGet()
                    }
                }
            }
        }
    }

    fun recoverWorkers(reason: String) {
        val now = System.currentTimeMillis()
        for (w in workers) {
            closeWorkerConn(w)
            w.backoff.reset()
            w.restUntil = 0L
            w.failStreak = 0
            w.lastOk = now
            w.broken = true
            if (recreateWorkers) w.dead = false
        }
        resetHealthClock()
        ConnectionLog.record("Last Net front: DNS workers reset - $reason")
    }

    class WarmResult(
        val ok: Boolean,
        val proven: Int,
        val need: Int,
        val tcpOk: Boolean,
        val ms: Long,
        val detail: String = ""
    )

    /** Proves up to [need] workers with a real query and tries one TCP open through
     *  the upstream, reporting progress every 300 ms. */
    fun warmUp(
        timeoutMs: Long,
        need: Int,
        cancelled: () -> Boolean = { false },
        onProgress: (Int, Int, Long) -> Unit = { _, _, _ -> }
    ): WarmResult {
        val t0 = System.currentTimeMillis()
        val up = upstream
        val ws = workers
        if (up == null || ws.isEmpty() || !running) return WarmResult(false, 0, need, false, 0L)
        val target = need.coerceIn(1, ws.size)
        val proven = ConcurrentHashMap.newKeySet<Int>()
        val trying = ConcurrentHashMap.newKeySet<Int>()
        val parallel = if (tmo.national) 2 else 3
        val steps = ConcurrentLinkedQueue<String>()
        // 0 = pending, 1 = ok, 2 = failed
        val tcpState = AtomicInteger(0)
        val p = pool
        if (p != null) {
            p.execute {
                val started = System.currentTimeMillis()
                var conn: DnsProUpstream.Conn? = null
                try {
                    conn = up.open("1.1.1.1", 443)
                } catch (e: Exception) {}
                if (conn != null) {
                    conn.close()
                    markOk()
                }
                tcpState.set(if (conn != null) 1 else 2)
                steps.add("tcp ${if (conn != null) "" else "failed"} ${System.currentTimeMillis() - started}")
            }
        } else {
            tcpState.set(2)
        }
        val deadline = t0 + timeoutMs
        lastDemandAt = t0
        while (running && !cancelled() && System.currentTimeMillis() < deadline && proven.size < target) {
            val now = System.currentTimeMillis()
            for (w in ws) {
                if (trying.size >= parallel || proven.size + trying.size >= target) break
                if (w.id in proven || w.id in trying || w.dead || w.restUntil > now) continue
                val p1 = pool ?: break
                trying.add(w.id)
                p1.execute {
                    val started = System.currentTimeMillis()
                    try {
                        val ok = proveWorker(w)
                        steps.add("${w.id + 1} ${if (ok) "" else "failed"} ${System.currentTimeMillis() - started}")
                        if (ok) proven.add(w.id)
                    } catch (e: Exception) {
                    } finally {
                        trying.remove(w.id)
                    }
                }
            }
            onProgress(proven.size, target, now - t0)
            try {
                Thread.sleep(300)
            } catch (e: InterruptedException) {
                break
            }
        }
        val ok = proven.size >= target
        // Give the TCP check a little longer once the workers are proven.
        val tcpWait = minOf(deadline, System.currentTimeMillis() + 1500L)
        while (ok && tcpState.get() == 0 && running && !cancelled() && System.currentTimeMillis() < tcpWait) {
            try {
                Thread.sleep(100)
            } catch (e: InterruptedException) {
                break
            }
        }
        val tcpFine = tcpState.get() == 1
        val ms = System.currentTimeMillis() - t0
        onProgress(proven.size, target, ms)
        return WarmResult(ok, proven.size, target, tcpFine, ms, steps.joinToString(", "))
    }

    /** One probe query on a free worker: 1 = answered, 0 = no answer in time,
     *  -1 = not possible right now. */
    fun pulse(timeoutMs: Long = 8000L): Int {
        val up = upstream ?: return -1
        if (!running || !up.sessionReady) return -1
        val p = pool ?: return -1
        val w = workers.firstOrNull {
            !it.dead && it.restUntil <= System.currentTimeMillis() && !it.lock.isLocked
        } ?: return -1
        val f: Future<Boolean> = p.submit(Callable { proveWorker(w) })
        return try {
            if (f.get(timeoutMs, TimeUnit.MILLISECONDS)) 1 else 0
        } catch (e: TimeoutException) {
            0
        } catch (e: Exception) {
            -1
        }
    }

    private fun proveWorker(w: DnsWorker): Boolean {
        val locked = try { w.lock.tryLock(2, TimeUnit.SECONDS) } catch (e: InterruptedException) { false }
        if (!locked) return false
        try {
            val q = probeQuery()
            if (workerExchange(w, byteArrayOf((q.size shr 8).toByte(), q.size.toByte()) + q, q) == null) return false
            markOk()
        } finally {
            w.lock.unlock()
        }
        return true
    }

    /** A-record query with a random TXID. */
    private fun probeQuery(): ByteArray {
        val id = Random.nextInt(65536)
        val b = ByteArrayOutputStream()
        b.write(id shr 8)
        b.write(id and 0xFF)
        b.write(1); b.write(0)      // flags: recursion desired
        b.write(0); b.write(1)      // QDCOUNT = 1
        repeat(6) { b.write(0) }    // ANCOUNT, NSCOUNT, ARCOUNT
        for (label in "www.google.com".split('.')) {
            b.write(label.length)
            b.write(label.toByteArray(Charsets.US_ASCII))
        }
        b.write(0)
        b.write(0); b.write(1)      // QTYPE A
        b.write(0); b.write(1)      // QCLASS IN
        return b.toByteArray()
    }

    /** Probes idle resolver streams; switched off by [KEEPALIVE_ENABLED]. */
    private fun keepAlive(now: Long) {
        if (!KEEPALIVE_ENABLED) return
        val p = pool ?: return
        for (w in workers) {
            val dc = w.conn ?: continue
            if (now - dc.lastUsed < KEEPALIVE_AFTER_MS || w.lock.isLocked) continue
            pinging.incrementAndGet()
            p.execute {
                try {
                    proveWorker(w)
                } finally {
                    pinging.decrementAndGet()
                }
            }
        }
    }

    /** Token-bucket shaper shared by all shaped splices, so the total rate stays
     *  bounded. A rate of 0 turns it off. */
    private object Shaper {
        @Volatile var rateBps: Long = 0L   // 0 = off; set by maintainWorkers()
        private val lock = Any()
        private var tokens = 0.0
        private var last = System.nanoTime()
        /** Computes the wait under the bucket lock without sleeping while the lock is held,
         *  so one throttled splice read cannot serialize every sibling transfer. */
        private fun delayFor(n: Int): Long = synchronized(lock) {
            val now = System.nanoTime()
            tokens = minOf(rateBps.toDouble(), tokens + (now - last) / 1e9 * rateBps)
            last = now
            tokens -= n
            if (tokens >= 0) 0L else (-tokens / rateBps * 1000).toLong()
        }
        fun pace(n: Int) {
            if (rateBps <= 0) return
            val waitMs = delayFor(n)
            if (waitMs > 0) try { Thread.sleep(minOf(waitMs, 2000L)) } catch (e: InterruptedException) {}
        }
    }

}
