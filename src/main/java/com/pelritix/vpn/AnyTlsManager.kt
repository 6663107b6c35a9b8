package com.pelritix.vpn

import android.content.Context
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/**
 * Runs the AnyTLS engine, an outside binary shipped as libanytls.so in the native library dir.
 * Each engine process serves one node on one local SOCKS port:
 * `-l host:port -s server:port -p password [-sni name] [-insecure]`.
 * Probes run one process per node; the live tunnel runs one more.
 */
object AnyTlsManager {
    private const val BINARY = "libanytls.so"
    private const val LISTEN_WAIT_MS = 6000L

    /** SOCKS port of the live engine; 0 while none serves. */
    @Volatile
    var listenPort: Int = 0
        private set

    @Volatile
    var lastError: String = ""
        private set

    @Volatile private var live: Process? = null
    private val probes = CopyOnWriteArrayList<Process>()

    fun isRunning(): Boolean = live?.isAlive == true

    /** Starts one probe engine per node, on the port [ports] gives it; true when any started. */
    fun launchProbe(context: Context, nodes: List<ShardNode>, ports: Map<ShardNode, Int>): Boolean {
        killProbe()
        for (node in nodes) {
            val port = ports[node] ?: continue
            spawn(context, node, "127.0.0.1", port, "AnyTLS/probe", false)?.let { probes.add(it) }
        }
        return probes.isNotEmpty()
    }

    /** Starts the live engine for [node] and waits until its SOCKS listener accepts. */
    fun launchLive(context: Context, node: ShardNode, listenHost: String, port: Int, verbose: Boolean): Boolean {
        // The engine being replaced must be gone before the new one binds its port.
        live?.let { destroy(it, wait = true) }
        live = null
        listenPort = 0
        lastError = ""
        val p = spawn(context, node, listenHost, port, "AnyTLS", verbose) ?: return false
        live = p
        val deadline = System.currentTimeMillis() + LISTEN_WAIT_MS
        while (System.currentTimeMillis() < deadline && p.isAlive) {
            if (accepts(port)) {
                listenPort = port
                ConnectionLog.record("AnyTLS up on $port via ${LogRedactor.nodeTag(node.key)}")
                return true
            }
            Thread.sleep(120)
        }
        lastError = if (p.isAlive) "anytls listener never came up" else "anytls engine exited"
        stop()
        return false
    }

    /** Stops the live engine, waiting for it to be gone only when [wait]. */
    fun stop(wait: Boolean = false) {
        live?.let { destroy(it, wait) }
        live = null
        listenPort = 0
    }

    /** Stops every probe engine and waits for them, so the next probes can bind the same ports. */
    fun killProbe() {
        for (p in probes) destroy(p, wait = true)
        probes.clear()
    }

    private fun spawn(context: Context, node: ShardNode, host: String, port: Int, tag: String, verbose: Boolean): Process? {
        val bin = File(context.applicationInfo.nativeLibraryDir, BINARY)
        if (!bin.exists()) {
            lastError = "anytls binary missing"
            return null
        }
        val args = mutableListOf(bin.absolutePath, "-l", "$host:$port", "-s", "${node.address}:${node.port}", "-p", node.credential)
        if (node.serverName.isNotEmpty()) args += listOf("-sni", node.serverName)
        if (node.security == "insecure") args += "-insecure"
        val proc = try {
            ProcessBuilder(args).redirectErrorStream(true).directory(context.filesDir).start()
        } catch (e: Exception) {
            lastError = "could not start anytls: ${e.message}"
            ConnectionLog.record("AnyTlsManager exec failed: ${e.message}")
            return null
        }
        // Drained always, so the child never blocks on a full pipe; logged when verbose or failing.
        Thread({
            try {
                proc.inputStream.bufferedReader().forEachLine { line ->
                    if (verbose || line.contains("error", true)) ConnectionLog.record("$tag $line")
                    if (line.contains("error", true)) lastError = line.take(120)
                }
            } catch (_: Exception) {
            }
        }, "anytls-log").apply { isDaemon = true; start() }
        return proc
    }

    private fun accepts(port: Int): Boolean = try {
        Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 300) }
        true
    } catch (_: Exception) {
        false
    }

    /** A child that ignores the stop for two seconds is killed, by this thread when [wait]. */
    private fun destroy(p: Process, wait: Boolean) {
        runCatching { p.destroy() }
        val reap = Runnable { runCatching { if (!p.waitFor(2, TimeUnit.SECONDS)) p.destroyForcibly().waitFor() } }
        if (wait) reap.run() else Thread(reap, "anytls-stop").apply { isDaemon = true; start() }
    }
}
