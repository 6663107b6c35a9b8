package com.pelritix.vpn

import android.content.Context
import java.io.File

/**
 * One DNS tunnel client core (DNSTT, VayDNS, Slipstream): its binary, its command line, the
 * local TCP port it listens on and the log lines it is matched on. [DnsProManager] and
 * [DnsProProfileTester] run whichever [DnsTunnelProtocols.of] picks for the profile's mode.
 */
interface DnsTunnelProtocol {
    val mode: DnsProTuning.Mode
    /** Prefix of the core's lines in the connection log. */
    val logTag: String
    /** Loopback TCP port the core listens on; the upstream dials it. */
    val tunnelPort: Int
    /** DNS carriers the core can use; TCP reaches it as UDP through [DnsProTcpRelay]. */
    val supportedTransports: Set<DnsProTuning.Transport> get() = DnsProTuning.Transport.entries.toSet()
    val defaultIdleSec: Int
    val defaultQnameLen: Int
    /** True when the query name, labels and idle time can be tuned on the command line. */
    val supportsCoreTuning: Boolean get() = true
    /** The record type the core always uses, or null when it follows the setting. */
    val fixedRecordType: DnsProTuning.RecordType?
    /** Framing bytes per query beyond the payload, for [minQnameLen]. */
    val framingOverhead: Int
    fun minQnameLen(domain: String): Int
    /** Whether the query-name length can be learned by probing the resolvers. */
    val supportsQnameProbe: Boolean get() = supportsCoreTuning
    /** Longest query name a probe tries. */
    val probeQnameCeiling: Int get() = 253
    /** False for a core that ends in its own SOCKS5 proxy and so cannot carry an SSH login. */
    val supportsSshUpstream: Boolean get() = true

    /** The server key: a 64-hex-character public key unless the core says otherwise. */
    val keyHint: String get() = Strings.t("Server public key (64 hex characters)")
    val keyError: String get() = Strings.t("The public key must be 64 hexadecimal characters")
    fun isValidKey(key: String): Boolean = DnsProTuning.isValidPubkey(key)
    fun normalizeKey(raw: String): String = raw.trim().lowercase()

    /** The full command line, binary first, for [resolver] over [transport]. */
    fun buildArgs(c: Context, resolver: String, transport: DnsProTuning.Transport): List<String>
    fun environment(): Map<String, String> = emptyMap()
    fun binary(c: Context): File
    fun binaryPresent(c: Context): Boolean = binary(c).isFile

    /** The core logs this once its tunnel session with the server is up. */
    fun isCoreReadyLine(line: String): Boolean = line.contains("begin session")
    /** The core logs this when its session with the server ended. */
    fun isCoreLostLine(line: String): Boolean = line.contains("end session")
    /** How long a lost core may stay lost before the manager restarts it; 0 = never. */
    val coreLostRebuildMs: Long get() = 0L
    fun isForgedLine(line: String): Boolean = false
    fun isHandshakeTimeoutLine(line: String): Boolean = false
}

/** Picks the core for a mode. */
object DnsTunnelProtocols {
    fun of(mode: DnsProTuning.Mode): DnsTunnelProtocol = when (mode) {
        DnsProTuning.Mode.VAYDNS -> VaydnsProtocol
        DnsProTuning.Mode.SLIPSTREAM -> SlipstreamProtocol
        else -> DnsttProtocol
    }

    /** The core of the mode now applied. */
    fun active(c: Context): DnsTunnelProtocol = of(DnsProTuning.mode(c))
}
