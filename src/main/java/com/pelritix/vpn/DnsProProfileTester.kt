package com.pelritix.vpn

import android.content.Context
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Measures how well a DNS Pro profile works end-to-end — not just whether the
 * tunnel comes up, but whether real requests get through it, plus connect
 * time, request delay and download speed. Only one test runs at a time.
 */
object DnsProProfileTester {

    data class Result(
        val ok: Boolean,
        val connectMs: Int,
        val delayMs: Int,
        val error: String,
        val cancelled: Boolean = false,
        val successes: Int = 0,
        val attempts: Int = 0,
        /** Sustained download through the tunnel, KB/s (0 = not measured). */
        val kbps: Int = 0,
        /** The handshake spread this run was measured at (0 = n/a). */
        val handshakeSpread: Int = 0,
        /** Load test only: requests attempted through the loaded tunnel. */
        val loadTried: Int = 0,
        /** Load test only: requests that passed. */
        val loadOk: Int = 0,
        /** Load test only: times the core's session dropped and reconnected
         *  while loaded. Isolated batch workers only. */
        val drops: Int = 0,
    ) {
        override fun toString(): String =
            "Result(ok=$ok, connectMs=$connectMs, delayMs=$delayMs, error=$error, cancelled=$cancelled" +
                ", successes=$successes, attempts=$attempts, kbps=$kbps, handshakeSpread=$handshakeSpread" +
                ", loadTried=$loadTried, loadOk=$loadOk, drops=$drops)"
    }

    // One test at a time.
    private val busy = AtomicBoolean(false)

    // True while the current test owns the core (a single test). cancel()
    // only stops the core then — during an isolated batch the core is not
    // the test's and must not be touched.
    private val ownsCore = AtomicBoolean(false)

    fun isBusy(): Boolean = busy.get()

    @Volatile private var cancelled = false
    @Volatile private var currentSocket: Socket? = null

    /** Close callbacks for the batch workers' in-flight tunnels. Published
     *  before the workers start, cleared only after they are joined. */
    @Volatile private var batchClosers: ConcurrentLinkedQueue<() -> Unit>? = null

    /** Stop a running test (bails out quickly) and close whatever it holds —
     *  probe socket and batch workers' upstreams+engines — so a hung step ends
     *  promptly instead of waiting out its timeout. The core is stopped ONLY
     *  when the test owns it. */
    fun cancel() {
        if (!busy.get()) return
        cancelled = true
        runCatching { currentSocket?.close() }
        // Closing the upstream unblocks the worker's pending request, and
        // stopping the engine unblocks anything still connecting — a batch
        // closing the queue closes every in-flight tunnel at once.
        batchClosers?.forEach { close -> runCatching { close() } }
        if (ownsCore.get()) Thread({
            runCatching { DnsProManager.stop() }
        }, "dnspro-test-cancel").apply { isDaemon = true }.start()
    }

    private const val TEST_TIMEOUT_MS = 75_000L
    private const val POLL_MS = 150L
    private const val SPEED_BYTES = 65_536
    private const val SPEED_MAX_MS = 12_000L
    // Range-requested test file for throughput; downloadSample reads until
    // about SPEED_BYTES actually land or SPEED_MAX_MS passes, so the number
    // reflects sustained throughput.
    private const val SPEED_HOST = "cachefly.cachefly.net"
    private const val SPEED_PATH = "/10mb.test"

    private const val HTTP_TIMEOUT_MS = 15_000

    /** A request passes if it gets any HTTP response back — i.e. the whole
     *  tunnel path works. The second host is tried when the first fails. */
    private val TARGETS = listOf("1.1.1.1", "1.0.0.1")

    /**
     * Test [p] by starting the core with it and waiting up to [timeoutMs] for
     * the tunnel, then sending [requests] real requests through the local
     * SOCKS front ([minSuccess] of them must pass, spaced by [gapMs]). When
     * [speed] is set, also measures a download through the tunnel. With
     * [loadMs] > 0 this becomes a load test instead: small requests and a
     * bulk download loop keep the tunnel busy for that long, and any failure
     * rate over the limit fails the test. [handshakeSpread] overrides the
     * tuning for this run and is restored afterwards. The core is stopped and
     * the active profile reapplied when done.
     */
    fun testOffline(
        c: Context,
        p: DnsProProfiles.Profile,
        timeoutMs: Long = TEST_TIMEOUT_MS,
        requests: Int = 2,
        minSuccess: Int = 1,
        gapMs: Long = 0L,
        speed: Boolean = false,
        handshakeSpread: Int? = null,
        loadMs: Long = 0L,
    ): Result {
        if (!busy.compareAndSet(false, true)) {
            return Result(false, -1, -1, "Another test is running", true)
        }
        cancelled = false
        ownsCore.set(true)
        var prevSpread: Int? = null
        try {
            DnsProProfiles.applyToTuning(c, p)
            if (handshakeSpread != null) {
                // Override for this run; the previous value is restored below.
                prevSpread = DnsProTuning.handshakeSpread(c)
                DnsProTuning.setHandshakeSpread(c, handshakeSpread)
            }
            val spread = DnsProTuning.handshakeSpread(c)
            val t0 = System.nanoTime()
            val up = AtomicBoolean(false)
            val starter = Thread({
                up.set(runCatching { DnsProManager.start(c) { _, _ -> } }.getOrDefault(false))
            }, "dnspro-test")
            starter.isDaemon = true
            starter.start()

            val deadline = System.nanoTime() + timeoutMs * 1_000_000L
            while (starter.isAlive && !cancelled && System.nanoTime() < deadline) {
                starter.join(POLL_MS)
            }
            // Timed out: actually shoot the DNS engine instead of leaving it connecting.
            if (starter.isAlive) {
                runCatching { DnsProManager.stop() }
                starter.join(5_000)
            }
            val connectMs = ((System.nanoTime() - t0) / 1_000_000).toInt()

            if (cancelled) return Result(false, connectMs, -1, "Cancelled", true)
            if (!up.get()) {
                val why = DnsProManager.lastError.ifBlank { "The tunnel did not come up" }
                return Result(false, connectMs, -1, why, handshakeSpread = spread)
            }

            if (requests <= 0) return Result(true, connectMs, connectMs.coerceAtLeast(1), "", handshakeSpread = spread)
            val needed = minSuccess.coerceIn(1, requests.coerceAtLeast(1))
            // A few real requests through the running tunnel, judged by
            // minSuccess. The failure message distinguishes "never passed at
            // all" from "worked for some, then stopped".
            val probe = realDelay(requests.coerceAtLeast(1), needed, gapMs)
            if (cancelled) return Result(false, connectMs, -1, "Cancelled", true)
            if (probe.ok == 0) return Result(
                false, connectMs, -1,
                "Connected, but a request through the tunnel failed",
                attempts = probe.tried, handshakeSpread = spread)
            if (probe.ok < needed) return Result(
                false, connectMs, -1,
                "Unstable: ${probe.ok}/${probe.tried} requests passed",
                successes = probe.ok, attempts = probe.tried, handshakeSpread = spread)

            // Real download through the tunnel. Skipped on load tests — the
            // loaded download below exercises the same path.
            val kb = if (speed && !cancelled && loadMs <= 0L) speedViaFront() else 0

            // Load stage, live path: small requests and bulk downloads through
            // the local front for loadMs.
            if (loadMs > 0 && !cancelled) {
                val pool = Executors.newCachedThreadPool { r ->
                    Thread(r, "dnspro-load").apply { isDaemon = true }
                }
                val load = try {
                    runLoad(loadMs,
                        small = { oneRequest(TARGETS[0], track = false) != null },
                        bulk = { downloadViaFront(32_768, 10_000L, track = false).bytes },
                        executor = pool,
                    )
                } finally {
                    pool.shutdownNow()
                }
                if (cancelled) return Result(false, connectMs, -1, "Cancelled", true)
                loadVerdict(load, drops = 0)?.let {
                    return Result(false, connectMs, -1, it,
                        successes = probe.ok, attempts = probe.tried,
                        loadTried = load.tried, loadOk = load.ok, handshakeSpread = spread)
                }
                return Result(true, connectMs, probe.best ?: -1, "",
                    successes = probe.ok, attempts = probe.tried, kbps = load.kbps,
                    handshakeSpread = spread,
                    loadTried = load.tried, loadOk = load.ok)
            }

            return Result(true, connectMs, probe.best ?: -1, "", successes = probe.ok,
                attempts = probe.tried, kbps = kb, handshakeSpread = spread)
        } finally {
            prevSpread?.let { runCatching { DnsProTuning.setHandshakeSpread(c, it) } }
            runCatching { DnsProManager.stop() }
            runCatching { DnsProProfiles.reapplyActive(c) }
            ownsCore.set(false)
            busy.set(false)
        }
    }

    /**
     * Measure a *running* tunnel without starting/stopping the core. Returns
     * not-ok immediately if no tunnel is up (this path never starts the core
     * itself).
     */
    fun measureLive(): Result {
        if (!DnsProSocksFront.isRunning)
            return Result(false, -1, -1, "The tunnel is not running")
        if (!busy.compareAndSet(false, true))
            return Result(false, -1, -1, "Another test is running", true)
        cancelled = false
        try {
            // Two requests over the live tunnel, needing only one clean pass
            // so a single dropped request doesn't discard an otherwise good
            // measurement; the fastest one is reported.
            val probe = realDelay(requests = 2, need = 1)
            if (cancelled) return Result(false, -1, -1, "Cancelled", true)
            val best = probe.best
                ?: return Result(false, -1, -1, "A request through the tunnel failed", attempts = probe.tried)
            return Result(true, -1, best, "", successes = probe.ok, attempts = probe.tried)
        } finally {
            busy.set(false)
        }
    }

    /** Cancellable sleep for inter-request gaps — a stopped test must not
     *  sit out a whole gap before noticing. */
    private fun sleepUnlessCancelled(ms: Long) {
        val deadline = System.currentTimeMillis() + ms
        while (!cancelled && System.currentTimeMillis() < deadline) {
            try { Thread.sleep(100) } catch (_: InterruptedException) { break }
        }
    }

    /** Byte/time sample of one streamed GET. [firstAt]/[lastAt] bracket the
     *  bytes counted (not the read loop) so kbps() excludes setup before the
     *  first byte. */
    private class Sample { @Volatile var bytes = 0; @Volatile var firstAt = 0L; @Volatile var lastAt = 0L
        fun kbps() = if (bytes < 4096 || lastAt <= firstAt) 0
            else ((bytes * 1000L / (lastAt - firstAt)) / 1024).toInt() }

    /** Shared body of the throughput tests: sends a range GET for [want]
     *  bytes on [out] and counts what arrives on [inp] into [s], until about
     *  [want] bytes land or [maxMs] passes. */
    private fun downloadSample(
        inp: InputStream, out: OutputStream, s: Sample,
        want: Int = SPEED_BYTES, maxMs: Long = SPEED_MAX_MS,
    ) {
        val req = ("GET $SPEED_PATH HTTP/1.1\r\nHost: $SPEED_HOST\r\n" +
            "Range: bytes=0-${want - 1}\r\nUser-Agent: curl/8\r\nConnection: close\r\n\r\n")
            .toByteArray()
        out.write(req); out.flush()
        val buf = ByteArray(8192)
        val dl = System.currentTimeMillis() + maxMs
        while (System.currentTimeMillis() < dl && s.bytes < want + 600) {
            val n = try { inp.read(buf) } catch (_: SocketTimeoutException) { break }
            if (n < 0) break
            val now = System.currentTimeMillis()
            if (s.firstAt == 0L) s.firstAt = now
            s.lastAt = now
            s.bytes += n
        }
    }

    /** Download speed through the live tunnel's local SOCKS front, KB/s. */
    private fun speedViaFront(): Int = downloadViaFront(SPEED_BYTES, SPEED_MAX_MS, track = true).kbps()

    /** Streamed download through the local SOCKS front of the live tunnel.
     *  [track] registers the socket for cancel(). */
    private fun downloadViaFront(want: Int, maxMs: Long, track: Boolean): Sample {
        val s = Sample()
        try {
            Socket().use { sock ->
                if (track) currentSocket = sock // lets cancel() close us mid-wait
                if (cancelled) return s
                sock.tcpNoDelay = true
                sock.connect(InetSocketAddress("127.0.0.1", DnsProSocksFront.LISTEN_PORT), 3_000)
                sock.soTimeout = 4_000
                val o = sock.getOutputStream(); val inp = sock.getInputStream()
                o.write(byteArrayOf(0x05, 0x01, 0x00))
                o.flush()
                val greet = ByteArray(2); readFully(inp, greet)
                if (greet[0] != 5.toByte() || greet[1] != 0.toByte()) return s
                val host = SPEED_HOST.toByteArray()
                o.write(byteArrayOf(0x05, 0x01, 0x00, 0x03, host.size.toByte()) + host + byteArrayOf(0, 80))
                o.flush()
                val head = ByteArray(4); readFully(inp, head)
                if (head[1] != 0.toByte()) return s
                when (head[3].toInt()) {
                    1 -> readFully(inp, ByteArray(6))
                    3 -> { val len = inp.read(); if (len < 0) return s; readFully(inp, ByteArray(len + 2)) }
                    4 -> readFully(inp, ByteArray(18))
                    else -> return s
                }

                downloadSample(inp, o, s, want, maxMs)
            }
        } catch (_: Exception) {
        } finally {
            if (track) currentSocket = null
        }
        return s
    }

    /** Bulk download through an isolated upstream, bounded by [maxMs] plus
     *  slack; the connection is closed afterwards. Returns the bytes that
     *  landed. */
    private fun bulkThrough(up: DnsProUpstream, want: Int,
                            maxMs: Long, executor: ExecutorService): Int {
        val s = Sample()
        val c = arrayOfNulls<DnsProUpstream.Conn>(1)
        val fut = executor.submit {
            val conn = up.open(SPEED_HOST, 80) ?: return@submit
            c[0] = conn
            downloadSample(conn.input, conn.output, s, want, maxMs)
        }
        try { fut.get(maxMs + 4_000, TimeUnit.MILLISECONDS) }
        catch (_: Exception) { fut.cancel(true) }
        finally { runCatching { c[0]?.close() } }
        return s.bytes
    }

    private class LoadStats(val tried: Int, val ok: Int, val kbps: Int)

    /** Run a sustained load on [executor] for [durationMs]: one bulk
     *  downloader looping [bulk] plus two [small] request loops at 1 Hz.
     *  Never throws; exceptions count as failed requests or zero bytes. */
    private fun runLoad(
        durationMs: Long,
        small: () -> Boolean,
        bulk: () -> Int,
        executor: ExecutorService,
    ): LoadStats {
        val t0 = System.currentTimeMillis()
        val deadline = t0 + durationMs
        val tried = AtomicInteger(0)
        val ok = AtomicInteger(0)
        val bytes = AtomicLong(0)
        val futures = mutableListOf<java.util.concurrent.Future<*>>()
        futures += executor.submit { bulkWorker(deadline, bytes, bulk) }
        repeat(2) {
            futures += executor.submit { smallWorker(deadline, tried, ok, small) }
        }
        futures.forEach {
            // Slack past the deadline for a request already in flight.
            runCatching { it.get(durationMs + 30_000, TimeUnit.MILLISECONDS) }
        }
        val elapsed = (System.currentTimeMillis() - t0).coerceAtLeast(1)
        return LoadStats(tried.get(), ok.get(),
            ((bytes.get() * 1000L / elapsed) / 1024).toInt())
    }

    private fun bulkWorker(deadline: Long, bytes: AtomicLong, bulk: () -> Int) {
        while (!cancelled && System.currentTimeMillis() < deadline) {
            val got = runCatching { bulk() }.getOrDefault(0)
            bytes.addAndGet(got.toLong())
            // A bulk that landed nothing means the path just died — back off
            // briefly instead of spinning a core against dial timeouts.
            if (got <= 0) sleepUnlessCancelled(500)
        }
    }

    private fun smallWorker(
        deadline: Long, tried: AtomicInteger, ok: AtomicInteger, small: () -> Boolean,
    ) {
        while (!cancelled && System.currentTimeMillis() < deadline) {
            tried.incrementAndGet()
            if (runCatching { small() }.getOrDefault(false)) ok.incrementAndGet()
            sleepUnlessCancelled(1_000)
        }
    }

    /** The load verdict: null means pass. Any session drop fails; with at
     *  least 3 requests tried, fewer than 70% passing fails. */
    private fun loadVerdict(l: LoadStats, drops: Int): String? = when {
        drops > 0 -> "Unstable under load: the tunnel session dropped $drops time(s)"
        l.tried >= 3 && l.ok * 100 < l.tried * 70 ->
            "Unstable under load: ${l.ok}/${l.tried} requests passed"
        else -> null
    }

    /** Isolated-upstream counterpart of [speedViaFront]. */
    private fun speedThrough(up: DnsProUpstream, executor: ExecutorService): Int {
        val s = Sample()
        val c = arrayOfNulls<DnsProUpstream.Conn>(1)
        val fut = executor.submit {
            val conn = up.open(SPEED_HOST, 80) ?: return@submit
            c[0] = conn
            downloadSample(conn.input, conn.output, s)
        }
        try { fut.get(20_000, TimeUnit.MILLISECONDS) }
        catch (_: Exception) { fut.cancel(true) }
        finally { runCatching { c[0]?.close() } }
        return s.kbps()
    }

    /** Outcome of [realDelay]: the fastest passing request in ms (null if
     *  none passed), the passes and the attempts. */
    private class Probe(val best: Int?, val ok: Int, val tried: Int)

    /** [requests] real HTTP requests through the live SOCKS front; stops early
     *  once [need] passes can no longer be reached. [gapMs] spaces the
     *  requests (cancellable). */
    private fun realDelay(requests: Int, need: Int, gapMs: Long = 0L): Probe {
        var best: Int? = null
        var ok = 0
        var tried = 0
        for (i in 0 until requests) {
            if (cancelled) break
            if (requests - i + ok < need) break // can no longer reach the need
            if (i > 0 && gapMs > 0) sleepUnlessCancelled(gapMs)
            if (cancelled) break
            tried++
            var ms: Int? = null
            for (target in TARGETS) {
                if (cancelled) break
                ms = oneRequest(target, track = true)
                if (ms != null) break
            }
            if (ms != null) {
                ok++
                if (best == null || ms < best) best = ms
            }
        }
        return Probe(best, ok, tried)
    }

    private fun oneRequest(host: String, track: Boolean): Int? {
        return try {
            val t = System.nanoTime()
            Socket().use { s ->
                if (track) currentSocket = s
                if (cancelled) return null
                s.tcpNoDelay = true
                s.connect(InetSocketAddress("127.0.0.1", DnsProSocksFront.LISTEN_PORT), 3_000)
                s.soTimeout = HTTP_TIMEOUT_MS
                val o = s.getOutputStream()
                val inp = s.getInputStream()

                // Minimal SOCKS5 handshake, then CONNECT to [host]:80.
                o.write(byteArrayOf(0x05, 0x01, 0x00))
                o.flush()
                val greet = ByteArray(2); readFully(inp, greet)
                if (greet[0] != 0x05.toByte() || greet[1] != 0.toByte()) return null

                val addr = host.split('.').map { it.toInt().toByte() }
                o.write(byteArrayOf(0x05, 0x01, 0x00, 0x01,
                    addr[0], addr[1], addr[2], addr[3], 0, 80))
                o.flush()
                val head = ByteArray(4); readFully(inp, head)
                if (head[1] != 0.toByte()) return null
                when (head[3].toInt()) {
                    1 -> readFully(inp, ByteArray(6))
                    3 -> { val len = inp.read(); if (len < 0) return null; readFully(inp, ByteArray(len + 2)) }
                    4 -> readFully(inp, ByteArray(18))
                    else -> return null
                }

                val req = ("GET / HTTP/1.1\r\nHost: $host\r\nUser-Agent: curl/8\r\n" +
                    "Connection: close\r\n\r\n").toByteArray()
                o.write(req)
                o.flush()
                val got = ByteArray(5); readFully(inp, got)
                if (String(got) != "HTTP/") return null
            }
            ((System.nanoTime() - t) / 1_000_000).toInt()
        } catch (_: Exception) {
            null
        } finally {
            if (track) currentSocket = null
        }
    }

    /**
     * Test a batch of [resolvers], each through its own isolated core on a
     * free local port, [workers] at a time, reporting each via [onResult].
     * [transport] is the DNS carrier under test; TCP is not supported here.
     * [timeoutMs] is the per-resolver tunnel-up budget. Resolvers for which
     * [skip] is true are passed over, and [shouldStop] ends the batch early.
     * Returns false when nothing could run, or when isolation is impossible
     * and nothing was tested, so the caller can fall back.
     */
    fun testBatch(
        c: Context, base: DnsProProfiles.Profile, resolvers: List<String>,
        transport: DnsProTuning.Transport, workers: Int,
        timeoutMs: Long, requests: Int, minSuccess: Int, gapMs: Long,
        speed: Boolean, loadMs: Long,
        shouldStop: () -> Boolean, skip: (String) -> Boolean,
        onResult: (String, Result) -> Unit,
    ): Boolean {
        if (resolvers.isEmpty() || transport == DnsProTuning.Transport.TCP) return false
        if (!busy.compareAndSet(false, true)) return false
        cancelled = false
        ownsCore.set(false)

        val closers = ConcurrentLinkedQueue<() -> Unit>()
        batchClosers = closers
        val io = Executors.newCachedThreadPool { r -> Thread(r, "dnspro-batch-io").apply { isDaemon = true } }
        try {
            DnsProProfiles.applyToTuning(c, base)
            DnsProTuning.setLearnedQname(0)

            // Read the protocol and settings for the workers up front, so they
            // don't re-read prefs while the batch runs.
            val proto = DnsTunnelProtocols.active(c)
            if (!proto.binaryPresent(c)) return false
            if (transport !in proto.supportedTransports) return false
            val ssh = DnsProTuning.upstream(c) == DnsProTuning.Upstream.SSH
            if (ssh && DnsProTuning.sshCredentials(c).isEmpty()) return false
            val national = DnsProTuning.nationalNet(c)
            val tmo = NetTimeouts(national)

            val next = AtomicInteger(0)
            val tested = AtomicInteger(0)
            val isolationFailed = AtomicBoolean(false)
            val threads = ArrayList<Thread>()
            for (w in 0 until workers.coerceIn(1, 8)) {
                threads += Thread({
                    while (!cancelled && !isolationFailed.get() && !shouldStop()) {
                        val idx = next.getAndIncrement()
                        if (idx >= resolvers.size) break
                        val ip = resolvers[idx]
                        if (skip(ip)) continue
                        try {
                            val r = runIsolated(c, proto, ssh, national, tmo, ip, transport,
                                timeoutMs, requests, minSuccess, gapMs, speed, loadMs, closers, io)
                            if (cancelled) break
                            tested.incrementAndGet()
                            onResult(ip, r)
                        } catch (_: NotIsolable) {
                            isolationFailed.set(true)
                            break
                        } catch (_: Exception) {
                            // One bad resolver must not sink the batch.
                        }
                    }
                }, "dnspro-batch-$w").apply { isDaemon = true }
                threads.last().start()
            }
            threads.forEach { runCatching { it.join() } }

            // Isolation impossible and nothing tested: let the caller fall back.
            return !(isolationFailed.get() && tested.get() == 0)
        } finally {
            // Workers are joined: close anything still open, stop pool threads,
            // return the core to the user's profile, and free the batch.
            for (close in closers) runCatching { close() }
            batchClosers = null
            runCatching { io.shutdownNow() }
            runCatching { DnsProProfiles.reapplyActive(c) }
            busy.set(false)
        }
    }

    /** Thrown when a resolver's core can't be run on its own port, so the
     *  caller can fall back. */
    private class NotIsolable : Exception()

    /**
     * Replace [oldPort] in the core argv — as a whole argument or at the end
     * of one — with [newPort]. Returns null when it isn't found anywhere: the
     * core can't be told to bind elsewhere.
     */
    private fun withPort(args: List<String>, oldPort: Int, newPort: Int): List<String>? {
        val domainTail = Regex(":$oldPort\$")
        var found = false
        val out = args.map {
            when {
                it == oldPort.toString() -> { found = true; newPort.toString() }
                domainTail.containsMatchIn(it) -> {
                    found = true
                    it.substring(0, it.length - oldPort.toString().length) + newPort
                }
                else -> it
            }
        }
        return if (found) out else null
    }

    /** An unused local port for an isolated core, taken from the OS and then
     *  released. */
    private fun freePort(): Int = ServerSocket(
        0, 1, InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)),
    ).use { it.localPort }

    /** True when [port] can't be bound here — i.e. something, normally the
     *  started core, already listens on it. */
    private fun portListening(port: Int): Boolean = try {
        ServerSocket().use {
            it.reuseAddress = true
            it.bind(InetSocketAddress(InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)), port))
        }
        false
    } catch (_: Exception) {
        true
    }

    /** Run the full connect→request lifecycle for one [resolver] against its
     *  own core + upstream on a free local port (dialed with SSH or SOCKS per
     *  [ssh]). Registers its teardown in [closers] (and removes it once done)
     *  so a [cancel] arriving mid-resolver has something to close. Throws
     *  [NotIsolable] if this resolver's core can't be moved off its port. */
    private fun runIsolated(
        c: Context, proto: DnsTunnelProtocol, ssh: Boolean, national: Boolean,
        tmo: NetTimeouts, resolver: String, transport: DnsProTuning.Transport,
        timeoutMs: Long, requests: Int, minSuccess: Int, gapMs: Long,
        speed: Boolean, loadMs: Long,
        closers: ConcurrentLinkedQueue<() -> Unit>, io: ExecutorService,
    ): Result {
        val t0 = System.nanoTime()
        val port = freePort()
        val args = withPort(proto.buildArgs(c, resolver, transport), proto.tunnelPort, port)
            ?: throw NotIsolable()

        var engine: Process? = null
        var up: DnsProUpstream? = null
        val closer: () -> Unit = {
            runCatching { up?.close() }
            runCatching { engine?.destroyForcibly() }
        }
        closers += closer
        try {
            val pb = ProcessBuilder(args).redirectErrorStream(true)
            pb.environment().putAll(proto.environment())
            val process = try { pb.start() } catch (e: Exception) {
                return Result(false, -1, -1, "Could not start the Last Net core: ${e.message}")
            }
            engine = process

            // Drain the core's output: count handshake timeouts and session
            // resets, and keep the last line for error messages.
            val diagnostic = java.util.concurrent.atomic.AtomicReference("")
            val drained = AtomicInteger(0)
            val postConnectResets = AtomicInteger(0)
            Thread({
                runCatching {
                    process.inputStream.bufferedReader().forEachLine { line ->
                        if (proto.isHandshakeTimeoutLine(line)) drained.incrementAndGet()
                        if (line.contains("closed, reconnecting")) postConnectResets.incrementAndGet()
                        diagnostic.set(line.take(200))
                    }
                }
            }, "dnspro-batch-out").apply { isDaemon = true }.start()

            // Wait until the core has actually bound its local port before
            // dialing it, by probing the port directly.
            val bindDeadline = System.currentTimeMillis() + 8_000
            var bound = false
            while (System.currentTimeMillis() < bindDeadline && !cancelled && process.isAlive) {
                if (portListening(port)) { bound = true; break }
                try { Thread.sleep(50) } catch (_: InterruptedException) { break }
            }
            if (cancelled) return Result(false, -1, -1, "Cancelled", true)
            if (!bound) {
                // A core that is alive but never bound its own port can't be
                // isolated — abort and leave it to the caller's fallback.
                if (process.isAlive) throw NotIsolable()
                try { Thread.sleep(250) } catch (_: InterruptedException) {}
                return Result(false, -1, -1,
                    if (diagnostic.get().isNotBlank()) "The Last Net core stopped: ${diagnostic.get()}"
                    else "The Last Net core stopped")
            }

            val upstream: DnsProUpstream = if (ssh) SshUpstream(port, DnsProTuning.sshCredentials(c),
                DnsProTuning.sshKeepAliveMs(c), DnsProTuning.channelOpens(c), national,
                DnsProTuning.channelWindowKb(c))
                else SocksUpstream(port, DnsProTuning.socksUser(c), DnsProTuning.socksPass(c))
            up = upstream

            val fatal = awaitUpstream(process, upstream, timeoutMs, tmo, { diagnostic.get() }, { drained.get() }) { cancelled }
            val connectMs = ((System.nanoTime() - t0) / 1_000_000).toInt()
            if (cancelled) return Result(false, connectMs, -1, "Cancelled", true)
            if (fatal != null) return Result(false, connectMs, -1, fatal)
            if (requests <= 0) return Result(true, connectMs, connectMs.coerceAtLeast(1), "")

            // [requests] real requests through this resolver's own upstream,
            // [minSuccess] of them needed to pass.
            val needed = minSuccess.coerceIn(1, requests)
            var ok = 0; var tried = 0; var best: Int? = null
            for (i in 0 until requests) {
                if (cancelled) break
                if (requests - i + ok < needed) break // can no longer reach the need
                if (i > 0 && gapMs > 0) sleepUnlessCancelled(gapMs)
                if (cancelled) break
                tried++
                var ms: Int? = null
                for (target in TARGETS) {
                    if (cancelled) break
                    ms = requestThrough(upstream, target, io)
                    if (ms != null) break
                }
                if (ms != null) {
                    ok++; if (best == null || ms < best) best = ms
                }
            }
            if (cancelled) return Result(false, connectMs, -1, "Cancelled", true)
            if (ok == 0) return Result(false, connectMs, -1, "Connected, but a request through the tunnel failed",
                attempts = tried)
            if (ok < needed) return Result(false, connectMs, -1, "Unstable: $ok/$tried requests passed",
                successes = ok, attempts = tried)

            if (loadMs > 0L && !cancelled) {
                // Load stage: small requests and bulk downloads through this
                // upstream. The reset counter is cumulative, so only resets
                // during this window count as drops.
                val drops0 = postConnectResets.get()
                val load = runLoad(loadMs,
                    small = { requestThrough(upstream, TARGETS[0], io, timeoutMs = 8_000) != null },
                    bulk = { bulkThrough(upstream, 32_768, maxMs = 10_000, executor = io) },
                    executor = io,
                )
                if (cancelled) return Result(false, connectMs, -1, "Cancelled", true)
                val drops = postConnectResets.get() - drops0
                loadVerdict(load, drops)?.let { return Result(false, connectMs, -1, it,
                    successes = ok, attempts = tried, loadTried = load.tried, loadOk = load.ok, drops = drops) }
                return Result(true, connectMs, best ?: -1, "", successes = ok, attempts = tried,
                    kbps = load.kbps, loadTried = load.tried, loadOk = load.ok, drops = drops)
            }

            val kb = if (speed && !cancelled) speedThrough(upstream, io) else 0
            return Result(true, connectMs, best ?: -1, "", successes = ok, attempts = tried, kbps = kb)
        } finally {
            closers.remove(closer)
            closer()
        }
    }

    /**
     * The connect loop of a started core, shared with [DnsProManager]: probes [upstream] through
     * [process]'s port until it also validates, within [timeoutMs] or until [stop]. Null when the
     * tunnel is up, else why it is not. [diagnostic] is the core's last line, [drained] its count
     * of handshake timeouts.
     */
    internal fun awaitUpstream(
        process: Process, upstream: DnsProUpstream, timeoutMs: Long, tmo: NetTimeouts,
        diagnostic: () -> String, drained: () -> Int, stop: () -> Boolean,
    ): String? {
        // Connect + validate until the budget runs out. A fatal upstream
        // error, a dead core or repeated handshake timeouts end it early.
        var fatal: String? = null
        val connectDeadline = System.nanoTime() + timeoutMs * 1_000_000L
        var connectOk = false
        while (System.nanoTime() < connectDeadline && !stop()) {
            if (!process.isAlive) {
                try { Thread.sleep(250) } catch (_: InterruptedException) {} // let the drain catch the last line
                fatal = if (diagnostic().isNotBlank()) "The Last Net core stopped: ${diagnostic()}"
                    else "The Last Net core stopped"
                break
            }
            val left = ((connectDeadline - System.nanoTime()) / 1_000_000L).coerceAtLeast(500).toInt()
            // Cap each probe so a good resolver is judged quickly — a dead
            // one gates on the whole budget otherwise.
            if (upstream.probe(minOf(if (upstream is SshUpstream) tmo.sshProbeMs else tmo.socksProbeMs, left))) {
                // A successful probe must also pass validate(); otherwise
                // keep retrying until the deadline.
                if (upstream.validate()) {
                    connectOk = true
                    break
                }
                val err = upstream.fatalError
                if (err != null) {
                    fatal = err
                    break
                }
                fatal = "The tunnel connects, but the server does not forward connections \u2014 check its login and internet access"
            } else {
                val err = upstream.fatalError
                if (err != null) {
                    fatal = err
                    break
                }
                if (drained() >= 4) {
                    fatal = "Answers arrive but the noise handshake keeps timing out - wrong key/domain, or the server drops this path"
                    break
                }
            }
            try { Thread.sleep(minOf(1000L, (left / 4L).coerceAtLeast(100))) } catch (_: InterruptedException) { break }
        }
        return if (connectOk) null else fatal ?: "The tunnel did not come up"
    }

    /** Same as [oneRequest], but through [up]'s own [DnsProUpstream.open].
     *  [timeoutMs] bounds the whole open+request by running it on [io] and
     *  cancelling on timeout.
     */
    private fun requestThrough(
        up: DnsProUpstream, host: String, io: ExecutorService, timeoutMs: Long = HTTP_TIMEOUT_MS.toLong(),
    ): Int? {
        val c = arrayOfNulls<DnsProUpstream.Conn>(1)
        val t = System.nanoTime()
        val fut = io.submit(java.util.concurrent.Callable<Int?> submit@{
            val conn = up.open(host, 80) ?: return@submit null
            c[0] = conn
            val req = ("GET / HTTP/1.1\r\nHost: $host\r\nUser-Agent: curl/8\r\n" +
                "Connection: close\r\n\r\n").toByteArray()
            conn.output.write(req)
            conn.output.flush()
            val got = ByteArray(5)
            readFully(conn.input, got)
            if (String(got) != "HTTP/") return@submit null
            ((System.nanoTime() - t) / 1_000_000).toInt()
        })
        var r: Int? = null
        try { r = fut.get(timeoutMs, TimeUnit.MILLISECONDS) }
        catch (_: Exception) { fut.cancel(true) }
        finally { runCatching { c[0]?.close() } }
        return r
    }

    private fun readFully(inp: InputStream, buf: ByteArray) {
        var off = 0
        while (off < buf.size) {
            val n = inp.read(buf, off, buf.size - off)
            if (n < 0) throw java.io.EOFException()
            off += n
        }
    }
}
