package com.pelritix.vpn

import android.content.Context
import java.io.File

/**
 * VayDNS-specific parts of [DnsTunnelProtocol]: the client binary, its command
 * line and the log lines it is matched on. Loading and running the core is in
 * [DnsCoreSupport].
 */
object VaydnsProtocol : DnsTunnelProtocol {

    override val mode = DnsProTuning.Mode.VAYDNS
    override val logTag = "vaydns"

    /** Native library name of the vaydns client. */
    const val BINARY = "libvaydns.so"

    /** Local loopback port the client listens on. */
    const val TUNNEL_PORT = 1834
    override val tunnelPort = TUNNEL_PORT

    /** Framing overhead beyond the domain, used for the minimum qname length. */
    private const val FRAMING_OVERHEAD = 3
    override val framingOverhead = FRAMING_OVERHEAD

    const val QNAME_DEFAULT = 101
    const val IDLE_DEFAULT_SEC = 10

    override val defaultQnameLen = QNAME_DEFAULT
    override val defaultIdleSec = IDLE_DEFAULT_SEC
    override val probeQnameCeiling = 200
    /**
     * Not fixed: the record type comes from the stored setting passed with -record-type.
     */
    override val fixedRecordType: DnsProTuning.RecordType? = null

    override fun minQnameLen(domain: String): Int =
        DnsCoreSupport.minQnameLen(domain, FRAMING_OVERHEAD)

    /**
     * Log lines are matched by substring, so a change in the client's wording stops these from
     * matching.
     */
    override fun isForgedLine(line: String): Boolean = line.contains("forged DNS responses")

    override fun isHandshakeTimeoutLine(line: String): Boolean = line.contains("noise handshake")

    override fun binary(c: Context): File =
        DnsCoreSupport.nativeLib(c, BINARY)

    /** Points the client at the system CA store. */
    override fun environment(): Map<String, String> =
        mapOf("SSL_CERT_DIR" to "/system/etc/security/cacerts")

    override fun buildArgs(
        c: Context,
        resolver: String,
        transport: DnsProTuning.Transport,
    ): List<String> {
        // Resolved once and used both for argv[0] and for the per-flag support checks.
        val bin = binary(c)
        val domain = DnsProTuning.domain(c)
        val argv = mutableListOf(bin.absolutePath)

        // TCP is passed as -udp with the UDP port; DoT -> -dot; DoH -> -doh.
        when (transport) {
            DnsProTuning.Transport.UDP -> argv += listOf("-udp", DnsProTuning.withPort(resolver, transport))
            // The client gets no TCP flag here, so the resolver is given the UDP port.
            DnsProTuning.Transport.TCP -> argv += listOf(
                "-udp",
                DnsProTuning.withPort(resolver, DnsProTuning.Transport.UDP),
            )
            DnsProTuning.Transport.DOT -> argv += listOf("-dot", DnsProTuning.withPort(resolver, transport))
            // The resolver is passed unchanged, with no port added.
            DnsProTuning.Transport.DOH -> argv += listOf("-doh", resolver)
        }
        argv += listOf("-domain", domain)
        argv += listOf("-pubkey", DnsProTuning.pubkey(c))
        argv += listOf("-record-type", DnsProTuning.storedRecordType(c, mode).key)
        // Both flags are left out when the setting is null. An idle value of 10 becomes "10s".
        DnsProTuning.qnameForCore(c, mode)?.let { argv += listOf("-max-qname-len", it.toString()) }
        DnsProTuning.idleTimeoutOrNull(c, mode)?.let { argv += listOf("-idle-timeout", "${it}s") }
        // Rate limit is only passed when positive.
        val rps = DnsProTuning.rateLimit(c)
        if (rps > 0) {
            argv += listOf("-rps", rps.toString())
        }
        // TLS fingerprint for DoT / DoH; "none" adds no flag.
        if (transport == DnsProTuning.Transport.DOT || transport == DnsProTuning.Transport.DOH) {
            val utls = DnsProTuning.utls(c).takeUnless { it == "none" }
            if (utls != null) {
                argv += listOf("-utls", utls)
            }
        }

        // Optional flags are emitted only when the installed core advertises them.
        fun addInt(name: String, v: Int?) {
            // Flags the installed core does not list are dropped silently instead of failing its
            // start.
            if (v != null && DnsCoreSupport.hasFlag(bin, name)) {
                argv += listOf("-$name", v.toString())
            }
        }
        fun addDur(name: String, v: String?) {
            if (v != null && DnsCoreSupport.hasFlag(bin, name)) {
                argv += listOf("-$name", v)
            }
        }
        addInt("max-num-labels", DnsProTuning.maxLabelsOrNull(c, mode))
        addInt("clientid-size", DnsProTuning.clientIdSizeOrNull(c, mode))
        val keepaliveSec = DnsProTuning.coreKeepaliveOrNull(c, mode)
        if (keepaliveSec != null) {
            addDur("keepalive", "${keepaliveSec}s")
        }
        // The timeout is in milliseconds with an "ms" suffix and is only sent for UDP and TCP.
        if (transport == DnsProTuning.Transport.UDP || transport == DnsProTuning.Transport.TCP) {
            addDur("udp-timeout", "${DnsProTuning.udpTimeoutMs(c)}ms")
        }
        // Extra flags go after the built-in ones and before -listen.
        DnsCoreSupport.appendExtra(argv, bin, DnsProTuning.extraCoreFlags(c))

        // Listen explicitly on IPv4 loopback.
        argv += listOf("-listen", "127.0.0.1:$TUNNEL_PORT")

        return argv
    }
}
