package com.pelritix.vpn

import android.content.Context
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.TimeUnit

/**
 * Lantern mode: runs the Lantern daemon (liblantern.so from nativeLibraryDir) with its SOCKS
 * listener on 127.0.0.1:[DAEMON_SOCKS_PORT], and [LanternSocksFront] on [LISTEN_PORT] in front
 * of it with [LanternTuning]'s DNS and IPv6 choices.
 *
 * While up, a watchdog checks the front for stalled flows; with self-heal on it restarts the
 * daemon on the next of its proxies (the rescue candidates, best transport first).
 */
object LanternManager {
    /** Where the VPN's TUN engine reaches the front. */
    const val LISTEN_PORT = 1831
    private const val DAEMON_SOCKS_PORT = 1832

    private const val CONFIG_DIR = "lantern"
    private const val PROXIES_FILE = "proxies.yaml"
    private const val CONNECT_WAIT_MS = 8_000L
    private const val PATIENT_WAIT_MS = 25_000L
    private const val WATCH_INTERVAL_MS = 5_000L
    private const val STALL_MIN_AGE_MS = 15_000L

    /** Transports in the order a rescue tries them; a tag naming none ranks last. */
    private val TRANSPORT_ORDER = listOf("https", "tlsmasq", "shadowsocks", "wss", "quic", "obfs4")

    @Volatile private var process: Process? = null
    @Volatile private var watchdog: Thread? = null
    @Volatile private var currentTag: String? = null
    private val tried = mutableSetOf<String>()

    @Volatile
    var lastError: String = ""
        private set

    val isRunning: Boolean get() = process?.isAlive == true && LanternSocksFront.isRunning

    /** Rank of a proxy tag by its transport; lower is tried first. */
    fun tagRank(tag: String): Int {
        val t = tag.lowercase()
        val i = TRANSPORT_ORDER.indexOfFirst { t.contains(it) }
        return if (i < 0) TRANSPORT_ORDER.size else i
    }

    /** Starts the daemon (retrying per [LanternTuning.autoRetry]) and the front over it. */
    @Synchronized
    fun start(context: Context): Boolean {
        if (isRunning) return true
        stop()
        lastError = ""
        synchronized(tried) { tried.clear() }
        val app = context.applicationContext
        val attempts = 1 + LanternTuning.autoRetry(app)
        var up = false
        for (attempt in 1..attempts) {
            if (launch(app, null)) { up = true; break }
            ConnectionLog.record("Lantern: daemon attempt $attempt/$attempts failed: $lastError")
        }
        if (!up) {
            dumpDaemonState(app)
            killDaemon()
            return false
        }
        val front = LanternSocksFront.start(
            LISTEN_PORT, DAEMON_SOCKS_PORT,
            dnsMode = LanternTuning.dnsMode(app),
            useDnsCache = LanternTuning.dnsCache(app),
            refuseIpv6 = LanternTuning.refuseIpv6(app),
        )
        if (!front) {
            lastError = "front could not bind $LISTEN_PORT"
            killDaemon()
            return false
        }
        startWatchdog(app)
        return true
    }

    /** Stops the watchdog, the front and the daemon. */
    @Synchronized
    fun stop() {
        watchdog?.interrupt()
        watchdog = null
        LanternSocksFront.stop()
        killDaemon()
    }

    private fun daemonDir(context: Context) = File(context.filesDir, CONFIG_DIR).also { it.mkdirs() }

    /** Launches the daemon, pinned to [proxyTag] when given, and waits for its SOCKS port. */
    private fun launch(context: Context, proxyTag: String?): Boolean {
        val bin = File(context.applicationInfo.nativeLibraryDir, "liblantern.so")
        if (!bin.exists()) {
            lastError = "lantern binary missing"
            return false
        }
        val cmd = mutableListOf(
            bin.absolutePath, "-headless", "-socksaddr", "127.0.0.1:$DAEMON_SOCKS_PORT",
            "-configdir", daemonDir(context).absolutePath,
        )
        if (proxyTag != null) cmd += listOf("-proxy", proxyTag)
        val proc = try {
            ProcessBuilder(cmd).directory(daemonDir(context)).redirectErrorStream(true).start()
        } catch (e: Exception) {
            lastError = "could not start lantern: ${e.message}"
            return false
        }
        process = proc
        currentTag = proxyTag
        Thread({
            try {
                proc.inputStream.bufferedReader().forEachLine { if (it.isNotBlank()) ConnectionLog.record("Lantern $it") }
            } catch (_: Exception) { }
        }, "lantern-log").apply { isDaemon = true }.start()
        val budget = if (LanternTuning.patientConnect(context)) PATIENT_WAIT_MS else CONNECT_WAIT_MS
        val deadline = System.currentTimeMillis() + budget
        while (System.currentTimeMillis() < deadline) {
            if (!proc.isAlive) { lastError = "daemon exited (${proc.exitValue()})"; return false }
            if (portAccepts(DAEMON_SOCKS_PORT)) {
                ConnectionLog.record("Lantern: daemon SOCKS up on 127.0.0.1:$DAEMON_SOCKS_PORT${proxyTag?.let { " via $it" } ?: ""}")
                return true
            }
            try { Thread.sleep(200) } catch (_: InterruptedException) { return false }
        }
        lastError = "daemon SOCKS not up after ${budget / 1000} s"
        return false
    }

    private fun killDaemon() {
        val p = process ?: return
        process = null
        try {
            p.destroy()
            if (!p.waitFor(3, TimeUnit.SECONDS)) p.destroyForcibly()
        } catch (_: Exception) { }
    }

    private fun portAccepts(port: Int): Boolean = try {
        Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 300) }
        true
    } catch (_: Exception) {
        false
    }

    /** The daemon's proxy tags not tried since the last start, best first; all again once each was tried. */
    private fun rescueCandidates(context: Context): List<String> {
        val tags = runCatching { File(daemonDir(context), PROXIES_FILE).readLines() }.getOrDefault(emptyList())
            .mapNotNull { Regex("""^ {2}([A-Za-z0-9._-]+):\s*$""").find(it)?.groupValues?.get(1) }
            .distinct()
        val untried = synchronized(tried) { tags.filter { it !in tried && it != currentTag } }
        return untried.sortedWith(TransportRankComparator()).ifEmpty {
            synchronized(tried) { tried.clear() }
            tags.filter { it != currentTag }.sortedWith(TransportRankComparator())
        }
    }

    /** Restarts the daemon on the next rescue candidate and clears what the stall left behind. */
    private fun rescue(context: Context): Boolean {
        val candidates = rescueCandidates(context)
        ConnectionLog.record("Lantern: rescue — candidates ${candidates.joinToString(", ")}")
        for (tag in candidates) {
            synchronized(tried) { tried += tag }
            killDaemon()
            if (launch(context, tag)) {
                LanternSocksFront.dropStalledFlows(0)
                LanternSocksFront.clearDnsCache()
                LanternSocksFront.resetSilenceClock()
                return true
            }
        }
        // No candidate came up: back to the daemon's own choice.
        killDaemon()
        return launch(context, null)
    }

    private fun startWatchdog(context: Context) {
        watchdog = Thread({
            while (!Thread.currentThread().isInterrupted) {
                try { Thread.sleep(WATCH_INTERVAL_MS) } catch (_: InterruptedException) { return@Thread }
                val daemonDied = process?.isAlive != true
                val stall = LanternSocksFront.stallState(STALL_MIN_AGE_MS)
                if (!daemonDied && stall == null) continue
                ConnectionLog.record(
                    if (daemonDied) "Lantern: daemon exited" else
                        "Lantern: ${stall!!.flows} flows stalled, oldest ${stall.oldestMs / 1000} s, silent ${stall.silentMs / 1000} s",
                )
                if (!LanternTuning.selfHeal(context)) { if (daemonDied) dumpDaemonState(context); continue }
                synchronized(this) { if (watchdog === Thread.currentThread() && !rescue(context)) dumpDaemonState(context) }
            }
        }, "lantern-watchdog").apply { isDaemon = true; start() }
    }

    /** Logs the daemon's state files, newest first, with the tail of the newest. */
    private fun dumpDaemonState(context: Context) {
        val files = daemonDir(context).listFiles()?.filter { it.isFile }.orEmpty()
            .sortedWith(NewestFileFirstComparator())
        ConnectionLog.record("Lantern: daemon state — " + files.take(6).joinToString(", ") { "${it.name} ${it.length()} B" }.ifEmpty { "no files" })
        files.firstOrNull()?.let { f ->
            runCatching { f.readLines().takeLast(5) }.getOrNull()?.forEach { ConnectionLog.record("Lantern: ${f.name}: $it") }
        }
    }
}
