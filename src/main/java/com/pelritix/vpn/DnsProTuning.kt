package com.pelritix.vpn

import android.content.Context
import android.content.SharedPreferences

/**
 * Persisted DNS-Pro settings, stored in the active profile's prefs under "dnspro_*" keys:
 * the applied config (domain, key, mode, transport, resolvers, login), its wire tuning
 * (record type, query-name length, idle time, rate; kept per mode) and the engine-wide knobs
 * that [DnsProProfiles.resetGlobal] clears.
 */
object DnsProTuning {

    enum class Mode(val key: String, val label: String) {
        DNSTT("dnstt", "DNSTT"),
        VAYDNS("vaydns", "VayDNS"),
        SLIPSTREAM("slipstream", "Slipstream"),
        /** SlipNet's Soar profiles; carried by the DNSTT client. */
        SOAR("soar", "Soar"),
    }

    enum class Transport(val key: String, val label: String) {
        UDP("udp", "UDP"), TCP("tcp", "TCP"), DOT("dot", "DoT"), DOH("doh", "DoH")
    }

    enum class RecordType(val key: String) {
        TXT("txt"), NULL("null"), CNAME("cname"), MX("mx"), NS("ns"), SRV("srv"), AAAA("aaaa")
    }

    enum class Upstream(val key: String, val label: String) {
        SOCKS("socks", "SOCKS5"), SSH("ssh", "SSH")
    }

    /** How [DnsProFanout] picks resolvers: in turn, or mostly the fast healthy ones. */
    enum class ResolverMode(val key: String, val label: String) {
        ROUNDROBIN("roundrobin", "Round robin"), FASTEST("fastest", "Fastest")
    }

    /** Spread guard: OFF keeps the configured spread; SMART lowers it on a clean path. */
    enum class GuardMode(val key: String) { OFF("off"), SMART("smart") }

    /** TLS fingerprints the cores accept for DoT/DoH; "none" sends no -utls flag. */
    val UTLS_CHOICES = listOf("Chrome", "Firefox", "iOS", "Edge", "Safari", "random", "none")

    /** Resolvers the front's DNS workers ask through the tunnel. */
    val UDP_WORKER_DNS_DEFAULT = listOf("1.1.1.1", "8.8.8.8", "9.9.9.9")

    private fun prefs(c: Context): SharedPreferences = c.profiled()
    private fun str(c: Context, k: String, d: String = "") = prefs(c).getString(k, d) ?: d
    private fun int(c: Context, k: String, d: Int) = prefs(c).getInt(k, d)
    private fun bool(c: Context, k: String, d: Boolean) = prefs(c).getBoolean(k, d)
    private fun put(c: Context, k: String, v: Any?) {
        val e = prefs(c).edit()
        if (v == null) e.remove(k) else e.putValue(k, v)
        e.apply()
    }
    /** Int settings that may be unset: null when absent or outside [range]. */
    private fun intOrNull(c: Context, k: String, range: IntRange): Int? =
        if (prefs(c).contains(k)) int(c, k, 0).takeIf { it in range } else null
    private fun perMode(k: String, m: Mode) = "${k}_${m.key}"

    // ── validation ──────────────────────────────────────────────────

    private val IPV4 = Regex("^(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)(\\.(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)){3}$")
    private val LABEL = Regex("^[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?$")
    private val HEX64 = Regex("^[0-9a-f]{64}$")

    fun isIpv4(s: String): Boolean = IPV4.matches(s)

    /** Two or more LDH labels, 253 characters at most, not an IP address. */
    fun isValidDomain(d: String): Boolean {
        val labels = d.split('.')
        return d.length in 3..253 && labels.size >= 2 && !isIpv4(d) && labels.all { LABEL.matches(it) }
    }

    /** Lower case, without spaces, a scheme or a trailing dot. */
    fun normalizeDomain(d: String): String =
        d.trim().lowercase().substringAfter("://").trimEnd('/').trimEnd('.')

    fun isValidPubkey(k: String): Boolean = HEX64.matches(k)

    /** `host[:port]` for UDP, TCP and DoT (host an IPv4 address or a name); an https URL for DoH. */
    fun isValidResolver(r: String, t: Transport): Boolean {
        if (t == Transport.DOH) {
            val host = r.removePrefix("https://").substringBefore('/').substringBefore(':')
            return r.startsWith("https://") && (isIpv4(host) || isValidDomain(host))
        }
        val host = r.substringBeforeLast(':', r)
        val port = r.substringAfterLast(':', "53").toIntOrNull()
        return port != null && port in 1..65535 && (isIpv4(host) || isValidDomain(host.lowercase()))
    }

    /** Adds the transport's port (53, or 853 for DoT) when [r] has none; DoH URLs are kept. */
    fun withPort(r: String, t: Transport): String = when {
        t == Transport.DOH || r.startsWith("https://") -> r
        ':' in r -> r
        else -> "$r:${if (t == Transport.DOT) 853 else 53}"
    }

    /** Comma, semicolon or whitespace separated entries, trimmed, blanks and repeats dropped. */
    fun splitList(s: String): List<String> =
        s.split(',', ';', ' ', '\n', '\r', '\t').map { it.trim() }.filter { it.isNotEmpty() }.distinct()

    // ── the applied config ──────────────────────────────────────────

    fun domain(c: Context): String = str(c, "dnspro_domain")
    fun setDomain(c: Context, v: String) = put(c, "dnspro_domain", normalizeDomain(v))
    fun pubkey(c: Context): String = str(c, "dnspro_pubkey")
    fun setPubkey(c: Context, v: String) = put(c, "dnspro_pubkey", v.trim())
    fun configName(c: Context): String = str(c, "dnspro_config_name")
    fun setConfigName(c: Context, v: String) = put(c, "dnspro_config_name", v.trim().take(40))

    /** A config is applied when it has a domain and a key. */
    fun hasConfig(c: Context): Boolean = domain(c).isNotBlank() && pubkey(c).isNotBlank()

    fun mode(c: Context): Mode = Mode.entries.find { it.key == str(c, "dnspro_mode") } ?: Mode.DNSTT
    fun setMode(c: Context, m: Mode) = put(c, "dnspro_mode", m.key)
    fun transport(c: Context): Transport =
        Transport.entries.find { it.key == str(c, "dnspro_transport") } ?: Transport.UDP
    fun setTransport(c: Context, t: Transport) = put(c, "dnspro_transport", t.key)
    fun resolvers(c: Context): List<String> = splitList(str(c, "dnspro_resolvers"))
    fun setResolvers(c: Context, list: List<String>) = put(c, "dnspro_resolvers", list.distinct().joinToString(","))
    fun tunnelDns(c: Context): String = str(c, "dnspro_tunnel_dns", "1.1.1.1").takeIf(::isIpv4) ?: "1.1.1.1"
    fun setTunnelDns(c: Context, v: String) { if (isIpv4(v.trim())) put(c, "dnspro_tunnel_dns", v.trim()) }
    fun authoritative(c: Context): Boolean = bool(c, "dnspro_authoritative", false)
    fun setAuthoritative(c: Context, on: Boolean) = put(c, "dnspro_authoritative", on)

    // ── login ───────────────────────────────────────────────────────

    fun upstream(c: Context): Upstream =
        Upstream.entries.find { it.key == str(c, "dnspro_upstream") } ?: Upstream.SOCKS

    /** Stores the upstream, the SOCKS login and [mode]'s SSH login with its alternates. */
    fun setUpstream(
        c: Context, up: Upstream, sshUser: String, sshPass: String, socksUser: String, socksPass: String,
        sshAlt: List<Pair<String, String>>, mode: Mode,
    ) {
        prefs(c).edit()
            .putString("dnspro_upstream", up.key)
            .putString(perMode("dnspro_ssh_user", mode), sshUser)
            .putString(perMode("dnspro_ssh_pass", mode), sshPass)
            .putString(perMode("dnspro_ssh_alt", mode), sshAlt.joinToString("\n") { "${it.first}\t${it.second}" })
            .putString("dnspro_socks_user", socksUser)
            .putString("dnspro_socks_pass", socksPass)
            .apply()
    }

    fun sshUser(c: Context, mode: Mode = mode(c)): String = str(c, perMode("dnspro_ssh_user", mode))
    fun sshPass(c: Context, mode: Mode = mode(c)): String = str(c, perMode("dnspro_ssh_pass", mode))
    fun socksUser(c: Context): String = str(c, "dnspro_socks_user")
    fun socksPass(c: Context): String = str(c, "dnspro_socks_pass")

    /** The SSH failover pool: the primary login first, then the alternates; incomplete pairs dropped. */
    fun sshCredentials(c: Context): List<Pair<String, String>> {
        val alt = str(c, perMode("dnspro_ssh_alt", mode(c))).lines().mapNotNull { l ->
            l.split('\t').takeIf { it.size == 2 }?.let { it[0] to it[1] }
        }
        return (listOf(sshUser(c) to sshPass(c)) + alt)
            .filter { it.first.isNotEmpty() && it.second.isNotEmpty() }.distinct()
    }

    fun sshKeepAliveMs(c: Context): Int = int(c, "dnspro_ssh_keepalive_ms", 30_000).coerceIn(1000, 120_000)
    fun setSshKeepAliveMs(c: Context, ms: Int) = put(c, "dnspro_ssh_keepalive_ms", ms.coerceIn(1000, 120_000))

    // ── wire tuning (per mode) ──────────────────────────────────────

    fun storedRecordType(c: Context, mode: Mode = mode(c)): RecordType =
        RecordType.entries.find { it.key == str(c, perMode("dnspro_record", mode)) } ?: RecordType.TXT
    /** The record type the core uses: its fixed one, else the stored one. */
    fun recordType(c: Context): RecordType =
        DnsTunnelProtocols.active(c).fixedRecordType ?: storedRecordType(c)
    fun setRecordType(c: Context, r: RecordType) = put(c, perMode("dnspro_record", mode(c)), r.key)

    /** Query-name length the resolvers were measured to pass this session; 0 = not measured. */
    @Volatile private var learnedQname = 0
    fun setLearnedQname(v: Int) { learnedQname = v.takeIf { it in 30..253 } ?: 0 }

    /** The stored query-name length, 30..253, or null. */
    fun maxQnameLenOrNull(c: Context, mode: Mode = mode(c)): Int? = intOrNull(c, perMode("dnspro_qname", mode), 30..253)
    /** The stored length only when the user locked it. */
    fun userQnameOrNull(c: Context, mode: Mode = mode(c)): Int? =
        maxQnameLenOrNull(c, mode)?.takeIf { bool(c, perMode("dnspro_qname_user", mode), false) }

    /** A length the user chose for [mode]: stored and locked. */
    fun setMaxQnameLen(c: Context, v: Int, mode: Mode = mode(c)) {
        prefs(c).edit().putInt(perMode("dnspro_qname", mode), v.coerceIn(30, 253))
            .putBoolean(perMode("dnspro_qname_user", mode), true).apply()
    }

    /** A length from an import or a scan for the current mode; [retarget] leaves it unlocked. */
    fun setMaxQnameLen(c: Context, v: Int, retarget: Boolean) {
        setMaxQnameLen(c, v, mode(c))
        if (retarget) put(c, perMode("dnspro_qname_user", mode(c)), false)
    }

    /**
     * The -max-qname-len handed to the core: the stored length, else the learned one, never
     * under the protocol's minimum for the domain; null (the core's default) when neither is
     * set or the core takes no tuning.
     */
    fun qnameForCore(c: Context, mode: Mode = mode(c)): Int? {
        val p = DnsTunnelProtocols.of(mode)
        if (!p.supportsCoreTuning) return null
        val v = maxQnameLenOrNull(c, mode) ?: learnedQname.takeIf { it > 0 }?.coerceAtMost(p.probeQnameCeiling)
        return v?.coerceIn(p.minQnameLen(domain(c)).coerceAtMost(253), 253)
    }

    fun idleTimeoutOrNull(c: Context, mode: Mode = mode(c)): Int? = intOrNull(c, perMode("dnspro_idle", mode), 5..600)
    fun setIdleTimeoutSec(c: Context, sec: Int) = put(c, perMode("dnspro_idle", mode(c)), sec.coerceIn(5, 600))

    /** Queries per second the core may send; 0 = unlimited. */
    fun rateLimit(c: Context): Int = int(c, "dnspro_rps", 0).coerceIn(0, 5000)
    fun setRateLimit(c: Context, v: Int) = put(c, "dnspro_rps", v.coerceIn(0, 5000))
    fun utls(c: Context): String = UTLS_CHOICES.find { it.equals(str(c, "dnspro_utls"), true) } ?: "Chrome"
    fun setUtls(c: Context, v: String) = put(c, "dnspro_utls", UTLS_CHOICES.find { it.equals(v, true) } ?: "Chrome")

    fun maxLabelsOrNull(c: Context, mode: Mode = mode(c)): Int? = intOrNull(c, perMode("dnspro_max_labels", mode), 1..63)
    fun clientIdSizeOrNull(c: Context, mode: Mode = mode(c)): Int? = intOrNull(c, perMode("dnspro_clientid", mode), 1..16)
    fun coreKeepaliveOrNull(c: Context, mode: Mode = mode(c)): Int? = intOrNull(c, perMode("dnspro_core_keepalive", mode), 1..600)
    fun udpTimeoutMsOrNull(c: Context): Int? = intOrNull(c, "dnspro_udp_timeout_ms", 100..30_000)
    fun udpTimeoutMs(c: Context): Int = udpTimeoutMsOrNull(c) ?: 2500

    /** Stores the core extras that are given for the current mode; null keeps the stored value. */
    fun setCoreExtras(c: Context, maxLabels: Int?, clientIdSize: Int?, coreKeepalive: Int?, udpTimeoutMs: Int?) {
        val m = mode(c)
        maxLabels?.let { put(c, perMode("dnspro_max_labels", m), it.coerceIn(1, 63)) }
        clientIdSize?.let { put(c, perMode("dnspro_clientid", m), it.coerceIn(1, 16)) }
        coreKeepalive?.let { put(c, perMode("dnspro_core_keepalive", m), it.coerceIn(1, 600)) }
        udpTimeoutMs?.let { put(c, "dnspro_udp_timeout_ms", it.coerceIn(100, 30_000)) }
    }

    /** Drops every mode's wire tuning, so the next config starts from the cores' defaults. */
    fun clearWireTuning(c: Context) {
        val e = prefs(c).edit().remove("dnspro_rps").remove("dnspro_utls").remove("dnspro_udp_timeout_ms")
        for (m in Mode.entries) for (k in WIRE_KEYS) e.remove(perMode(k, m))
        e.apply()
        learnedQname = 0
    }
    private val WIRE_KEYS = listOf(
        "dnspro_record", "dnspro_qname", "dnspro_qname_user", "dnspro_idle",
        "dnspro_max_labels", "dnspro_clientid", "dnspro_core_keepalive",
    )

    /** Removes the applied config, its logins and its tuning. */
    fun clearConfig(c: Context) {
        clearWireTuning(c)
        val e = prefs(c).edit()
        listOf("dnspro_domain", "dnspro_pubkey", "dnspro_config_name", "dnspro_mode", "dnspro_transport",
            "dnspro_resolvers", "dnspro_upstream", "dnspro_socks_user", "dnspro_socks_pass",
            "dnspro_authoritative", "dnspro_tunnel_dns").forEach { e.remove(it) }
        for (m in Mode.entries) listOf("dnspro_ssh_user", "dnspro_ssh_pass", "dnspro_ssh_alt").forEach { e.remove(perMode(it, m)) }
        e.apply()
    }

    /** Extra core flags, one `-flag [value]` per line, appended where the core declares them. */
    fun extraCoreFlags(c: Context): List<Pair<String, String?>> =
        str(c, "dnspro_extra_core_flags").lines().mapNotNull { line ->
            val parts = line.trim().split(Regex("\\s+"), limit = 2)
            val flag = parts[0].trimStart('-')
            if (flag.isEmpty() || !parts[0].startsWith("-")) null else flag to parts.getOrNull(1)?.trim()
        }
    fun setExtraCoreFlags(c: Context, text: String) = put(c, "dnspro_extra_core_flags", text.trim())

    // ── engine-wide knobs (see DnsProProfiles.resetGlobal) ──────────

    /** Copies of each query while the session comes up, 1..3. */
    fun handshakeSpread(c: Context): Int = int(c, "dnspro_handshake_spread", 3).coerceIn(1, 3)
    fun setHandshakeSpread(c: Context, k: Int) = put(c, "dnspro_handshake_spread", k.coerceIn(1, 3))
    /** Copies of each query once connected, 1..3. */
    fun rrSpread(c: Context): Int = int(c, "dnspro_rr_spread", 2).coerceIn(1, 3)
    fun setRrSpread(c: Context, k: Int) = put(c, "dnspro_rr_spread", k.coerceIn(1, 3))
    fun guardMode(c: Context): GuardMode =
        GuardMode.entries.find { it.key == str(c, "dnspro_spread_guard_mode") } ?: GuardMode.SMART
    fun setGuardMode(c: Context, g: GuardMode) = put(c, "dnspro_spread_guard_mode", g.key)
    fun resolverMode(c: Context): ResolverMode =
        ResolverMode.entries.find { it.key == str(c, "dnspro_resolver_mode") } ?: ResolverMode.ROUNDROBIN
    fun setResolverMode(c: Context, m: ResolverMode) = put(c, "dnspro_resolver_mode", m.key)
    fun smartTiming(c: Context): Boolean = bool(c, "dnspro_smart_timing", true)
    fun setSmartTiming(c: Context, on: Boolean) = put(c, "dnspro_smart_timing", on)
    fun hedgeSilent(c: Context): Boolean = bool(c, "dnspro_hedge_silent", true)
    fun setHedgeSilent(c: Context, on: Boolean) = put(c, "dnspro_hedge_silent", on)
    fun slowResolverEject(c: Context): Boolean = bool(c, "dnspro_slow_resolver_eject", true)
    fun setSlowResolverEject(c: Context, on: Boolean) = put(c, "dnspro_slow_resolver_eject", on)
    /** Test-only loss simulation in the resolver group, 0 (off)..4. */
    fun networkSimulation(c: Context): Int = int(c, "dnspro_network_simulation", 0).coerceIn(0, 4)
    fun setNetworkSimulation(c: Context, v: Int) = put(c, "dnspro_network_simulation", v.coerceIn(0, 4))
    /** The slow national network: longer timeouts everywhere ([NetTimeouts]). */
    fun nationalNet(c: Context): Boolean = bool(c, "dnspro_national_net", true)
    fun setNationalNet(c: Context, on: Boolean) = put(c, "dnspro_national_net", on)
    /** TCP connections per resolver for the TCP transport, 1..8. */
    fun connsPerResolver(c: Context): Int = int(c, "dnspro_conns_per_resolver", DnsProTcpRelay.CONNS_DEFAULT).coerceIn(1, 8)
    fun setConnsPerResolver(c: Context, n: Int) = put(c, "dnspro_conns_per_resolver", n.coerceIn(1, 8))
    /** Concurrent SSH channel opens, 1..64. */
    fun channelOpens(c: Context): Int = int(c, "dnspro_channel_opens", 12).coerceIn(1, 64)
    fun setChannelOpens(c: Context, n: Int) = put(c, "dnspro_channel_opens", n.coerceIn(1, 64))
    /** SSH channel receive window in KB; 0 = automatic. */
    fun channelWindowKb(c: Context): Int = int(c, "dnspro_channel_window_kb", 0).coerceIn(0, 4096)
    fun setChannelWindowKb(c: Context, kb: Int) = put(c, "dnspro_channel_window_kb", kb.coerceIn(0, 4096))
    /** DNS workers of the front proven before the tunnel counts as up, 0..8. */
    fun dnsWarm(c: Context): Int = int(c, "dnspro_dns_warm", 2).coerceIn(0, 8)
    fun setDnsWarm(c: Context, n: Int) = put(c, "dnspro_dns_warm", n.coerceIn(0, 8))
    fun udpWorkers(c: Context): Int = int(c, "dnspro_udp_workers", 5).coerceIn(1, 8)
    fun setUdpWorkers(c: Context, n: Int) = put(c, "dnspro_udp_workers", n.coerceIn(1, 8))
    fun udpWorkerDns(c: Context): List<String> =
        splitList(str(c, "dnspro_udp_worker_dns")).filter(::isIpv4).ifEmpty { UDP_WORKER_DNS_DEFAULT }
    fun setUdpWorkerDns(c: Context, hosts: List<String>) = put(c, "dnspro_udp_worker_dns", hosts.filter(::isIpv4).joinToString(","))
    fun udpWorkerRecreate(c: Context): Boolean = bool(c, "dnspro_udp_worker_recreate", true)
    fun setUdpWorkerRecreate(c: Context, on: Boolean) = put(c, "dnspro_udp_worker_recreate", on)
    fun udpWorkerTimeoutMs(c: Context): Long = int(c, "dnspro_udp_worker_timeout_ms", 45_000).coerceIn(5_000, 120_000).toLong()
    fun setUdpWorkerTimeoutMs(c: Context, ms: Int) = put(c, "dnspro_udp_worker_timeout_ms", ms.coerceIn(5_000, 120_000))
}
