/*
 * Decides whether Tor's bootstrap targets can be reached over the direct network by probing
 * directory-authority addresses or endpoints parsed from bridge lines. Bridge lines are turned
 * into endpoints first, then probed in parallel: a plain TCP connect for address-based lines, or a
 * TLS handshake with SNI for URL-based transports. A single successful probe is enough for a true
 * result. An empty target list counts as reachable.
 */
package com.pelritix.vpn

import android.content.Context
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket

/**
 * Quick reachability probe for Tor's bootstrap targets: checks whether the
 * directory-authority IPs or the configured bridges can be reached through
 * normal (non-VPN) routing.
 */
object TorPreflight {

    /**
     * Used both as the connect timeout and as the TLS socket read timeout during the handshake.
     */
    private const val PROBE_TIMEOUT_MS = 3000
    // Maximum wait for each probe result while collecting outcomes.
    private const val OVERALL_BUDGET_MS = 6000L

    /**
     * useSni chooses a TLS handshake probe over a bare TCP connect.
     */
    private data class Endpoint(val host: String, val port: Int, val useSni: Boolean)

    /** The "DIRECTORY_AUTHORITIES" setting: comma-separated host:port, these by default. */
    private val DIRECTORY_AUTHORITIES: List<Endpoint> get() =
        (runCatching { AppLanguage.appContext.getSharedPreferences("settings", Context.MODE_PRIVATE) }.getOrNull()
            ?.getString("DIRECTORY_AUTHORITIES", null) ?: "128.31.0.39:9131,86.59.21.38:443,66.111.2.131:9030")
            .split(',').mapNotNull { hp ->
                hp.trim().substringAfterLast(':').toIntOrNull()?.let { Endpoint(hp.trim().substringBeforeLast(':'), it, useSni = false) }
            }

    private val URL_HOST = Regex("""url=https://([^/\s:]+)(?::(\d+))?""", RegexOption.IGNORE_CASE)
    /**
     * Matches a front= or fronts= token only at line start or after whitespace, capturing the
     * value up to the next space.
     */
    private val FRONT_HOST = Regex("""(?:^|\s)fronts?=(\S+)""", RegexOption.IGNORE_CASE)

    /** True if a plain TCP connect to a directory authority succeeds on the direct network. */
    fun directLooksReachable(): Boolean = anyReachable(DIRECTORY_AUTHORITIES)

    /**
     * True if the configured bridge (or any of them) is reachable on the direct
     * network. If [bridgeLines] yields nothing probe-able, we report reachable.
     */
    fun bridgeLooksReachable(bridgeLines: List<String>): Boolean {
        val targets = endpointsOf(bridgeLines)
        // Lines that yield no target are treated as reachable rather than as failing.
        if (targets.isEmpty()) return true
        return anyReachable(targets)
    }

    private fun endpointsOf(lines: List<String>): List<Endpoint> {
        val out = mutableListOf<Endpoint>()
        for (line in lines) {
            val trimmed = line.trim()
            val parts = trimmed.split(Regex("""\s+"""))
            when (parts.firstOrNull()?.lowercase()) {
                "meek_lite", "webtunnel", "snowflake" -> {
                    val url = URL_HOST.find(trimmed) ?: continue
                    val host = url.groupValues[1]
                    val port = url.groupValues[2].toIntOrNull() ?: 443
                    // A CDN front is what the client actually connects to; probe it.
                    val fronts = FRONT_HOST.find(trimmed)?.groupValues?.get(1)
                        ?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }
                        ?.ifEmpty { listOf(host) } ?: listOf(host)
                    fronts.forEach { out.add(Endpoint(it, port, useSni = true)) }
                }
                else -> {
                    val idx = if (parts.firstOrNull()?.lowercase() == "obfs4") 1 else 0
                    val token = parts.getOrNull(idx) ?: continue
                    val host = token.substringBeforeLast(':').removeSurrounding("[", "]")
                    val port = token.substringAfterLast(':').toIntOrNull() ?: continue
                    // Hosts with these prefixes are dropped without probing.
                    if (host.startsWith("192.0.2.") || host.startsWith("10.0.")) continue
                    out.add(Endpoint(host, port, useSni = false))
                }
            }
        }
        // The data-class equality removes duplicate host, port and mode triples.
        return out.distinct()
    }

    /** Probes all targets in parallel; each result is awaited for at most OVERALL_BUDGET_MS. */
    private fun anyReachable(targets: List<Endpoint>): Boolean {
        if (targets.isEmpty()) return true
        // At most 8 probes run at once, and extra targets queue.
        val pool = Executors.newFixedThreadPool(minOf(targets.size, 8))
        return try {
            val tasks = targets.map { t ->
                Callable {
                    try {
                        if (t.useSni) tlsHandshakeOk(t) else tcpConnectOk(t)
                    } catch (_: Exception) {
                        false
                    }
                }
            }
            val futures = tasks.map { pool.submit<Boolean>(it) }
            for (f in futures) {
                val ok = try {
                    // Futures are awaited one after another, each for up to 6 s, so total time can
                    // exceed that budget. A timeout or failure counts as false.
                    f.get(OVERALL_BUDGET_MS, TimeUnit.MILLISECONDS)
                } catch (_: Throwable) {
                    false
                }
                // The first success returns at once, and the finally block then interrupts the
                // probes still running.
                if (ok) return true
            }
            false
        } finally {
            pool.shutdownNow()
        }
    }

    private fun tcpConnectOk(t: Endpoint): Boolean {
        return try {
            Socket().use { s ->
                s.connect(InetSocketAddress(t.host, t.port), PROBE_TIMEOUT_MS)
                true
            }
        } catch (_: Exception) {
            false
        }
    }

    private fun tlsHandshakeOk(t: Endpoint): Boolean {
        val raw = Socket()
        return try {
            raw.connect(InetSocketAddress(t.host, t.port), PROBE_TIMEOUT_MS)
            val factory = SSLContext.getDefault().socketFactory
            // autoClose is true, so closing the SSL socket also closes raw. The finally block
            // still closes raw when wrapping fails.
            val ssl = factory.createSocket(raw, t.host, t.port, true) as SSLSocket
            ssl.use { sock ->
                sock.soTimeout = PROBE_TIMEOUT_MS
                val params = sock.sslParameters
                params.serverNames = listOf(SNIHostName(t.host))
                sock.sslParameters = params
                // The handshake uses the default SSLContext, and any failure, including
                // certificate rejection, returns false.
                sock.startHandshake()
            }
            true
        } catch (_: Exception) {
            false
        } finally {
            try { raw.close() } catch (_: Exception) {}
        }
    }
}
