package com.pelritix.vpn

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.URLDecoder

/**
 * Turns the server-provided NanaPro shard list into dial-ready Xray
 * outbounds and configs.
 *
 * The address that gets dialed is the user's clean Cloudflare IP when one is
 * set, otherwise the address written in the shard. TLS stays anchored on the
 * shard's own SNI / host and `allowInsecure` is hard-coded false.
 * See [outbound] for where the substitution happens.
 */
object NanaProConfigs {
    private const val CUSTOM_CF_IP_PREF = "nanapro_custom_cf_ip"
    private const val XUDP_CONCURRENCY = 16
    // Tag of the DoH outbound and of the DNS server that uses it.
    private const val DOH_OUTBOUND_TAG = "doh-resolver"


    // Domains the smart-split tunnel always routes through the exit node.
    // Merged with RemotePolicy's lists, see [sanctionedRuleDomains].
    private val SANCTIONED_DOMAINS = listOf(
        "geosite:openai",
        "geosite:anthropic",
        "geosite:xai",
        "geosite:google-deepmind",
        "domain:clients6.google.com",
        "full:content.googleapis.com",
        "geosite:telegram",
        "geosite:whatsapp",
    )

    // Google account/session hosts sent through the proxy on TCP/443.
    private val GOOGLE_SESSION_HOSTS = listOf(
        "full:accounts.google.com",
        "full:www.google.com",
        "full:ogs.google.com",
    )

    // WhatsApp transport addresses routed through the proxy by IP.
    private val WHATSAPP_TRANSPORT_IPS = listOf(
        "geoip:facebook",
        "15.197.128.0/17",
        "3.33.128.0/17",
    )

    /** The user's clean Cloudflare IP, or empty when none is set. */
    private fun getCustomCfIp(context: Context): String =
        context.profiled().getString(CUSTOM_CF_IP_PREF, "")?.trim().orEmpty()

    fun hasCustomIp(context: Context): Boolean = getCustomCfIp(context).isNotEmpty()

    /** Forgets the locally set clean IP of the current profile. */
    fun clearCustomCfIp(context: Context) {
        context.profiled().edit().remove(CUSTOM_CF_IP_PREF).apply()
    }

    /**
     * Parses every supported (`vless`, `trojan`, `anytls`) line out of [body],
     * skipping anything malformed or unsupported rather than failing the whole
     * shard list on a single bad entry. Order is preserved.
     */
    fun parse(body: String): List<ShardNode> {
        val out = ArrayList<ShardNode>()
        // Repeated shards (same key) are kept only once.
        val seen = HashSet<String>()
        for (raw in body.lineSequence()) {
            val line = raw.trim()
            // Blank lines and '#' comment lines are skipped before parsing.
            if (line.isEmpty() || line.startsWith("#")) continue
            val node = parseOne(line) ?: continue
            // The first occurrence of a key wins, and later repeats are dropped.
            if (seen.add(node.key)) out.add(node)
        }
        return out
    }

    private fun parseOne(line: String): ShardNode? {
        return try {
            // Lines without "://" give an empty scheme, which is rejected as unsupported. The
            // scheme comparison ignores case.
            val scheme = line.substringBefore("://", "").lowercase()
            if (scheme !in SUPPORTED) return null
            val rest = line.substringAfter("://")
            // Everything after the first '#' is the display tag. It is split off before '@' and
            // '?' are searched, so those characters inside a tag do not confuse parsing.
            val tag = decode(rest.substringAfter('#', ""))
            val withoutTag = rest.substringBefore('#')
            // Without an '@' the credential is empty and the line is rejected.
            val credential = decode(withoutTag.substringBefore('@', ""))
            if (credential.isEmpty()) return null
            val authority = withoutTag.substringAfter('@')
            val hostPort = authority.substringBefore('?')
            val query = authority.substringAfter('?', "")
            // The split is on the last ':', so a bracketed IPv6 authority like "[::1]:443" yields
            // address "[::1]" and port 443. A host with no ':' yields an empty address, and the
            // line is dropped.
            val address = hostPort.substringBeforeLast(':', "")
            val port = hostPort.substringAfterLast(':', "").toIntOrNull()
            if (address.isEmpty() || port == null || port !in 1..65535) return null
            val q = parseQuery(query)

            // A missing or empty security becomes "none" and a missing type becomes "tcp". Because
            // of the check below, a vless or trojan line without type=ws is always dropped.
            val security = q["security"]?.lowercase().orEmpty().ifEmpty { "none" }
            val network = q["type"]?.lowercase().orEmpty().ifEmpty { "tcp" }
            // Only WebSocket transports are accepted, except AnyTLS, which
            // carries no `ws` layer.
            if (network != "ws" && scheme != "anytls") return null

            // AnyTLS keeps only credential, address, port, sni and the insecure flag. Its security
            // is stored as "tls" or "insecure" instead of the query's value.
            if (scheme == "anytls") {
                val insecure = q["insecure"] == "1" || q["insecure"] == "true"
                return ShardNode(
                    scheme,
                    credential,
                    address,
                    port,
                    network,
                    if (insecure) "insecure" else "tls",
                    "",
                    "",
                    q["sni"].orEmpty(),
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    false,
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    tag,
                )
            }

            // Defaults from the query: a missing sni falls back to host, and path falls back to
            // "/". Fields the URL does not carry are left empty.
            ShardNode(
                scheme,
                credential,
                address,
                port,
                network,
                security,
                q["path"].orEmpty().ifEmpty { "/" },
                q["host"].orEmpty(),
                q["sni"].orEmpty().ifEmpty { q["host"].orEmpty() },
                q["fp"].orEmpty(),
                q["cs"].orEmpty(),
                q["fm"].orEmpty(),
                q["alpn"].orEmpty(),
                "",
                "",
                false,
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                tag,
            )
        } catch (_: Exception) {
            // Any parse failure drops just this line, matching the contract of [parse].
            null
        }
    }

    private fun parseQuery(query: String): Map<String, String> {
        if (query.isEmpty()) return emptyMap()
        val out = HashMap<String, String>()
        for (pair in query.split('&')) {
            if (pair.isEmpty()) continue
            val key = pair.substringBefore('=', "")
            if (key.isEmpty()) continue
            // Keys are lowercased, and a later duplicate key overwrites an earlier one. Pairs
            // without a key are skipped, and a key without '=' maps to "".
            out[key.lowercase()] = decode(pair.substringAfter('=', ""))
        }
        return out
    }

    private fun decode(value: String): String =
        try {
            // URLDecoder would turn '+' into a space. Escaping it first keeps it literal, so "a+b"
            // decodes to "a+b" rather than "a b".
            URLDecoder.decode(value.replace("+", "%2B"), "UTF-8")
        } catch (_: Exception) {
            value
        }

    /**
     * Builds one Xray outbound JSON object for [node], tagged [tag].
     *
     * The dialed address is the custom clean IP when set, else
     * `node.address`. `streamSettings.tlsSettings.serverName` is always
     * `node.serverName`, independent of which address was dialed.
     */
    fun outbound(context: Context, node: ShardNode, tag: String, mux: Boolean = true): JSONObject {
        // An empty or whitespace-only preference counts as unset, so the shard's address is used.
        val dial = getCustomCfIp(context).ifEmpty { node.address }

        val settings = JSONObject()
        when (node.protocol) {
            "vless" -> settings.put(
                "vnext",
                JSONArray().put(
                    JSONObject()
                        .put("address", dial)
                        .put("port", node.port)
                        .put(
                            "users",
                            JSONArray().put(
                                JSONObject()
                                    .put("id", node.credential)
                                    .put("encryption", "none"),
                            ),
                        ),
                ),
            )
            "trojan" -> settings.put(
                "servers",
                JSONArray().put(
                    JSONObject()
                        .put("address", dial)
                        .put("port", node.port)
                        .put("password", node.credential),
                ),
            )
        }

        val stream = JSONObject()
            .put("network", node.network)
            .put("security", node.security)

        // The finalmask builder is told whether this outbound uses TLS, and nothing is added when
        // it returns null.
        NanaProTuning.finalMask(context, node.finalMask, node.security == "tls")?.let {
            stream.put("finalmask", it)
        }

        // TCP keepalive on the proxied socket, only when tuning sets a positive interval.
        NanaProTuning.keepAliveSec(context).takeIf { it > 0 }?.let { sec ->
            stream.put("sockopt", JSONObject().put("tcpKeepAliveIdle", sec).put("tcpKeepAliveInterval", sec))
        }

        if (node.security == "tls") {
            stream.put(
                "tlsSettings",
                JSONObject()
                    .put("serverName", node.serverName)
                    .put("fingerprint", node.fingerprint)
                    // The shard's own TLS shaping, when it carries any.
                    .apply {
                        if (node.cipherSuites.isNotEmpty()) put("cipherSuites", node.cipherSuites)
                        if (node.alpn.isNotEmpty()) {
                            val arr = JSONArray()
                            // A comma list such as "h2, http/1.1" becomes ["h2", "http/1.1"], with
                            // spaces trimmed.
                            node.alpn.split(',').forEach { arr.put(it.trim()) }
                            put("alpn", arr)
                        }
                    }
                    // TLS validation happens on the shard's server name,
                    // whichever address was dialed.
                    .put("allowInsecure", false),
            )
        }

        // wsSettings always come from the shard, regardless of which address
        // (custom clean IP included) actually gets dialed.
        stream.put("wsSettings", JSONObject().put("path", node.path).put("host", node.host))

        val outbound = JSONObject()
            .put("tag", tag)
            .put("protocol", node.protocol)
            .put("settings", settings)
            .put("streamSettings", stream)
        // Multiplexing is added only when requested and only for vless (see [muxFor]).
        if (mux) {
            muxFor(context, node)?.let { outbound.put("mux", it) }
        }
        return outbound
    }

    /** Multiplexing for this outbound, or null for anything but vless. */
    private fun muxFor(context: Context, node: ShardNode): JSONObject? {
        if (node.protocol != "vless") return null
        return JSONObject()
            .put("enabled", true)
            .put("concurrency", NanaProTuning.muxConcurrency(context))
            .put("xudpConcurrency", XUDP_CONCURRENCY)
            .put("xudpProxyUDP443", "skip")
    }

    /** N SOCKS inbounds each wired to its own outbound tag, plus one blackhole outbound. */
    fun probeConfig(context: Context, nodes: List<ShardNode>, basePort: Int): String {
        val inbounds = JSONArray()
        // Xray uses the first outbound as the default, so probe traffic that matches no rule is
        // dropped instead of leaving directly.
        val outbounds = JSONArray().put(
            JSONObject().put("tag", "blackhole").put("protocol", "blackhole"),
        )
        val rules = JSONArray()
        nodes.forEachIndexed { i, node ->
            val inTag = "in-$i"
            val outTag = "out-$i"
            inbounds.put(
                JSONObject()
                    .put("tag", inTag)
                    .put("listen", "127.0.0.1")
                    .put("port", basePort + i)
                    .put("protocol", "socks")
                    .put("settings", JSONObject().put("auth", "noauth").put("udp", false)),
            )
            outbounds.put(
                // Probes never multiplex.
                outbound(context, node, outTag, mux = false),
            )
            rules.put(
                JSONObject()
                    .put("type", "field")
                    .put("inboundTag", JSONArray().put(inTag))
                    .put("outboundTag", outTag),
            )
        }
        val config = JSONObject()
            .put("log", JSONObject().put("loglevel", "none").put("access", "none"))
            .put("inbounds", inbounds)
            .put("outbounds", outbounds)
            .put("routing", JSONObject().put("rules", rules))
        return config.toString()
    }

    /**
     * The tunnel config: a SOCKS inbound on [listenHost]:[listenPort] whose
     * traffic goes through [node], or is split between the proxy and direct
     * outbounds when [smartSplit] is set.
     */
    fun tunnelConfig(
        context: Context,
        node: ShardNode,
        listenHost: String,
        listenPort: Int,
        logLevel: String,
        smartSplit: SmartSplit.FragmentProfile? = null,
    ): String {
        // The proxy is listed first, so it is Xray's default outbound. The DoH outbound depends on
        // the "proxy" tag for its proxySettings.
        val outbounds = JSONArray()
            .put(outbound(context, node, "proxy", NanaProTuning.muxEnabled(context)))
            .put(dohOutbound(context))
            .put(JSONObject().put("tag", "blackhole").put("protocol", "blackhole"))
            .apply {
                if (smartSplit != null) {
                    put(fragmentedDirect(smartSplit))
                    put(JSONObject().put("tag", "direct-plain").put("protocol", "freedom"))
                    // DNS-protocol outbound answering port-53 queries routed here.
                    put(JSONObject().put("tag", "dns-out").put("protocol", "dns")
                        .put("settings", JSONObject()
                            // Non-A/AAAA queries are refused outright.
                            .put("nonIPQuery", "drop")
                            .put("userLevel", 1)))
                }
            }

        val logField = JSONObject().put("loglevel", logLevel)
        // Access logging is kept only at info or debug.
        if (logLevel != "info" && logLevel != "debug") {
            logField.put("access", "none")
        }

        val inbounds = JSONArray().put(
            JSONObject()
                .put("tag", "in")
                .put("listen", listenHost)
                .put("port", listenPort)
                .put("protocol", "socks")
                .put(
                    "settings",
                    JSONObject().put("auth", "noauth").put("udp", true).put("ip", listenHost),
                )
                // Smart-split routing needs the sniffed destination, for routing only.
                .apply {
                    if (smartSplit != null) {
                        put(
                            "sniffing",
                            JSONObject()
                                .put("enabled", true)
                                .put("destOverride", JSONArray().put("tls").put("http").put("quic"))
                                .put("routeOnly", true),
                        )
                    }
                },
        )
        // When listening beyond loopback, an HTTP proxy inbound is offered too.
        if (listenHost != "127.0.0.1") {
            inbounds.put(
                JSONObject()
                    .put("tag", "in-http")
                    .put("listen", listenHost)
                    .put("port", 8080)
                    .put("protocol", "http"),
            )
        }

        val config = JSONObject()
            .put("policy", policy())
            .put("log", logField)
            .put("inbounds", inbounds)
            .put("outbounds", outbounds)
            .apply {
                if (smartSplit != null) {
                    // Smart split brings its own DNS and rules. Sniffing is enabled only in this
                    // mode, and the TLS-protocol rule in [smartSplitRules] depends on it.
                    put("dns", smartSplitDns(context))
                    put("routing", JSONObject().put("rules", smartSplitRules(context)))
                } else {
                    put(
                        "dns",
                        JSONObject()
                            .put("queryStrategy", "UseIP")
                            .put("useSystemHosts", true)
                            .put("serveStale", true)
                            .put(
                                "servers",
                                JSONArray().put(
                                    JSONObject()
                                        .put("tag", DOH_OUTBOUND_TAG)
                                        .put("address", NanaProTuning.doh(context).url)
                                        .put("timeoutMs", 12000),
                                ),
                            ),
                    )
                    put(
                        "routing",
                        JSONObject().put(
                            "rules",
                            JSONArray()
                                // Blocking QUIC makes browsers fall back to
                                // the proxied TCP+TLS path.
                                .apply {
                                    if (NanaProTuning.blockQuic(context)) {
                                        put(
                                            JSONObject()
                                                .put("type", "field")
                                                .put("network", "udp")
                                                .put("port", "443")
                                                .put("outboundTag", "blackhole"),
                                        )
                                    }
                                }
                                .put(
                                    JSONObject()
                                        .put("type", "field")
                                        .put("port", 53)
                                        .put("outboundTag", DOH_OUTBOUND_TAG),
                                ),
                        ),
                    )
                }
            }
        return config.toString()
    }

    // Level 0 carries normal traffic; level 1, used by the DNS outbounds,
    // also closes connections idle for 12 seconds.
    private fun policy(): JSONObject {
        val level0 = JSONObject().put("uplinkOnly", 0).put("downlinkOnly", 0)
        // DNS outbounds run at userLevel 1, so their connections are closed after 12 idle seconds.
        // Level 0 keeps Xray's default idle time.
        val level1 = JSONObject().put("uplinkOnly", 0).put("downlinkOnly", 0).put("connIdle", 12)
        return JSONObject().put("levels", JSONObject().put("0", level0).put("1", level1))
    }

    /**
     * Freedom outbound that applies the fragment masks of [profile] to direct
     * TCP, resolving with ForceIP and dialing with Happy Eyeballs.
     */
    private fun fragmentedDirect(profile: SmartSplit.FragmentProfile): JSONObject {
        // IPv6 is tried first. Each new attempt starts 300 ms after the previous one, address
        // families alternate every 2 addresses, and at most 20 dials run at once.
        val happyEyeballs = JSONObject()
            .put("tryDelayMs", 300)
            .put("prioritizeIPv6", true)
            .put("interleave", 2)
            .put("maxConcurrentTry", 20)
        val sockopt = JSONObject()
            .put("domainStrategy", "ForceIP")
            .put("happyEyeballs", happyEyeballs)
        val stream = JSONObject()
            .put("finalmask", JSONObject().put("tcp", profile.masks))
        val outbound = JSONObject()
            .put("tag", "direct-frag")
            .put("protocol", "freedom")
            .put("streamSettings", stream)
        // sockopt is added to the same stream object that is already attached, so the outbound
        // ends up with both finalmask and sockopt.
        return outbound.put("streamSettings", stream.put("sockopt", sockopt))
    }

    /**
     * DNS outbound for the DoH resolver, pinned onto the proxy via
     * proxySettings so it does not leave on the device's default route.
     */
    private fun dohOutbound(context: Context): JSONObject =
        JSONObject()
            .put("tag", DOH_OUTBOUND_TAG)
            .put("protocol", "dns")
            .put(
                "settings",
                JSONObject()
                    .put("address", NanaProTuning.doh(context).url)
                    .put("port", 443)
                    .put("nonIPQuery", "drop")
                    .put("userLevel", 1),
            )
            .put("proxySettings", JSONObject().put("tag", "proxy"))


    /** Geo-blocked hosts from [RemotePolicy], as Xray `full:` domain rules. */
    private fun geoBlockedRuleHosts(context: Context): List<String> =
        RemotePolicy.geoBlockedHosts(context).map { "full:$it" }

    private fun sanctionedRuleDomains(context: Context): List<String> {
        // "*.example.com" becomes "domain:example.com", matching the domain and all its
        // subdomains. "example.com" becomes "full:example.com", an exact match.
        val remote = RemotePolicy.sanctionedHosts(context).map { host ->
            if (host.startsWith("*.")) {
                "domain:${host.substring(2)}"
            } else {
                "full:$host"
            }
        }
        return SANCTIONED_DOMAINS + remote
    }

    /**
     * Split DNS: sanctioned domains resolve via 1.1.1.1 (routed through the
     * proxy), Iranian domains locally, everything else via Cloudflare DoH.
     */
    private fun smartSplitDns(context: Context): JSONObject {
        // challenges.cloudflare.com resolves locally, and cloudflare-dns.com is aliased to it in
        // hosts. The fallback DoH server's hostname is therefore resolved without needing DoH
        // itself.
        val localDomains = JSONArray()
            .put("domain:ir")
            .put("geosite:category-ir")
            .put("full:challenges.cloudflare.com")

        return JSONObject()
            .put("queryStrategy", "UseSystem")
            .put("useSystemHosts", true)
            .put("serveStale", true)
            // cloudflare-dns.com is reached through challenges.cloudflare.com.
            .put("hosts",
                JSONObject().put("cloudflare-dns.com", "challenges.cloudflare.com"))
            .put(
                "servers",
                JSONArray()
                    .put(JSONObject()
                        .put("tag", "nanapro-dns")
                        .put("address", "https://1.1.1.1/dns-query")
                        .put("domains", JSONArray(sanctionedRuleDomains(context)))
                        .put("skipFallback", true)
                        .put("finalQuery", true)
                        .put("timeoutMs", 12000))
                    .put(JSONObject()
                        .put("address", "localhost")
                        .put("domains", localDomains)
                        .put("skipFallback", true)
                        .put("finalQuery", true))
                    .put(JSONObject()
                        .put("tag", "doh")
                        .put("address", "https://cloudflare-dns.com/dns-query")
                        .put("timeoutMs", 12000)),
            )
    }

    /**
     * Routing rules paired with [smartSplitDns]: DNS traffic and proxy-only
     * hosts first, then Instagram/Facebook fragmented direct, Iranian and
     * private destinations plain direct, QUIC blocked, remaining TLS
     * fragmented and everything else plain direct.
     */
    private fun smartSplitRules(context: Context): JSONArray =
        JSONArray()
            .put(smartSplitRule {
                // Queries issued by the DNS server tagged "doh" carry that inbound tag. They leave
                // through the fragmented direct outbound, while "nanapro-dns" queries go through
                // the proxy.
                put("inboundTag", JSONArray().put("doh"))
                put("outboundTag", "direct-frag")
            })
            .put(smartSplitRule {
                put("inboundTag", JSONArray().put("nanapro-dns"))
                put("outboundTag", "proxy")
            })
            .put(smartSplitRule {
                // Any other port-53 traffic is answered by the dns-out outbound.
                put("port", 53)
                put("outboundTag", "dns-out")
            })
            .put(smartSplitRule {
                // Rules are matched top to bottom, and the first match wins. Proxy-only hosts
                // therefore come before the Iranian and catch-all direct rules below.
                put("domain", JSONArray(
                    NanaProProbe.RULE_HOSTS.map { "full:$it" }))
                put("network", "tcp")
                put("port", NanaProProbe.RULE_PORTS)
                put("outboundTag", "proxy")
            })
            .put(smartSplitRule {
                put("domain", JSONArray(sanctionedRuleDomains(context)))
                put("outboundTag", "proxy")
            })
            .put(smartSplitRule {
                put("domain", JSONArray(GOOGLE_SESSION_HOSTS))
                put("network", "tcp")
                put("port", "443")
                put("outboundTag", "proxy")
            })
            .put(smartSplitRule {
                put("domain", JSONArray(geoBlockedRuleHosts(context)))
                put("network", "tcp")
                put("port", "443")
                put("outboundTag", "proxy")
            })
            .put(smartSplitRule {
                // QUIC to Instagram and Facebook is blackholed before the next rule can send it
                // direct.
                put("domain", JSONArray().put("geosite:instagram")
                    .put("geosite:facebook"))
                put("network", "udp")
                put("port", "443")
                put("outboundTag", "blackhole")
            })
            .put(smartSplitRule {
                put("domain", JSONArray().put("geosite:instagram")
                    .put("geosite:facebook"))
                put("outboundTag", "direct-frag")
            })
            .put(smartSplitRule {
                // Telegram and WhatsApp addresses go through the proxy. This rule sits ahead of
                // the Iranian and private direct rules.
                put("ip", JSONArray()
                    .put("geoip:telegram")
                    .apply { for (r in WHATSAPP_TRANSPORT_IPS) put(r) })
                put("outboundTag", "proxy")
            })
            .put(smartSplitRule {
                put("domain", JSONArray().put("domain:ir").put("geosite:category-ir"))
                put("outboundTag", "direct-plain")
            })
            .put(smartSplitRule {
                put("ip", JSONArray().put("geoip:ir").put("geoip:private"))
                put("outboundTag", "direct-plain")
            })
            .put(smartSplitRule {
                put("ip", JSONArray().put("10.10.34.0/24"))
                put("outboundTag", "blackhole")
            })
            // Residual QUIC is blocked at the routing layer.
            .put(
                smartSplitRule {
                    put("network", "udp")
                    put("port", "443")
                    put("outboundTag", "blackhole")
                },
            )
            .put(
                smartSplitRule {
                    put("network", "tcp")
                    // This match relies on sniffing from the tunnel's SOCKS inbound. TCP/443 that
                    // sniffing did not recognize as TLS is caught by the next rule.
                    put("protocol", JSONArray().put("tls"))
                    put("outboundTag", "direct-frag")
                },
            )
            .put(
                smartSplitRule {
                    put("network", "tcp")
                    put("port", "443")
                    put("outboundTag", "direct-frag")
                },
            )
            .put(smartSplitRule {
                // The two final rules catch all TCP and UDP, so smart-split traffic reaches the
                // proxy only through the explicit rules above.
                put("network", "tcp")
                put("outboundTag", "direct-plain")
            })
            .put(smartSplitRule {
                put("network", "udp")
                put("outboundTag", "direct-plain")
            })

    private fun smartSplitRule(block: JSONObject.() -> Unit): JSONObject =
        JSONObject().put("type", "field").apply(block)

    /**
     * Any existing file with the same name under filesDir/nanapro is overwritten.
     */
    fun writeConfig(context: Context, name: String, config: String): File {
        val dir = File(context.filesDir, "nanapro")
        dir.mkdirs()
        return File(dir, name).apply { writeText(config) }
    }

    private val SUPPORTED = setOf("vless", "trojan", "anytls")

    private const val TAG = "NanaProConfigs"
}
