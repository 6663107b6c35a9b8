/*
 * Tests one CDN edge end to end. test builds a JSON tunnel config that sends all fronted dialing
 * to the given IP and SNI, starts a QuavinorTunnel with a Host callback object, and waits on
 * Host's latches until the tunnel reports that it connected or exited. Once connected, it sends
 * HTTP requests through the tunnel's local SOCKS5 port using a small hand-written SOCKS client,
 * keeping the best of two pings and a bounded download rate. The busy flag, the cancelled flag and
 * the current Host are shared with cancel, which may run on another thread, and test's finally
 * block stops any tunnel it started.
 */
package com.pelritix.vpn

import android.content.Context
import ca.quavinor.QuavinorTunnel
import java.io.EOFException
import java.io.File
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

/**
 * CDN edge tester - a Quavinor end-to-end probe.
 *
 * Brings a Quavinor tunnel up through the edge being tested, then measures
 * HTTP latency and a short download through the tunnel's local SOCKS port.
 *
 * A probe refuses to start while the app's own tunnel is up, and only one
 * probe runs at a time.
 */
object QuavinorCdnProbe {

    /**
     * Outcome of one probe: a failure has ok false and a reason in error, and connectMs is -1 when
     * the connect was never timed; pingMs and kbps stay 0 unless they were measured.
     */
    class Result(
        val ok: Boolean,
        val connectMs: Int,
        val pingMs: Int,
        val kbps: Int,
        val error: String,
    )

    /**
     * Claimed by compareAndSet when test starts and cleared in its finally block, so only one
     * probe runs at a time.
     */
    private val busy = AtomicBoolean(false)
    /**
     * Written by cancel from any thread and polled by test between steps; volatile, so the write
     * is seen without locking.
     */
    @Volatile private var cancelled = false
    /**
     * The running probe's Host, kept so cancel can reach its tunnel; null between probes.
     */
    @Volatile private var current: Host? = null

    /** Fronted meek CDN protocols the probe tunnel is limited to. */
    private val PROTOCOLS = listOf(
        "FRONTED-MEEK-CDN-OSSH",
        "FRONTED-MEEK-CDN-HTTP-OSSH",
        "FRONTED-MEEK-CDN-QUIC-OSSH",
    )

    /** Stop the running probe. */
    fun cancel() {
        // test checks this flag after each step and returns null once it sees it set.
        cancelled = true
        // Host.stopTunnel does nothing while the tunnel field is unset and swallows any error from
        // stop.
        current?.stopTunnel()
    }

    /** Returns null when the probe was cancelled. */
    fun test(
        c: Context,
        ip: String,
        sni: String,
        certNames: List<String>,
        timeoutS: Int,
    ): Result? {
        // This check comes before busy is claimed, so this early return leaves busy untouched.
        if (TunnelStatus.isActive()) {
            return Result(false, -1, 0, 0, "A tunnel is running - disconnect first")
        }
        // The atomic check-and-claim means a second caller gets an error Result at once instead of
        // waiting.
        if (!busy.compareAndSet(false, true)) {
            return Result(false, -1, 0, 0, "Another test is running")
        }
        // Cleared here so a cancel from an earlier probe does not abort this one.
        cancelled = false
        try {
            val dataDir = File(c.filesDir, "cdn-probe")
            dataDir.mkdirs()

            // Reserve a free loopback port for the tunnel's local SOCKS proxy.
            val socksPort = ServerSocket(0, 1, InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1))).use { it.localPort }

            // A missing or unreadable asset falls back to an empty entry list rather than failing
            // the probe.
            val seedEntries = try {
                c.assets.open("server_entries.txt").bufferedReader().readText().trim()
            } catch (_: Exception) {
                ""
            }

            // Host receives the application context and the finished config string, which it
            // returns to the tunnel through getQuavinorConfig.
            val host = Host(c.applicationContext, config(
                c,
                ip,
                sni,
                certNames,
                timeoutS,
                socksPort,
                dataDir,
            ))
            // Published before the tunnel exists, so cancel and the finally block can find this
            // probe's Host.
            current = host
            // Connect time is counted from here, so it includes tunnel creation and startup.
            val t0 = System.nanoTime()
            val tun = QuavinorTunnel.newQuavinorTunnel(host)
            tun.setVpnMode(false)
            // Host.stopTunnel acts on this field, so any stop before this line does nothing.
            host.tunnel = tun

            try {
                tun.startTunneling(seedEntries)
            } catch (e: Exception) {
                // Returning here still runs the finally block, which stops the host and waits for
                // it.
                return Result(false, -1, 0, 0, "Quavinor could not start: ${e.message}")
            }

            // Waits eight seconds past the establish timeout; for example, timeoutS 20 gives 28 s.
            // The Long factor keeps the nanosecond product from overflowing Int.
            val deadline = System.nanoTime() + (timeoutS + 8) * 1_000_000_000L
            var connected = false
            while (System.nanoTime() < deadline && !cancelled) {
                // Waiting in 200 ms slices lets the loop notice a cancel or an early exit within
                // about that time.
                if (host.connected.await(200, TimeUnit.MILLISECONDS)) {
                    connected = true
                    break
                }
                // The tunnel exited without connecting, so there is no point waiting out the
                // deadline.
                if (host.exited.count == 0L) break
            }
            // A cancel overrides any other result.
            if (cancelled) return null
            // Also measured on failure, where it is the time spent before giving up.
            val connectMs = ((System.nanoTime() - t0) / 1_000_000).toInt()
            if (!connected) {
                return Result(false, connectMs, 0, 0, "Quavinor could not connect through this edge")
            }
            // 0 means onListeningSocksProxyPort was never called.
            if (host.socksPort == 0) return Result(false, connectMs, 0, 0, "Quavinor connected but opened no SOCKS port")

            // Latency: best of two HTTP requests through the tunnel.
            var ping = Int.MAX_VALUE
            // ping starts at Int.MAX_VALUE, so any successful request replaces it. For example,
            // 180 then 140 leaves 140, and a failure then 150 leaves 150.
            repeat(2) {
                // return@repeat skips only the current round.
                if (cancelled) return@repeat
                val p = httpPing(host.socksPort, "1.1.1.1")
                if (p != null && p < ping) ping = p
            }
            if (cancelled) return null
            // Still MAX_VALUE here means both requests failed.
            if (ping == Int.MAX_VALUE) {
                return Result(false, connectMs, 0, 0, "Connected, but a request through Quavinor failed")
            }

            // Throughput (best-effort - 0 stays a valid measurement).
            val kbps = if (cancelled) 0 else speed(host.socksPort)
            // The probe counts as a success even when kbps is 0.
            return Result(true, connectMs, ping, kbps, "")
        } finally {
            // Waits up to 8 s for onExiting before busy is released; runCatching absorbs an
            // interrupted wait.
            current?.let { h -> h.stopTunnel(); runCatching { h.exited.await(8, TimeUnit.SECONDS) } }
            current = null
            busy.set(false)
        }
    }

    private fun config(
        c: Context,
        ip: String,
        sni: String,
        certNames: List<String>,
        timeoutS: Int,
        socksPort: Int,
        dataDir: File,
    ): String {
        // Insertion order is the SNI, then the IP, then up to eight cert names, then the defaults;
        // the set drops duplicates.
        val verify = linkedSetOf<String>()
        if (sni.isNotEmpty()) verify.add(sni)
        verify.add(ip)
        verify.addAll(certNames.take(8))
        // If reading the defaults fails, they are left out instead of failing the probe.
        runCatching { verify.addAll(CoreConfig.CDN_DEFAULT_VERIFY_NAMES) }
        // One override whose regex matches every dial address and dials the edge IP; the SNI falls
        // back to the IP when none is given.
        val override = JSONObject().apply {
            put("OverrideID", "probe")
            put("MatchDialAddressRegexes", JSONArray().put(".*"))
            put("DialAddresses", JSONArray().put(ip))
            put("SNIServerName", sni.ifEmpty { ip })
            put("VerifyServerNames", JSONArray(verify.toList()))
            put("ALPNProtocols", JSONArray().put("http/1.1"))
            put("TLSProfile", "Chrome-83")
        }
        val cfg = JSONObject().apply {
            put("PropagationChannelId", "FFFFFFFFFFFFFFFF")
            put("SponsorId", "1111111111111111")
            put("EgressRegion", "")
            // The same timeoutS bounds tunnel establishment here, and test waits eight seconds
            // longer.
            put("EstablishTunnelTimeoutSeconds", timeoutS)
            put("DataDirectory", dataDir.absolutePath)
            put("ClientVersion", "1")
            put("TunnelProtocol", "")
            put("RemoteServerListURL", "")
            // Port reserved in test; test then uses the port the tunnel reports through
            // onListeningSocksProxyPort.
            put("LocalSocksProxyPort", socksPort)
            put("RemoteServerListSignaturePublicKey", "")
            put("ServerEntrySignaturePublicKey", "")
            put("ExchangeObfuscationKey", "")
            put("EmitBytesTransferred", true)
            put("DeviceRegion", "")
            put("ConnectionWorkerPoolSize", 6)
            put("EmitDiagnosticNotices", true)
            put("FrontedMeekDialOverrides", JSONArray().put(override))
            put("FrontedMeekDialOverridesProbability", 1.0)
            put("FrontedMeekCDNScanUseBuiltInSpec", false)
            // Replaces the built-in scan spec with one limited to this IP and, when given, this
            // SNI.
            put("FrontedMeekCDNScanSpec", JSONObject().apply {
                put("IPCandidates", JSONArray().put(ip))
                if (sni.isNotEmpty()) put("SNIServerNames", JSONArray().put(sni))
            })
            put("LimitTunnelProtocols", JSONArray(PROTOCOLS))
            put("DisableTactics", true)
            put("InproxyEnabled", false)
        }
        return cfg.toString()
    }

    /**
     * Loops because a single read may return fewer bytes than asked. End of stream before buf is
     * full throws EOFException, which callers treat as failure, and an empty buf returns at once.
     */
    private fun readFully(inp: InputStream, buf: ByteArray) {
        var o = 0
        while (o < buf.size) {
            val n = inp.read(buf, o, buf.size - o)
            if (n < 0) throw EOFException()
            o += n
        }
    }

    /** SOCKS5 CONNECT to port 80, IPv4 or domain. Returns the open socket on
     *  success (caller closes), null on refusal. */
    private fun socksConnect(socks: Int, host: String): Socket? {
        val s = Socket()
        try {
            s.tcpNoDelay = true
            // 3 s to reach the local proxy, then a 15 s timeout on each later read, so a stalled
            // handshake fails instead of hanging.
            s.connect(InetSocketAddress("127.0.0.1", socks), 3000)
            s.soTimeout = 15_000
            val out = s.getOutputStream()
            val inp = s.getInputStream()
            // Greeting offers SOCKS version 5 with one method, no authentication, and the reply
            // must pick method 0.
            out.write(byteArrayOf(0x05, 0x01, 0x00))
            out.flush()
            val greet = ByteArray(2)
            readFully(inp, greet)
            if (greet[0] != 0x05.toByte() || greet[1] != 0x00.toByte()) {
                s.close()
                return null
            }
            val addr = host.split(".")
            val req = if (addr.size == 4 && addr.all { it.toIntOrNull() != null }) {
                byteArrayOf(0x05, 0x01, 0x00, 0x01) +
                    addr.map { it.toInt().toByte() }.toByteArray() +
                    byteArrayOf(0x00, 0x50)
            } else {
                byteArrayOf(0x05, 0x01, 0x00, 0x03, host.length.toByte()) +
                    host.toByteArray() +
                    byteArrayOf(0x00, 0x50)
            }
            out.write(req)
            out.flush()
            val resp = ByteArray(4)
            readFully(inp, resp)
            // The reply header is version, status, reserved and address type; any status other
            // than 0 counts as a refusal.
            if (resp[1] != 0x00.toByte()) {
                s.close()
                return null
            }
            // The bound address must be drained before HTTP data: IPv4 is 4 bytes plus 2 port
            // bytes, IPv6 is 16 plus 2, and a domain is a length byte followed by that many bytes
            // plus 2.
            when (resp[3].toInt()) {
                0x01 -> readFully(inp, ByteArray(6))
                0x04 -> readFully(inp, ByteArray(18))
                0x03 -> {
                    val n = inp.read()
                    if (n < 0) {
                        s.close()
                        return null
                    }
                    readFully(inp, ByteArray(n + 2))
                }
                else -> {
                    s.close()
                    return null
                }
            }
            // Ownership passes to the caller, which must close the socket.
            return s
        } catch (_: Exception) {
            runCatching { s.close() }
            return null
        }
    }

    /** One HTTP/1.1 GET to host over SOCKS; ms until the status line starts. */
    private fun httpPing(socks: Int, host: String): Int? {
        // The timer starts before the SOCKS handshake, so the result also covers the tunnel's
        // connect to the host.
        val t = System.nanoTime()
        return try {
            socksConnect(socks, host)?.use { s ->
                s.getOutputStream().write((
                    "GET / HTTP/1.1\r\nHost: $host\r\n" +
                        "User-Agent: curl/8\r\nConnection: close\r\n\r\n"
                    ).toByteArray())
                s.getOutputStream().flush()
                val line = ByteArray(5)
                readFully(s.getInputStream(), line)
                // Only the first five bytes are checked, so any HTTP status counts; the use block
                // closes the socket either way.
                if (String(line) != "HTTP/") null
                else ((System.nanoTime() - t) / 1_000_000).toInt()
            }
        } catch (_: Exception) {
            null
        }
    }

    /** GET through the Quavinor SOCKS port for a bounded window, KB/s. */
    private fun speed(socks: Int): Int {
        val s = socksConnect(socks, "cachefly.cachefly.net") ?: return 0
        s.use {
            try {
                // Replaces the 15 s handshake timeout; a read that times out ends the loop through
                // break.
                it.soTimeout = 4_000
                it.getOutputStream().write((
                    "GET /10mb.test HTTP/1.1\r\nHost: cachefly.cachefly.net\r\n" +
                        "Range: bytes=0-32767\r\nUser-Agent: curl/8\r\nConnection: close\r\n\r\n"
                    ).toByteArray())
                it.getOutputStream().flush()
                val buf = ByteArray(8192)
                // The loop stops after 12 s or once more than 33,000 bytes, headers included, have
                // arrived for the 32,768-byte range.
                val deadline = System.currentTimeMillis() + 12_000
                var got = 0
                var first = 0L
                var last = 0L
                while (System.currentTimeMillis() < deadline && got < 33_000) {
                    val n = try {
                        it.getInputStream().read(buf)
                    } catch (_: Exception) {
                        break
                    }
                    if (n < 0) break
                    last = System.currentTimeMillis()
                    if (first == 0L) first = last
                    got += n
                }
                // The rate runs from the first to the last chunk, so time to first byte is
                // excluded; fewer than 4096 bytes, or a single timestamp, gives 0. For example,
                // 33,000 bytes over 500 ms gives 33,000,000 / 500 / 1024 = 64 KB/s.
                return if (got < 4096 || last <= first) 0
                    else ((got * 1000L) / (last - first) / 1024).toInt()
            } catch (_: Exception) {
                return 0
            }
        }
    }

    /**
     * Minimal QuavinorTunnel.HostService for a probe tunnel: records the
     * SOCKS port, connect and exit events the tunnel reports, and the last
     * failure-shaped diagnostic line.
     */
    private class Host(private val ctx: Context, private val cfg: String) : QuavinorTunnel.HostService {
        /**
         * Each latch is counted down once by a tunnel callback; test waits on connected and polls
         * exited.
         */
        val connected = CountDownLatch(1)
        val exited = CountDownLatch(1)
        /**
         * Stays 0 until the tunnel reports its listening port.
         */
        @Volatile var socksPort: Int = 0
        @Volatile var lastNotice: String = ""
        /**
         * Set by test right after the tunnel is created.
         */
        @Volatile var tunnel: QuavinorTunnel? = null

        override fun getContext(): Context = ctx
        override fun getQuavinorConfig(): String = cfg

        override fun bindToDevice(fd: Long) {}

        override fun onConnecting() {}
        override fun onConnected() { connected.countDown() }
        override fun onExiting() { exited.countDown() }
        override fun onListeningSocksProxyPort(port: Int) { socksPort = port }
        override fun onListeningHttpProxyPort(port: Int) {}
        override fun onAvailableEgressRegions(regions: MutableList<String>?) {}
        override fun onClientAddress(address: String?) {}
        override fun onHomepage(homepage: String?) {}
        override fun onClientRegion(region: String?) {}
        override fun onConnectedServerRegion(region: String?) {}
        // Keep the latest failure-shaped diagnostic line.
        override fun onDiagnosticMessage(message: String) {
            // Matching is case-insensitive and the line is cut to 160 characters; any other
            // message leaves the previous value.
            if (message.contains("fail", true) || message.contains("error", true)) {
                lastNotice = message.take(160)
            }
        }
        override fun onBytesTransferred(sent: Long, received: Long) {}

        fun stopTunnel() {
            // Catching Throwable means neither cancel nor cleanup can throw from here, and a null
            // tunnel does nothing.
            try { tunnel?.stop() } catch (_: Throwable) {}
        }
    }
}
