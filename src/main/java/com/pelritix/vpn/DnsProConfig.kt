package com.pelritix.vpn

import android.content.Context
import android.net.Uri
import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * DNSPro configuration importer / exporter.
 *
 * **Export format:** `nana-lastnet://` followed by URL-safe base64 of a JSON object.
 *
 * **Import** also accepts:
 *  - a `slipnet://` link or a bare SlipNet base64 payload
 *  - a `dnspro://` deep link
 *  - `key=value` / `key: value` lines or a JSON object (any key case)
 *  - a tunnel client command line
 */
object DnsProConfig {
    private const val SLIPNET_SCHEME = "slipnet://"
    private const val NANA_SCHEME = "nana-lastnet://"

    /** Command-line flags that take a value. */
    private val VALUE_FLAGS = setOf(
        "doh", "dot", "udp", "pubkey", "pubkey-file", "domain", "listen",
        "record-type", "max-qname-len", "max-num-labels", "idle-timeout",
        "keepalive", "utls", "rps", "udp-timeout", "udp-workers", "log-level",
        "clientid-size", "open-stream-timeout",
        "reconnect-min", "reconnect-max",
        "max-streams", "queue-size", "kcp-window-size",
        "queue-overflow", "tcp",
    )

    /** Outcome of an import attempt. */
    sealed class Result {
        data class Ok(val config: Parsed) : Result()
        data class Error(val message: String) : Result()
    }

    /**
     * Everything the importer could read, validated and normalized.
     * Null fields leave the existing value untouched.
     */
    data class Parsed(
        val domain: String,
        val pubkey: String,
        val mode: DnsProTuning.Mode? = null,
        val transport: DnsProTuning.Transport? = null,
        val resolvers: List<String> = emptyList(),
        val record: DnsProTuning.RecordType? = null,
        val qnameLen: Int? = null,
        val idleSec: Int? = null,
        val rate: Int? = null,
        val utls: String? = null,
        val name: String = "",
        val upstream: DnsProTuning.Upstream? = null,
        val sshUser: String = "",
        val sshPass: String = "",
        val socksUser: String = "",
        val socksPass: String = "",
        val sshAlt: List<Pair<String, String>> = emptyList(),
        val keepAliveMs: Int? = null,
        val authoritative: Boolean? = null,
        val clearResolvers: Boolean = false,
        val maxLabels: Int? = null,
        val clientIdSize: Int? = null,
        val coreKeepalive: Int? = null,
        val udpTimeoutMs: Int? = null,
        /** Import said resettuning=1: clear the stored wire tuning before applying. */
        val resetTuning: Boolean = false,
        /** IPv4 address from the `tunneldns` key. */
        val tunnelDns: String? = null,
    )

    fun parse(raw: String): Result {
        val t = raw.trim()
        if (t.isEmpty()) return Result.Error(Strings.t("Nothing to import — paste a config first"))
        // Bound the input size before any parsing.
        if (t.length > 16_384) return Result.Error(Strings.t("That config is too long to be valid"))
        val map = try {
            if (t.startsWith("slipnet-enc://", ignoreCase = true)) {
                return Result.Error(
                    Strings.t("Encrypted SlipNet links are not supported — export a plain slipnet:// link"),
                )
            }
            when {
                t.startsWith(NANA_SCHEME, ignoreCase = true) -> fromNanaLink(t)
                t.startsWith(SLIPNET_SCHEME, ignoreCase = true) -> fromSlipnet(t)
                t.startsWith("dnspro://", ignoreCase = true) -> fromLink(t)
                t.startsWith("{") -> fromJson(t)
                looksLikeCommandLine(t) -> fromCommandLine(t)
                // Bare base64 SlipNet payload pasted without the `slipnet://` prefix.
                looksLikeBareSlipnet(t) -> fromSlipnet(SLIPNET_SCHEME + t)
                else -> fromLines(t)
            }
        } catch (u: UnsupportedSlipnet) {
            // A real SlipNet profile of a type this build does not run: name it.
            return Result.Error(
                Strings.tf(
                    "SlipNet profile type \"%s\" is not supported — " +
                        "only DNSTT, VayDNS, Slipstream and Soar (with or without SSH)",
                    u.type.take(30),
                ),
            )
        } catch (e: Exception) {
            return Result.Error(Strings.t("Could not read this config"))
        }
        return build(map)
    }

    /**
     * `nana-lastnet://` wrapper: one base64 segment holding JSON or
     * key=value lines.
     */
    private fun fromNanaLink(t: String): Map<String, String> {
        val blob = t.trim().split(Regex("\\s+")).first()
            .substring(NANA_SCHEME.length)
            .substringBefore('#')
        val inner = String(decodeBase64Lenient(blob), Charsets.UTF_8).trim()
        val map = LinkedHashMap(
            if (inner.startsWith("{")) fromJson(inner) else fromLines(inner),
        )
        map["resettuning"] = "1"
        if (map["resolvers"].isNullOrBlank()) map["resetresolvers"] = "1"
        return map
    }

    /**
     * Looks like a bare (unprefixed) SlipNet payload: a base64 blob that
     * decodes to a pipe-delimited list starting with a digit.
     */
    private fun looksLikeBareSlipnet(t: String): Boolean {
        val s = t.trim()
        if (s.length < 40 || !s.matches(Regex("[A-Za-z0-9+/=_-]+"))) return false
        return try {
            val d = String(decodeBase64Lenient(s), Charsets.UTF_8)
            d.count { it == '|' } >= 10 && d.firstOrNull()?.isDigit() == true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Thrown by [fromSlipnet] for a profile type this build does not run,
     * so parse() can name the type instead of the catch-all error.
     */
    private class UnsupportedSlipnet(val type: String) : Exception()

    /**
     * Decode a SlipNet (`slipnet://`) payload: a base64 blob of delimited
     * fields. Supports `slipstream`, `ss`, `slipstream_ssh`, `dnstt`,
     * `dnstt_ssh`, `vaydns`, `vaydns_ssh`, `soar` and `soar_ssh`; the `_ssh`
     * types get the SSH upstream. Throws on a corrupt body, or
     * [UnsupportedSlipnet] for any other type.
     */
    private fun fromSlipnet(t: String): Map<String, String> {
        val blob = t.trim().split(Regex("\\s+")).first()
            .substringAfter("://").substringBefore('#')
        val f = String(decodeBase64Lenient(blob), Charsets.UTF_8).split('|')
        fun g(i: Int) = f.getOrNull(i)?.trim().orEmpty()
        fun raw(i: Int): String = f.getOrNull(i)?.trimEnd('\r', '\n') ?: ""

        /** 0 or a non-number = not set (omit the key so apply keeps the current value). */
        fun pos(base: Int, offset: Int): Int? =
            g(base + offset).toDoubleOrNull()?.toInt()?.takeIf { it > 0 }

        fun isRecordType(s: String): Boolean =
            DnsProTuning.RecordType.entries.any { it.key == s.lowercase() }

        // Map the type string -> base mode + ssh flag. Unknowns throw.
        val type = g(1).lowercase()
        val ssh = type.endsWith("_ssh")
        val protocol = when (type) {
            "dnstt", "dnstt_ssh" -> "dnstt"
            "vaydns", "vaydns_ssh" -> "vaydns"
            "slipstream" -> "slipstream"
            "ss" -> "slipstream"
            "slipstream_ssh" -> "slipstream"
            "soar", "soar_ssh" -> "soar"
            else -> throw UnsupportedSlipnet(type.ifEmpty { "?" })
        }
        // Field 23 holding an SSH auth type moves the later fields by one.
        val sshPasswordTypes = setOf("password", "key")
        val shift = if (g(23).lowercase() in sshPasswordTypes) 1 else 0
        val m = LinkedHashMap<String, String>()
        m["mode"] = protocol
        m["name"] = g(2)
        m["domain"] = g(3)
        m["pubkey"] = g(11)
        if (protocol == "slipstream") {
            m["cert"] = "insecure"
        }
        // A resolver entry with three fields and an all-digit last one keeps
        // only its first two.
        val resolvers = g(4).split(',')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .map { entry ->
                val p = entry.split(':')
                if (p.size == 3 && p[2].all { it.isDigit() }) "${p[0]}:${p[1]}" else entry
            }
        // Field 22 is the profile's DNS transport.
        val dnsTransport = g(22).lowercase()
        val xport = when (dnsTransport) {
            "doh" -> "doh"
            "dot" -> "dot"
            "tcp" -> "tcp"
            else -> "udp"
        }
        m["transport"] = xport
        // Import is an explicit transport choice: drop stored tuning.
        m["resettuning"] = "1"
        val finalResolvers = when {
            xport == "doh" && g(21).startsWith("https://") -> listOf(g(21))
            xport == "dot" -> resolvers.map { h ->
                val host = h.substringBeforeLast(':', h)
                val port = h.substringAfterLast(':', "")
                if (port == "53" || port.isEmpty() || host == h) "$host:853" else h
            }
            xport == "tcp" -> resolvers.map { h ->
                // No port given — imply :53.
                if (h.contains(':')) h else "$h:53"
            }
            else -> resolvers
        }
        if (finalResolvers.isNotEmpty()) {
            m["resolvers"] = finalResolvers.joinToString(",")
        } else {
            m["resetresolvers"] = "1"
        }
        // Diagnostic only: field lengths, never the values.
        ConnectionLog.record(
            "Last Net: SlipNet v${g(0)} fields=${f.size} shift=$shift type=$type " +
                "transport='$dnsTransport' " +
                "ssh=${raw(15).length}/${raw(16).length} socks=${g(12).length}/${g(13).length} chars " +
                "resolvers=${finalResolvers.size}",
        )
        if (ssh) {
            m["upstream"] = "ssh"
            // Credentials may sit in the SSH columns (15/16), raw, trimmed or
            // base64, or in the SOCKS columns (12/13). The first complete pair
            // wins; the others become alternates.
            val creds = listOf(
                raw(15) to raw(16), g(15) to g(16),
                plain(g(15)) to plain(g(16)),
                g(12) to g(13), plain(g(12)) to plain(g(13)),
            ).filter { it.first.isNotEmpty() && it.second.isNotEmpty() }.distinct()
            m["sshuser"] = creds.firstOrNull()?.first ?: ""
            m["sshpass"] = creds.firstOrNull()?.second ?: ""
            m["sshalt"] = creds.drop(1).joinToString("\n") { "${it.first}\t${it.second}" }
        } else {
            m["upstream"] = "socks"
            m["socksuser"] = g(12)
            m["sockspass"] = g(13)
        }
        // keep_alive (ms) → our SSH keep-alive. Only set when a sane value is
        // present; otherwise leave the existing/default untouched.
        g(6).toIntOrNull()?.let { if (it in 1000..120000) m["keepalive"] = it.toString() }
        val authIdx = 26 + shift
        g(authIdx).lowercase().takeIf {
            it == "1" || it == "true" || it == "0" || it == "false"
        }?.let { m["authoritative"] = it }

        // VayDNS tuning fields follow a base index located by where a record
        // type appears.
        if (protocol == "vaydns") {
            val base = when {
                isRecordType(g(42)) -> 41
                isRecordType(g(41)) -> 40
                else -> 40 + shift
            }
            pos(base, 2)?.takeIf { it in 30..253 }?.let { m["qlen"] = it.toString() }
            val rt = g(base + 1).lowercase()
            if (isRecordType(rt)) m["record"] = rt
            pos(base, 3)?.takeIf { it <= 5000 }?.let { m["rps"] = it.toString() }
            pos(base, 4)?.takeIf { it in 5..600 }?.let { m["idle"] = it.toString() }
            pos(base, 5)?.let { m["vkeepalive"] = it.toString() }
            pos(base, 6)?.let { v ->
                // Small values are seconds, larger ones milliseconds.
                val ms = if (v < 50) v * 1000 else v
                if (ms in 100..30000) m["udptimeout"] = ms.toString()
            }
            pos(base, 7)?.let { m["maxlabels"] = it.toString() }
            pos(base, 8)?.let { m["clientid"] = it.toString() }
            val flag = g(base)
            if (flag == "1" || flag.equals("true", ignoreCase = true)) {
                m["mode"] = "dnstt"
            }
        }
        return m
    }

    /** SlipNet stores plaintext fields as base64; real imports sometimes send
     *  the already-plain value. Leave values that don't decode to text intact. */
    private fun plain(v: String): String {
        val s = v.trim()
        if (s.length < 4 || s.length % 4 != 0) return s
        if (!s.matches(Regex("[A-Za-z0-9+/]+={0,2}"))) return s
        return try {
            val dec = String(Base64.decode(s, Base64.DEFAULT), Charsets.UTF_8)
            // Accept only plausible plaintext; otherwise this is a real base64
            // field and must survive unchanged.
            if (dec.isEmpty() || dec.any { it.isISOControl() || it == '\uFFFD' }) s else dec
        } catch (_: Exception) {
            s
        }
    }

    /** Base64 decode that accepts the URL-safe alphabet, whitespace and missing padding. */
    private fun decodeBase64Lenient(s: String): ByteArray {
        val cleaned = s.trim().replace('-', '+').replace('_', '/')
            .filter { !it.isWhitespace() }.trimEnd('=')
        val padded = cleaned + "=".repeat((4 - cleaned.length % 4) % 4)
        return Base64.decode(padded, Base64.DEFAULT)
    }

    /** `dnspro://MODE@DOMAIN?pubkey=…&transport=…#name` */
    private fun fromLink(t: String): Map<String, String> {
        val u = Uri.parse(t)
        return buildMap {
            u.userInfo?.let { put("mode", it) }
            u.host?.let { put("domain", it) }
            u.queryParameterNames.forEach { k ->
                u.getQueryParameter(k)?.let { put(k.lowercase(), it) }
            }
            u.fragment?.let { put("name", it) }
        }
    }

    private fun fromJson(t: String): Map<String, String> {
        val j = JSONObject(t)
        return buildMap {
            for (key in j.keys()) {
                val v = j.get(key)
                put(
                    key.lowercase(),
                    when (v) {
                        is JSONArray -> (0 until v.length()).joinToString(",") { v.getString(it) }
                        else -> v.toString()
                    },
                )
            }
        }
    }

    private fun fromLines(t: String): Map<String, String> {
        val m = LinkedHashMap<String, String>()
        for (raw in t.lineSequence()) {
            val l = raw.trim()
            if (l.isEmpty() || l.startsWith("#")) continue
            val sep = l.indexOfFirst { it == '=' || it == ':' }
            if (sep <= 0) continue
            m[l.substring(0, sep).trim().lowercase()] = l.substring(sep + 1).trim()
        }
        return m
    }

    // ── CLI commands ────────────────────────────────────────────────────

    private fun looksLikeCommandLine(t: String): Boolean =
        Regex("(^|\\s)--?(udp|doh|dot|pubkey|pubkey-file|domain)([\\s=]|$)", RegexOption.IGNORE_CASE).containsMatchIn(t)

    /**
     * Parse a tunnel client command line. Handles `\`-continuations; a value
     * flag takes its value after `=` or as the next token.
     */
    private fun fromCommandLine(raw: String): Map<String, String> {
        val flat = raw.replace("\\\n", " ").replace("\\\r\n", " ")
        val tokens = flat.split(Regex("\\s+")).map { it.trim('"', '\'') }.filter { it.isNotEmpty() }
        val m = LinkedHashMap<String, String>()
        val orphans = ArrayList<String>()
        // A matching flag keeps the default mode; otherwise a command name
        // containing "vaydns" selects vaydns.
        val hasModeFlag = tokens.any { it.trimStart('-').substringBefore('=') == "dnstt-compat" }
        val vaydnsPrefix = tokens.firstOrNull()?.contains("vaydns", ignoreCase = true) == true
        m["mode"] = if (hasModeFlag || !vaydnsPrefix) "dnstt" else "vaydns"
        var i = 1
        while (i < tokens.size) {
            val tok = tokens[i]
            if (!tok.startsWith("-")) { orphans.add(tok); i++; continue }
            val entry = tok.trimStart('-')
            val key = entry.substringBefore('=')
            val inline = if ('=' in entry) entry.substringAfter('=') else null
            val value = if (key in VALUE_FLAGS) inline ?: (tokens.getOrNull(++i) ?: "") else null
            when (key) {
                // ── endpoint / auth ──
                "domain" -> m["domain"] = value ?: ""
                "pubkey" -> m["pubkey"] = value ?: ""
                "pubkey-file" -> m["pubkeyfile"] = value ?: ""
                // ── resolvers (mutually exclusive transport) ──
                "doh" -> { m["transport"] = "doh"; m["resolvers"] = value ?: "" }
                "dot" -> { m["transport"] = "dot"; m["resolvers"] = value ?: "" }
                "udp" -> { m["transport"] = "udp"; m["resolvers"] = value ?: "" }
                // ── wire tuning ──
                "record-type" -> m["record"] = value ?: ""
                "max-qname-len" -> m["qlen"] = value ?: ""
                "rps" -> m["rps"] = value ?: ""
                "idle-timeout" -> m["idle"] = value ?: ""
                "utls" -> m["utls"] = value ?: ""
            }
            i++
        }
        // domain given positionally if no domain flag
        if (m["domain"].isNullOrBlank()) {
            orphans.firstOrNull { DnsProTuning.isValidDomain(it) }?.let { m["domain"] = it }
        }
        return m
    }

    private fun parseSeconds(v: String): Int? {
        val m = Regex("^(\\d+)\\s*(s|m)?$", RegexOption.IGNORE_CASE).find(v.trim()) ?: return null
        val n = m.groupValues[1].toIntOrNull() ?: return null
        return if (m.groupValues[2].equals("m", ignoreCase = true)) n * 60 else n
    }

    private fun firstFilled(m: Map<String, String>, vararg keys: String): String? =
        keys.firstNotNullOfOrNull { k -> m[k]?.takeIf { it.isNotBlank() } }

    /** Validate + normalize the raw map into a [Parsed], or a user-facing error. */
    private fun build(f: Map<String, String>): Result {
        val domain = DnsProTuning.normalizeDomain(firstFilled(f, "domain", "", "") ?: "")
        if (!DnsProTuning.isValidDomain(domain)) {
            return Result.Error(Strings.t("The tunnel domain is missing or not valid"))
        }
        val mode = firstFilled(f, "mode", "protocol", "type")?.lowercase()?.let { v ->
            DnsProTuning.Mode.entries.find { it.key == v }
                ?: return Result.Error(Strings.t("Unknown mode — use dnstt, vaydns or slipstream"))
        }
        val pubkey = if (mode == null || mode == DnsProTuning.Mode.DNSTT || mode == DnsProTuning.Mode.VAYDNS) {
            val pk = (firstFilled(f, "pubkey", "key", "publickey", "") ?: "").trim().lowercase()
            if (!DnsProTuning.isValidPubkey(pk)) {
                // A key file was given instead of the key itself.
                if (pk.isEmpty() && firstFilled(f, "pubkeyfile") != null) {
                    return Result.Error(
                        Strings.t("A key file cannot be used — paste the public key as 64 hex characters"),
                    )
                }
                return Result.Error(Strings.t("The public key must be 64 hexadecimal characters"))
            }
            pk
        } else {
            val protocol = DnsTunnelProtocols.of(mode)
            val key = protocol.normalizeKey(
                firstFilled(f, "cert", "certificate", "pubkey", "key", "publickey", "") ?: "",
            )
            if (!protocol.isValidKey(key)) return Result.Error(protocol.keyError)
            key
        }

        var transport = firstFilled(f, "transport", "")?.lowercase()?.let { v ->
            DnsProTuning.Transport.entries.find { it.key == v }
                ?: return Result.Error(Strings.t("Unknown transport — use udp, tcp, dot or doh"))
        }
        if (f["tcp"] == "1" && (transport == null || transport == DnsProTuning.Transport.UDP)) {
            transport = DnsProTuning.Transport.TCP
        }

        val resolvers = DnsProTuning.splitList(firstFilled(f, "resolvers", "resolver", "dns") ?: "")
        // Only URL resolvers and no transport given: it is DoH.
        if (transport == null && resolvers.isNotEmpty() && resolvers.all { it.startsWith("https://") }) {
            transport = DnsProTuning.Transport.DOH
        }
        val effectiveTransport = transport ?: DnsProTuning.Transport.UDP
        if (mode != null && effectiveTransport !in DnsTunnelProtocols.of(mode).supportedTransports) {
            return Result.Error(
                Strings.tf(
                    "%s works over %s only",
                    mode.label,
                    DnsTunnelProtocols.of(mode).supportedTransports.joinToString(" / ") { it.label },
                ),
            )
        }
        resolvers.firstOrNull { !DnsProTuning.isValidResolver(it, effectiveTransport) }?.let {
            return Result.Error(Strings.tf("Resolver not valid: %s", it.take(60)))
        }

        val record = firstFilled(f, "record", "qtype", "record-type")?.lowercase()?.let { v ->
            DnsProTuning.RecordType.entries.find { it.key == v }
                ?: return Result.Error(Strings.t("Unknown record type"))
        }
        val qlen = firstFilled(f, "qlen", "max-qname-len", "qname")?.let { v ->
            v.trim().toIntOrNull()?.takeIf { it in 30..253 }
                ?: return Result.Error(Strings.tf("QNAME length must be %s–%s", 30, 253))
        }
        val idle = firstFilled(f, "idle", "idle-timeout")?.let { v ->
            parseSeconds(v)?.takeIf { it in 5..600 }
                ?: return Result.Error(Strings.tf("Idle timeout must be %s–%s seconds", 5, 600))
        }
        val rate = firstFilled(f, "rps", "rate", "rate-limit")?.let { v ->
            v.trim().toIntOrNull()?.takeIf { it in 0..5000 }
                ?: return Result.Error(Strings.tf("Rate limit must be 0–%s", 5000))
        }
        val utls = firstFilled(f, "utls")?.let { v ->
            DnsProTuning.UTLS_CHOICES.find { it.equals(v, ignoreCase = true) }
        }

        val upstream = firstFilled(f, "upstream")?.lowercase()?.let { v ->
            DnsProTuning.Upstream.entries.find { it.key == v }
                ?: return Result.Error(Strings.t("Unknown upstream — use socks or ssh"))
        }
        val sshUser = firstFilled(f, "sshuser") ?: ""
        val sshPass = firstFilled(f, "sshpass") ?: ""
        if (upstream == DnsProTuning.Upstream.SSH &&
            mode != null &&
            !DnsTunnelProtocols.of(mode).supportsSshUpstream
        ) {
            return Result.Error(
                Strings.tf("%s has its own SOCKS5 proxy and cannot carry an SSH login", mode.label),
            )
        }
        if (upstream == DnsProTuning.Upstream.SSH && (sshUser.isEmpty() || sshPass.isEmpty())) {
            return Result.Error(Strings.t("This SSH config has no username or password"))
        }

        val normalizedResolvers = resolvers.map { DnsProTuning.withPort(it, effectiveTransport) }

        val name = (firstFilled(f, "name", "remark", "") ?: "").take(40)

        // Extras written by SlipNet imports and by export().
        val socksUser = firstFilled(f, "socksuser") ?: ""
        val socksPass = firstFilled(f, "sockspass") ?: ""
        val sshAlt = (firstFilled(f, "sshalt") ?: "").lines().mapNotNull { line ->
            val p = line.split('\t')
            if (p.size == 2 && p[0].isNotEmpty() && p[1].isNotEmpty()) p[0] to p[1] else null
        }
        val keepAliveMs = firstFilled(f, "keepalive")?.toIntOrNull()?.takeIf { it in 1000..120000 }
        val authoritative = firstFilled(f, "authoritative")?.let { it == "1" || it.equals("true", true) }
        val clearResolvers = f["resetresolvers"] == "1" && resolvers.isEmpty()
        val resetTuning = f["resettuning"] == "1"
        val maxLabels = firstFilled(f, "maxlabels")?.toIntOrNull()?.takeIf { it in 1..63 }
        val clientIdSize = firstFilled(f, "clientid")?.toIntOrNull()?.takeIf { it in 1..16 }
        val coreKeepalive = firstFilled(f, "vkeepalive")?.toIntOrNull()?.takeIf { it in 1..600 }
        val udpTimeoutMs = firstFilled(f, "udptimeout")?.toIntOrNull()?.takeIf { it in 100..30000 }
        val tunnelDns = firstFilled(f, "tunneldns")?.trim()?.takeIf { DnsProTuning.isIpv4(it) }

        return Result.Ok(
            Parsed(
                domain, pubkey, mode, transport, normalizedResolvers, record, qlen, idle, rate, utls, name,
                upstream, sshUser, sshPass, socksUser, socksPass, sshAlt, keepAliveMs, authoritative,
                clearResolvers, maxLabels, clientIdSize, coreKeepalive, udpTimeoutMs, resetTuning,
                tunnelDns,
            ),
        )
    }

    /** Store a parsed config into the prefs. Null fields keep the stored
     *  value; resetTuning clears the stored wire tuning first. */
    fun apply(c: Context, p: Parsed) {
        ConnectionLog.record(
            "Last Net: config parsed, mode=${p.mode?.key ?: "-"} upstream=${p.upstream?.key ?: "socks"} " +
                "ssh user=${p.sshUser.length} pass=${p.sshPass.length} chars, other logins=${p.sshAlt.size}",
        )
        DnsProTuning.setDomain(c, p.domain)
        DnsProTuning.setPubkey(c, p.pubkey)
        DnsProTuning.setConfigName(c, p.name)
        if (p.resetTuning) DnsProTuning.clearWireTuning(c)
        p.mode?.let { DnsProTuning.setMode(c, it) }
        p.transport?.let { DnsProTuning.setTransport(c, it) }
        when {
            p.resolvers.isNotEmpty() -> DnsProTuning.setResolvers(c, p.resolvers)
            p.clearResolvers -> DnsProTuning.setResolvers(c, emptyList())
        }
        p.record?.let { DnsProTuning.setRecordType(c, it) }
        p.qnameLen?.let { DnsProTuning.setMaxQnameLen(c, it, retarget = true) }
        p.idleSec?.let { DnsProTuning.setIdleTimeoutSec(c, it) }
        p.rate?.let { DnsProTuning.setRateLimit(c, it) }
        p.utls?.let { DnsProTuning.setUtls(c, it) }
        // No upstream key means SOCKS; no mode keeps the stored mode.
        DnsProTuning.setUpstream(
            c, p.upstream ?: DnsProTuning.Upstream.SOCKS, p.sshUser, p.sshPass,
            p.socksUser, p.socksPass, p.sshAlt, p.mode ?: DnsProTuning.mode(c),
        )
        p.keepAliveMs?.let { DnsProTuning.setSshKeepAliveMs(c, it) }
        p.authoritative?.let { DnsProTuning.setAuthoritative(c, it) }
        DnsProTuning.setCoreExtras(
            c, p.maxLabels, p.clientIdSize, p.coreKeepalive, p.udpTimeoutMs,
        )
        p.tunnelDns?.let { DnsProTuning.setTunnelDns(c, it) }
        ConnectionLog.record(
            "Last Net: config saved, upstream=${DnsProTuning.upstream(c).key} " +
                "user=${DnsProTuning.sshUser(c).length} pass=${DnsProTuning.sshPass(c).length} chars" +
                if (DnsProTuning.upstream(c) == DnsProTuning.Upstream.SSH &&
                    (DnsProTuning.sshUser(c) != p.sshUser || DnsProTuning.sshPass(c) != p.sshPass)
                ) " - DIFFERENT from the imported login!" else "",
        )
        // Drop the cached best-resolver results of the previous config.
        c.profiled().edit()
            .remove("dnspro_best_resolvers")
            .remove("dnspro_best_resolvers_at")
            .apply()
    }

    /**
     * Serialize the current config to a `nana-lastnet://` link (URL-safe
     * base64 of a JSON object). Null when there is no config to export.
     */
    fun export(c: Context): String? {
        if (!DnsProTuning.hasConfig(c)) return null
        val o = JSONObject().apply {
            put("v", 1)
            put("mode", DnsProTuning.mode(c).key)
            DnsProTuning.configName(c).takeIf { it.isNotBlank() }?.let { put("name", it) }
            put("domain", DnsProTuning.domain(c))
            put("pubkey", DnsProTuning.pubkey(c))
            put("transport", DnsProTuning.transport(c).key)
            DnsProTuning.resolvers(c).takeIf { it.isNotEmpty() }?.let { put("resolvers", it.joinToString(",")) }
            put("record", DnsProTuning.recordType(c).key)
            put("rps", DnsProTuning.rateLimit(c))
            put("utls", DnsProTuning.utls(c))
            put("tunneldns", DnsProTuning.tunnelDns(c))
            DnsProTuning.maxQnameLenOrNull(c)?.let { put("qlen", it) }
            DnsProTuning.idleTimeoutOrNull(c)?.let { put("idle", it) }
            if (DnsProTuning.upstream(c) == DnsProTuning.Upstream.SSH) {
                val pw = DnsProTuning.sshUser(c) to DnsProTuning.sshPass(c)
                put("upstream", "ssh")
                put("sshuser", pw.first)
                put("sshpass", pw.second)
                DnsProTuning.sshCredentials(c).filter { it != pw }.takeIf { it.isNotEmpty() }
                    ?.let { put("sshalt", it.joinToString("\n") { e -> "${e.first}\t${e.second}" }) }
                put("keepalive", DnsProTuning.sshKeepAliveMs(c))
            } else {
                put("upstream", "socks")
                if (DnsProTuning.socksUser(c).isNotEmpty()) {
                    put("socksuser", DnsProTuning.socksUser(c))
                    put("sockspass", DnsProTuning.socksPass(c))
                }
            }
            put("authoritative", if (DnsProTuning.authoritative(c)) "1" else "0")
            DnsProTuning.maxLabelsOrNull(c)?.let { put("maxlabels", it) }
            DnsProTuning.clientIdSizeOrNull(c)?.let { put("clientid", it) }
            DnsProTuning.coreKeepaliveOrNull(c)?.let { put("vkeepalive", it) }
            DnsProTuning.udpTimeoutMsOrNull(c)?.let { put("udptimeout", it) }
        }
        val b64 = Base64.encodeToString(o.toString().toByteArray(Charsets.UTF_8), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        return NANA_SCHEME + b64
    }
}
