package com.pelritix.vpn

import com.jcraft.jsch.Channel
import com.jcraft.jsch.ChannelDirectTCPIP
import com.jcraft.jsch.JSch
import com.jcraft.jsch.Logger
import com.jcraft.jsch.Session
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantLock

/**
 * One SSH client session through the local tunnel at
 * `127.0.0.1:tunnelPort`: log in (trying the config's credentials in
 * turn), then open `direct-tcpip` channels.
 */
class SshUpstream(
    private val tunnelPort: Int,
    private val creds: List<Pair<String, String>>,
    private val keepAliveMs: Int = 30_000,
    maxOpens: Int = 12,
    national: Boolean = true,
    /** Tunnel receive-window override in KB; 0 = automatic. */
    private val windowKb: Int = 0,
) : DnsProUpstream {
    private val tmo = NetTimeouts(national)

    @Volatile private var session: Session? = null
    @Volatile private var connecting: Session? = null
    @Volatile private var probeSock: Socket? = null
    @Volatile private var failedAt = 0L
    private val loginLock = ReentrantLock()
    @Volatile private var goodIdx = 0
    @Volatile private var fatal: String? = null

    // Bound concurrent direct-tcpip opens on the one session; DNS
    // (port 53) has its own gate.
    private val openGate = AdaptiveGate(maxOpens, maxOpens)
    private val dnsGate = AdaptiveGate(4, 1)
    // Open-channel telemetry for the diag line: successes, gate misses,
    // failures, and an EMA of how long each open takes.
    @Volatile private var openEma = 0.0
    private val openOk = AtomicLong(0)
    private val openGateMiss = AtomicLong(0)
    private val openFailed = AtomicLong(0)
    @Volatile private var lastOpenError: String = ""
    override val diag: String get() =
        "opens ok=${openOk.get()} gate-full=${openGateMiss.get()} failed=${openFailed.get()} " +
            "pace=${paceMs}ms window=${windowFor(false) / 1024}KB" +
            (if (lastOpenError.isNotEmpty()) " last-error=$lastOpenError" else "")

    /** ~EWMA of recent successful channel opens. Before the first
     *  sample, an eighth of the login time stands in. */
    override val paceMs: Long get() {
        val e = openEma.toLong()
        return if (e > 0) e else loginMs / 8
    }

    override val sessionReady: Boolean get() = session?.isConnected == true

    /**
     * Background thread that logs in again when the session drops,
     * backing off up to 15 s between failed tries (5 s while a fatal
     * error stands). Started by the first successful login; exits when
     * the upstream is closed.
     */
    private val keeperStarted = AtomicBoolean(false)
    private fun startKeeper() {
        if (!keeperStarted.compareAndSet(false, true)) return
        Thread({
            var backoff = 1000L
            while (!closedFlag) {
                try { Thread.sleep(backoff) } catch (e: InterruptedException) { return@Thread }
                if (closedFlag) return@Thread
                if (session?.isConnected == true) { backoff = 1000L; continue }
                if (fatal != null) { backoff = 5000L; continue }
                val got = ensureSession(tmo.loginReadMs, force = false, wait = false)
                backoff = if (got != null) 1000L else (backoff * 2).coerceAtMost(15000L)
            }
        }, "dnspro-ssh-keeper").apply { isDaemon = true }.start()
    }

    @Volatile private var closedFlag = false
    override fun close() { closedFlag = true; reset() }

    /** Fold one channel open time into the EMA (weight 0.3). */
    private fun noteOpen(ms: Long) {
        openEma = if (openEma == 0.0) ms.toDouble() else openEma * 0.7 + ms * 0.3
    }

    private fun adaptiveOpenMs(dns: Boolean): Int {
        val floor = if (dns) tmo.dnsOpenMs else tmo.appOpenMs
        val cap = if (dns) tmo.dnsOpenCapMs else tmo.appOpenCapMs
        val scaled = (paceMs * (if (dns) 4 else 3)).toInt()
        return scaled.coerceIn(floor, cap)
    }

    /**
     * Why logging in cannot succeed without a change to the config, or
     * null.
     */
    override val fatalError: String? get() = fatal

    /** Receive window for a channel: 16 KB for DNS, otherwise the
     *  configured size or 64 KB. */
    private fun windowFor(dns: Boolean): Int =
        if (dns) CHANNEL_WINDOW
        else if (windowKb > 0) windowKb * 1024
        else 65_536

    private fun serverSpoke(timeoutMs: Int): Boolean {
        val s = Socket()
        probeSock = s
        return try {
            s.connect(InetSocketAddress("127.0.0.1", tunnelPort), 2000)
            s.soTimeout = timeoutMs
            s.getInputStream().read() >= 0
        } catch (e: Exception) {
            false
        } finally {
            probeSock = null
            runCatching { s.close() }
        }
    }

    private fun newSession(user: String, pass: String, compact: Boolean): Session {
        val js = JSch()
        JSch.setLogger(jschLogger)
        val s = js.getSession(user, "127.0.0.1", tunnelPort)
        if (compact) compactProposal(s) else {
            kexPreference()?.let { s.setConfig("kex", it) }
            cipherPreference()?.let { s.setConfig("cipher.c2s", it); s.setConfig("cipher.s2c", it) }
        }
        s.setConfig("compression.s2c", "none"); s.setConfig("compression.c2s", "none")
        s.setPassword(pass)
        s.setConfig("StrictHostKeyChecking", "no")
        s.setConfig("PreferredAuthentications", "password,keyboard-interactive")
        // The number of missed keepalives tolerated scales so that the
        // total stays about two minutes, kept within 4..20.
        s.setServerAliveInterval(keepAliveMs)
        s.setServerAliveCountMax((120_000 / keepAliveMs.coerceAtLeast(1)).coerceIn(4, 20))
        return s
    }

    @Volatile private var loginMs = 0L   // how long the last login took

    /**
     * Make sure a session is up and return it, or null when there is
     * nothing to try right now (fatal set, cooling off, or another
     * caller is already mid-login).
     *
     * With [wait] false, a caller returns null instead of blocking while
     * another one is logging in. Without [force], a failed login less
     * than [RETRY_GAP_MS] ago makes it return null.
     */
    private fun ensureSession(timeoutMs: Int, force: Boolean = false, wait: Boolean = true): Session? {
        session?.takeIf { it.isConnected }?.let { return it }
        if (wait) loginLock.lock() else if (!loginLock.tryLock()) return null
        try {
            session?.takeIf { it.isConnected }?.let { return it }
            val now = System.currentTimeMillis()
            if (!force && now - failedAt < RETRY_GAP_MS) return null
            runCatching { session?.disconnect() }
            session = null
            if (creds.isEmpty()) {
                fatal = "This config has no SSH login — import it again"
                return null
            }
            // Try the last accepted login first, then the others in
            // config order.
            val indices = creds.indices.sortedBy { if (it == goodIdx) 0 else 1 }
            var authRejected = 0
            for (idx in indices) {
                val (user, pass) = creds[idx]
                // Log only the shape of the credentials, never the password.
                val redactedUser = "${user.length} chars (${user.take(1)}…${user.takeLast(1)})"
                ConnectionLog.record("Last Net ssh: trying login ${idx + 1}/${creds.size}: user=$redactedUser pass=${pass.length} chars")
                // First login attempt uses the compact algorithm
                // proposal; only an explicit negotiation mismatch earns
                // the second attempt with the full preference lists.
                var compact = true
                loginAttempt@ while (true) {
                    val s = newSession(user, pass, compact)
                    connecting = s
                    authIoError = false
                    val start = System.currentTimeMillis()
                    try {
                        s.connect(timeoutMs)
                        loginMs = System.currentTimeMillis() - start
                        ConnectionLog.record("Last Net ssh: logged in after ${loginMs} ms")
                        session = s
                        startKeeper()
                        goodIdx = idx
                        fatal = null
                        failedAt = 0L
                        return s
                    } catch (e: Exception) {
                        runCatching { s.disconnect() }
                        val msg = e.message ?: ""
                        val spent = System.currentTimeMillis() - start
                        ConnectionLog.record("Last Net ssh: login failed after ${spent} ms: ${msg.take(120)}")
                        // The compact proposal was rejected: retry once
                        // with the full lists.
                        if (compact && msg.contains("Algorithm negotiation", ignoreCase = true)) {
                            compact = false; continue@loginAttempt
                        }
                        if (msg.startsWith("Auth", ignoreCase = true) && !authIoError) {
                            authRejected++
                            break@loginAttempt // try the next credential
                        }
                        // Anything else, including a transport error during
                        // authentication, is not blamed on the credentials;
                        // the normal backoff applies.
                        if (authIoError)
                            ConnectionLog.record("Last Net ssh: the tunnel broke during the login (not a wrong password) - will retry")
                        failedAt = System.currentTimeMillis()
                        return null
                    } finally {
                        connecting = null
                    }
                }
            }
            if (authRejected == creds.size)
                fatal = "SSH login failed — check the username and password in the config"
            return null
        } finally {
            loginLock.unlock()
        }
    }

    /**
     * Open one `direct-tcpip` channel to [host]:[port] through the
     * session, returning its streams, or null when there is no session,
     * no free gate slot, or the open fails.
     */
    override fun open(host: String, port: Int): DnsProUpstream.Conn? {
        // Log in without waiting when no session is up.
        val s = session?.takeIf { it.isConnected }
            ?: ensureSession(tmo.loginReadMs, false, false)
            ?: return null
        // Bounded in-flight channel requests; DNS and app traffic have
        // separate gates.
        val isDns = port == 53
        val gate = if (isDns) dnsGate else openGate
        val acquired = try {
            gate.tryAcquire(if (isDns) tmo.gateWaitDnsMs else tmo.gateWaitAppMs)
        } catch (e: InterruptedException) { false }
        if (!acquired) { openGateMiss.incrementAndGet(); return null }
        val started = System.currentTimeMillis()
        var channelOpened = false
        var openedChannel: ChannelDirectTCPIP? = null
        try {
            val ch = s.openChannel("direct-tcpip") as ChannelDirectTCPIP
            openedChannel = ch
            ch.setHost(host); ch.setPort(port)
            capWindow(ch, windowFor(isDns))
            val ins = ch.inputStream
            val out = ch.outputStream
            ch.connect(adaptiveOpenMs(isDns))
            channelOpened = true
            return DnsProUpstream.Conn(ins, out) { ch.disconnect() }
        } catch (e: Exception) {
            runCatching { openedChannel?.disconnect() }
            openFailed.incrementAndGet()
            lastOpenFailAt = System.currentTimeMillis()
            lastOpenError = "${e.javaClass.simpleName}:${(e.message ?: "").take(40)}"
            return null
        } finally {
            if (channelOpened) {
                openOk.incrementAndGet(); noteOpen(System.currentTimeMillis() - started)
                gate.onSuccess()
            } else gate.onFailure()
            gate.release()
        }
    }
    @Volatile private var lastOpenFailAt = 0L

    /** Whether the session is currently connected. */
    override fun validate(): Boolean =
        session?.isConnected == true

    override fun probe(timeoutMs: Int): Boolean {
        // A live session must accept a keepalive; without one, force a
        // login.
        val s = session?.takeIf { it.isConnected }
        if (s != null) {
            return runCatching { s.sendKeepAliveMsg() }.isSuccess
        }
        return ensureSession(tmo.loginReadMs, force = true) != null
    }

    override fun reset() {
        runCatching { probeSock?.close() }
        runCatching { connecting?.disconnect() }
        runCatching { session?.disconnect() }
        session = null
        failedAt = 0L
        openGate.reset(); dnsGate.reset()
    }

    private companion object {
        // Local packet size for channel windows under 32 KB.
        private const val CHANNEL_PACKET = 4096
        // Receive window for DNS channels and the default of capWindow().
        private const val CHANNEL_WINDOW = 16384
        // Minimum spacing between login attempts unless forced.
        private const val RETRY_GAP_MS: Long = 4_000

        /** Set by the JSch logger when an exception occurs during
         *  authentication, so a broken tunnel is not taken for wrong
         *  credentials. */
        @Volatile var authIoError = false

        /** Windows already reported, so the log shows one line per
         *  distinct size rather than one per channel. */
        private val windowsLogged = ConcurrentHashMap.newKeySet<Int>()

        val jschLogger = object : Logger {
            // INFO and above.
            override fun isEnabled(l: Int) = l >= Logger.INFO
            override fun log(l: Int, m: String?) {
                val msg = m ?: ""
                if ("an exception during authentication" in msg) authIoError = true
                // Drop the handshake's routine proposal and
                // algorithm-availability chatter.
                if ("proposal:" in msg || "is not available" in msg ||
                    msg.startsWith("Check") || msg.startsWith("server-sig-algs")
                ) return
                ConnectionLog.record("Last Net ssh: ${msg.take(140)}")
            }
        }

        /** JSch's cipher list with the AES-GCM and AES-CTR ciphers it
         *  already has moved to the front, or null when it has none of
         *  them. */
        fun cipherPreference(): String? {
            val raw = JSch.getConfig("cipher.c2s") ?: return null
            val all = raw.split(',').map { it.trim() }.filter { it.isNotEmpty() }
            val preferred = listOf(
                "aes128-gcm@openssh.com", "aes256-gcm@openssh.com",
                "aes128-ctr", "aes256-ctr",
            ).filter { it in all }
            if (preferred.isEmpty()) return null
            return (preferred + all.filterNot { it in preferred }).joinToString(",")
        }

        /** JSch's key-exchange list with the curve, ECDH and DH-14
         *  algorithms it already has moved to the front, in that order,
         *  or null when it has none of them. Nothing is added. */
        fun kexPreference(): String? {
            val raw = JSch.getConfig("kex") ?: return null
            val all = raw.split(',').map { it.trim() }.filter { it.isNotEmpty() }
            val strongest = listOf(
                "curve25519-sha256", "curve25519-sha256@libssh.org",
                "ecdh-sha2-nistp256", "diffie-hellman-group14-sha256",
                "diffie-hellman-group14-sha1",
            ).filter { it in all }
            if (strongest.isEmpty()) return null
            return (strongest + all.filterNot { it in strongest }).joinToString(",")
        }

        /** The entries of [wanted] that JSch's [key] list has, in
         *  [wanted]'s order, or null when there are none. */
        fun only(key: String, wanted: List<String>): String? {
            val all = JSch.getConfig(key)?.split(',')
                ?.map { it.trim() }?.filter { it.isNotEmpty() } ?: return null
            val kept = wanted.filter { it in all }
            if (kept.isEmpty()) return null
            return kept.joinToString(",")
        }

        /** Restrict the session to a short proposal of common
         *  algorithms, as far as JSch supports them. */
        fun compactProposal(s: Session) {
            only("kex", listOf("curve25519-sha256", "ecdh-sha2-nistp256",
                "diffie-hellman-group14-sha256"))?.let { s.setConfig("kex", it) }
            only("server_host_key", listOf("ecdsa-sha2-nistp256", "ssh-ed25519", "rsa-sha2-256"))?.let {
                s.setConfig("server_host_key", it)
            }
            only("cipher.c2s", listOf(
                "aes128-gcm@openssh.com", "aes128-ctr", "aes256-ctr"))?.let {
                s.setConfig("cipher.c2s", it)
            }
            only("cipher.s2c", listOf(
                "aes128-gcm@openssh.com", "aes128-ctr", "aes256-ctr"))?.let {
                s.setConfig("cipher.s2c", it)
            }
            only("mac.c2s", listOf("hmac-sha2-256-etm@openssh.com", "hmac-sha2-256"))?.let {
                s.setConfig("mac.c2s", it)
            }
            only("mac.s2c", listOf("hmac-sha2-256-etm@openssh.com", "hmac-sha2-256"))?.let {
                s.setConfig("mac.s2c", it)
            }
        }

        /** Set a channel's local window and packet size through JSch's
         *  non-public setters. */
        fun capWindow(c: Channel, bytes: Int = CHANNEL_WINDOW) {
            // Larger packets for windows of 32 KB and more.
            val packet = if (bytes >= (32 shl 10)) 8192 else CHANNEL_PACKET
            val ok = runCatching {
                Channel::class.java.getDeclaredMethod("setLocalWindowSizeMax", Int::class.javaPrimitiveType)
                    .apply { isAccessible = true }.invoke(c, bytes)
                Channel::class.java.getDeclaredMethod("setLocalWindowSize", Int::class.javaPrimitiveType)
                    .apply { isAccessible = true }.invoke(c, bytes)
                Channel::class.java.getDeclaredMethod("setLocalPacketSize", Int::class.javaPrimitiveType)
                    .apply { isAccessible = true }.invoke(c, packet)
            }.isSuccess
            // Log once per distinct size whether the window could be set.
            if (windowsLogged.add(bytes))
                ConnectionLog.record("Last Net ssh: channel window ${if (ok) "set to ${bytes / 1024} KB" else "could not be set (JSch default)"}")
        }
    }
}
