package com.pelritix.vpn

import android.content.Context
import java.net.InetSocketAddress
import java.net.Socket
import java.security.cert.X509Certificate
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

/**
 * CDN edge scan: each candidate IP is tried with the SNI over TCP, TLS and HTTP; the edges that
 * answer all three then carry a real request through a Quavinor tunnel ([QuavinorCdnProbe]).
 * Results are reported as they come, folded into [CdnCollection], kept as [CdnPairs] and shared
 * with the cloud.
 */
object CdnEdgeScanner {

    /** The port an edge serves TLS on; the "cdn_edge_port" setting overrides it. */
    private const val EDGE_PORT = 443

    /**
     * One tested edge. [tls] is the negotiated TLS version, null when no handshake finished;
     * [passed] counts the direct checks passed (TCP, TLS, HTTP); [realMs] is the real request's
     * time, -1 when untried and -2 when it failed.
     */
    data class Edge(
        val ip: String,
        val sni: String,
        val cdn: String = "",
        val certNames: List<String> = emptyList(),
        val tls: String? = null,
        val tcpMs: Int = -1,
        val tlsMs: Int = -1,
        val httpMs: Int = 0,
        val passed: Int = 0,
        val realOk: Boolean = false,
        val realMs: Int = -1,
        val route: Boolean? = null,
    ) {
        val key: String get() = "$ip@$sni"
        val usable: Boolean get() = passed >= 3
    }

    /**
     * [ips] are tried with [sni]; [operator] names the collection they are kept in. Up to
     * [realMax] usable edges, fastest TLS first, get the real tunnel check.
     */
    class Options(
        val ips: List<String>,
        val sni: String,
        val operator: String,
        val timeoutMs: Int = 3000,
        val threads: Int = 16,
        val realCheck: Boolean = true,
        val realMax: Int = 10,
        val realTimeoutS: Int = 15,
    )

    class Progress(val done: Int, val total: Int, val usable: Int, val verified: Int, val realPhase: Boolean)

    @Volatile private var cancelled = false

    fun cancel() {
        cancelled = true
        QuavinorCdnProbe.cancel()
    }

    private fun edgePort(c: Context): Int =
        c.getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("cdn_edge_port", EDGE_PORT)

    /** Runs the whole scan on the calling thread and returns every edge tried. */
    fun scan(
        c: Context,
        options: Options,
        onFound: (Edge) -> Any?,
        onProgress: (Progress) -> Any?,
    ): List<Edge> {
        cancelled = false
        val port = edgePort(c)
        val ips = options.ips.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        val results = arrayOfNulls<Edge>(ips.size)
        val done = AtomicInteger()
        val usable = AtomicInteger()
        val pool = Executors.newFixedThreadPool(options.threads.coerceIn(1, 64))
        ips.forEachIndexed { i, ip ->
            pool.execute {
                if (cancelled) return@execute
                val e = direct(ip, options.sni, port, options.timeoutMs)
                results[i] = e
                if (e.usable) { usable.incrementAndGet(); onFound(e) }
                onProgress(Progress(done.incrementAndGet(), ips.size, usable.get(), 0, false))
            }
        }
        pool.shutdown()
        while (!pool.awaitTermination(200, TimeUnit.MILLISECONDS)) if (cancelled) pool.shutdownNow()
        val edges = results.filterNotNull().toMutableList()

        if (options.realCheck && !cancelled) {
            val chosen = edges.filter { it.usable }.sortedBy { it.tlsMs }.take(options.realMax)
            var verified = 0
            chosen.forEachIndexed { n, e ->
                if (cancelled) return@forEachIndexed
                val r = QuavinorCdnProbe.test(c, e.ip, e.sni, e.certNames, options.realTimeoutS) ?: return@forEachIndexed
                val checked = if (r.ok) e.copy(realOk = true, realMs = r.connectMs.coerceAtLeast(1), httpMs = r.pingMs)
                else e.copy(realMs = -2).also { ConnectionLog.record("CdnEdgeScanner ${e.ip} failed the real check: ${r.error}") }
                if (r.ok) verified++
                edges[edges.indexOf(e)] = checked
                onFound(checked)
                onProgress(Progress(n + 1, chosen.size, usable.get(), verified, true))
            }
        }

        CdnCollection.record(c, options.operator, edges)
        CdnCollection.noteMisses(c, options.operator, edges.filter { it.tcpMs < 0 }.map { it.key })
        val found = edges.filter { it.usable }.sortedByDescending { it.realOk }
            .map { CdnPairs.CdnPair(it.ip, it.sni, it.cdn, it.certNames) }
        if (found.isNotEmpty()) CdnPairs.save(c, found + CdnPairs.load(c))
        DnsProCloud.reportRaw(c, "cdn", CdnCollection.cloudItems(edges))
        return edges
    }

    /** TCP connect, TLS handshake with [sni], and one HTTP request over it. */
    private fun direct(ip: String, sni: String, port: Int, timeoutMs: Int): Edge {
        var edge = Edge(ip, sni)
        val raw = Socket()
        try {
            val t0 = System.nanoTime()
            raw.connect(InetSocketAddress(ip, port), timeoutMs)
            raw.soTimeout = timeoutMs
            edge = edge.copy(tcpMs = ms(t0), passed = 1)
            val t1 = System.nanoTime()
            val tls = trustAll.socketFactory.createSocket(raw, sni.ifEmpty { ip }, port, true) as SSLSocket
            tls.startHandshake()
            val names = (tls.session.peerCertificates.firstOrNull() as? X509Certificate)
                ?.subjectAlternativeNames?.mapNotNull { it.getOrNull(1) as? String }.orEmpty()
            edge = edge.copy(tls = tls.session.protocol, tlsMs = ms(t1), certNames = names, passed = 2)
            val t2 = System.nanoTime()
            tls.outputStream.write("HEAD / HTTP/1.1\r\nHost: ${sni.ifEmpty { ip }}\r\nUser-Agent: curl/8\r\nConnection: close\r\n\r\n".toByteArray())
            tls.outputStream.flush()
            val head = tls.inputStream.bufferedReader(Charsets.ISO_8859_1)
            if (!(head.readLine() ?: "").startsWith("HTTP/")) return edge
            val httpMs = ms(t2)
            val server = generateSequence { head.readLine()?.takeIf { it.isNotEmpty() } }
                .firstOrNull { it.startsWith("server:", true) }?.substringAfter(':')?.trim()?.lowercase().orEmpty()
            edge = edge.copy(httpMs = httpMs, cdn = server, passed = 3)
        } catch (_: Exception) {
        } finally {
            runCatching { raw.close() }
        }
        return edge
    }

    /** The edge's certificate is read, not trusted: the names are recorded and the tunnel verifies. */
    private val trustAll: SSLContext by lazy {
        SSLContext.getInstance("TLS").apply {
            init(null, arrayOf<TrustManager>(object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?) {}
                override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?) {}
                override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
            }), null)
        }
    }

    private fun ms(since: Long): Int = ((System.nanoTime() - since) / 1_000_000).toInt()
}
