package com.pelritix.vpn

import android.content.Context
import java.io.File

/**
 * The DNSTT client core, the default mode. Its command line is the one [DnsProConfig] imports:
 * `-udp|-dot HOST:PORT` or `-doh URL`, `-pubkey HEX`, `-utls` over DoT/DoH, then the tunnel
 * domain and the local listen address as positional arguments. It logs "begin session" once
 * its noise session with the server is up.
 */
object DnsttProtocol : DnsTunnelProtocol {

    const val BINARY = "libdnstt.so"
    const val TUNNEL_PORT = 1836

    override val mode = DnsProTuning.Mode.DNSTT
    override val logTag = "dnstt"
    override val tunnelPort = TUNNEL_PORT
    /** Fixed by the client: full-length TXT queries, a 2-minute idle timeout. */
    override val supportsCoreTuning = false
    override val fixedRecordType = DnsProTuning.RecordType.TXT
    override val defaultQnameLen = 253
    override val defaultIdleSec = 120
    /** 8-byte client id plus the padding-length byte and the packet length. */
    override val framingOverhead = 11

    override fun minQnameLen(domain: String): Int = DnsCoreSupport.minQnameLen(domain, framingOverhead)

    override fun isHandshakeTimeoutLine(line: String): Boolean = line.contains("noise handshake")

    override fun binary(c: Context): File = DnsCoreSupport.nativeLib(c, BINARY)

    override fun buildArgs(c: Context, resolver: String, transport: DnsProTuning.Transport): List<String> {
        val argv = mutableListOf(binary(c).absolutePath)
        // TCP reaches the client through the local relay, which it sees as a UDP resolver.
        when (transport) {
            DnsProTuning.Transport.UDP, DnsProTuning.Transport.TCP ->
                argv += listOf("-udp", DnsProTuning.withPort(resolver, DnsProTuning.Transport.UDP))
            DnsProTuning.Transport.DOT -> argv += listOf("-dot", DnsProTuning.withPort(resolver, transport))
            DnsProTuning.Transport.DOH -> argv += listOf("-doh", resolver)
        }
        argv += listOf("-pubkey", DnsProTuning.pubkey(c))
        if (transport == DnsProTuning.Transport.DOT || transport == DnsProTuning.Transport.DOH) {
            DnsProTuning.utls(c).takeUnless { it == "none" }?.let { argv += listOf("-utls", it) }
        }
        argv += DnsProTuning.domain(c)
        argv += "127.0.0.1:$TUNNEL_PORT"
        return argv
    }
}
