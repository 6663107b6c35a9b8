package com.pelritix.vpn

import android.content.Context
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.ConcurrentHashMap

/** Slipstream DNS tunnel core, reached through a local TCP listener. */
object SlipstreamProtocol : DnsTunnelProtocol {

    const val TUNNEL_PORT = 1838

    override val mode = DnsProTuning.Mode.SLIPSTREAM

    override val logTag = "slipstream"
    override val tunnelPort = TUNNEL_PORT

    override val supportedTransports = setOf(DnsProTuning.Transport.UDP, DnsProTuning.Transport.TCP)
    override val defaultIdleSec = 10
    override val defaultQnameLen = 253
    override val supportsCoreTuning = false
    override val fixedRecordType = DnsProTuning.RecordType.TXT
    override val framingOverhead = 0
    override fun minQnameLen(domain: String): Int = 30

    override val keyHint: String
        get() = Strings.t("Server certificate (PEM) or \"insecure\"")
    override val keyError: String
        get() = Strings.t("Paste the server's cert.pem (the whole text), or type insecure to skip certificate pinning")

    override fun isValidKey(key: String) = SlipstreamKey.isValid(key)
    override fun normalizeKey(raw: String) = SlipstreamKey.normalize(raw) ?: raw.trim()

    /** Pinned deployment: hand it the server cert file. `insecure` deployments get no
     *  --cert, and a warning is written to the connection log. */
    @Throws(FileNotFoundException::class)
    override fun buildArgs(
        c: Context,
        resolver: String,
        transport: DnsProTuning.Transport,
    ): List<String> {
        // Any transport outside UDP and TCP fails here with IllegalArgumentException, before the
        // binary is probed.
        require(transport in supportedTransports) {
            "Slipstream works over UDP or TCP only, not ${transport.label}"
        }
        val binary = binary(c)
        val flags = flagsOf(binary)
        val key = DnsProTuning.pubkey(c)
        return buildList {
            add(binary.absolutePath)
            addAll(listOf("--domain", DnsProTuning.domain(c)))
            // The resolver is always formatted with the UDP port, whichever transport was chosen.
            addAll(listOf("--resolver", DnsProTuning.withPort(resolver, DnsProTuning.Transport.UDP)))
            addAll(listOf("--tcp-listen-port", TUNNEL_PORT.toString()))
            // Bind to loopback only when the binary advertises the flag; otherwise the core uses
            // its own default host.
            if (flags.hasFlag("tcp-listen-host")) addAll(listOf("--tcp-listen-host", "127.0.0.1"))
            if (SlipstreamKey.isPinned(key)) {
                addAll(listOf("--cert", SlipstreamKey.writePemFile(c, key).absolutePath))
            } else {
                // A key that is neither pinned nor exactly "insecure" stops the build with
                // IllegalStateException.
                check(key == "insecure") {
                    "this Slipstream config has no valid server certificate - " +
                        "edit it and paste the server's cert.pem"
                }
                // One visible line so an operator who forgot to pin sees it in the Log.
                val overSsh = DnsProTuning.upstream(c) ==
                    DnsProTuning.Upstream.SSH
                ConnectionLog.record(
                    "Last Net: WARNING - Slipstream runs WITHOUT certificate pinning " +
                        "(config says insecure): the server is not verified" +
                        if (overSsh) ", and the SSH login is sent to whoever answers for " +
                            "the tunnel domain. Pin the server's cert.pem to prevent that" else "",
                )
            }
            // A loopback resolver never gets --authoritative, even when the profile asks for it.
            if (DnsProTuning.authoritative(c) && !isLoopback(resolver)) {
                // Not every binary knows this flag - guard on the binary's own -h output.
                if (flags.hasFlag("authoritative")) add("--authoritative")
            }
            // Tuning knobs are passed only where the binary's own -h advertises the flag,
            // same principle as the --authoritative guard above.
            SlipstreamTuning.congestionControlOrNull(c)?.let {
                if (flags.hasFlag("congestion-control")) {
                    addAll(listOf("--congestion-control", it))
                }
            }
            SlipstreamTuning.keepAliveMsOrNull(c)?.let { ms ->
                if (flags.hasFlag("keep-alive-interval")) {
                    addAll(listOf("--keep-alive-interval", ms.toString()))
                }
            }
        }
    }

    override val supportsQnameProbe = false

    /** Flag names advertised by the executing binary's `-h`, cached per binary path.
     *  A failed/empty probe degrades to "no optional flags". */
    private val flagCache = ConcurrentHashMap<String, Set<String>>()

    private fun Set<String>.hasFlag(name: String): Boolean = name in this

    private fun isLoopback(resolver: String): Boolean =
        resolver.startsWith("127.") ||
            resolver.startsWith("localhost") ||
            resolver.startsWith("[::1]")

    private fun flagsOf(binary: File): Set<String> {
        // A cached set is reused even when it is empty, so a failed probe is not retried for that
        // path.
        flagCache[binary.absolutePath]?.let { return it }
        val flags = LinkedHashSet<String>()
        // Any failure to start or read the binary leaves the set empty, so every optional flag is
        // skipped.
        runCatching {
            val process = ProcessBuilder(binary.absolutePath, "-h")
                .redirectErrorStream(true)
                .start()
            val reader = StringBuilder()
            // readText blocks until EOF, so it runs on its own thread and the join below can time
            // out.
            val drain = Thread({
                runCatching { reader.append(process.inputStream.bufferedReader().readText()) }
            }, "slipstream-help")
            // Daemon, so a reader stuck on a hung binary cannot keep the process alive.
            drain.isDaemon = true
            drain.start()
            // Hard cap for a binary that does not exit after printing its help.
            drain.join(3000)
            // Kills a binary still running after the wait, which also ends the drain thread's
            // read.
            process.destroy()
            // "  -d, --domain <DOMAIN>" yields "domain", and "--tcp-listen-port <PORT>" yields
            // "tcp-listen-port".
            val regex = Regex("^\\s*(?:-[A-Za-z0-9],\\s*)?--([A-Za-z][\\w-]*)")
            for (line in reader.toString().lines()) {
                regex.find(line)?.let { flags.add(it.groupValues[1]) }
            }
            // The resulting list, as the binary itself advertises it.
            ConnectionLog.record("Last Net: core flags (${binary.name}): ${flags.joinToString(" ")}")
        }
        flagCache[binary.absolutePath] = flags
        return flags
    }

    override val coreLostRebuildMs = 20_000L
    /**
     * Both phrases must appear on the same line.
     */
    override fun isCoreLostLine(line: String) =
        line.contains("Connection closed") && line.contains("reconnecting")
    override fun isCoreReadyLine(line: String) = line.contains("Connection ready")
    override fun isForgedLine(line: String) = false
    override fun isHandshakeTimeoutLine(line: String) = false

    /**
     * Info-level output carries the lines the ready/lost matchers read; NO_COLOR keeps colour
     * escapes out of them.
     */
    override fun environment() = mapOf("RUST_LOG" to "info", "NO_COLOR" to "1")

    const val BINARY = "libslipstream.so"

    override fun binary(c: Context): File = DnsCoreSupport.nativeLib(c, BINARY)

}
