package com.pelritix.vpn

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * The saved list of DNS-Pro configs: nana-lastnet://, slipnet://,
 * slipnet-enc://, dnspro:// links or a JSON config. Up to MAX_PROFILES
 * are stored; one is active at a time and its settings are applied to
 * DnsProTuning.
 *
 * Imports are de-duplicated by a fingerprint of the endpoint, resolvers,
 * upstream and SSH user, so re-importing the same config adds nothing.
 *
 * Storage rides the per-profile prefs wrapper, so each app profile
 * keeps its own config list.
 */
object DnsProProfiles {

    private const val KEY_LIST = "dnspro_profile_list"
    private const val KEY_ACTIVE = "dnspro_profile_active"

    data class Profile(
        val id: String,
        val name: String,
        val domain: String,
        val pubkey: String,
        val mode: DnsProTuning.Mode = DnsProTuning.Mode.DNSTT,
        val transport: DnsProTuning.Transport = DnsProTuning.Transport.UDP,
        val resolvers: List<String> = emptyList(),
        val record: DnsProTuning.RecordType = DnsProTuning.RecordType.TXT,
        val qnameLen: Int? = null,
        /** True when qnameLen is locked and must be applied with the
         *  profile. */
        val qnameFixed: Boolean = false,
        val idleSec: Int? = null,
        val rate: Int = 0,
        val utls: String = "Chrome",
        val tunnelDns: String = "1.1.1.1",
        val upstream: DnsProTuning.Upstream = DnsProTuning.Upstream.SOCKS,
        val sshUser: String = "",
        val sshPass: String = "",
        val socksUser: String = "",
        val socksPass: String = "",
        // Extra SSH user/pass pairs besides the primary one.
        val sshAlt: List<Pair<String, String>> = emptyList(),
        /** SSH keepalive interval (ms); null = not set. */
        val keepAliveMs: Int? = null,
        val authoritative: Boolean = false,
        val maxLabels: Int? = null,
        val clientIdSize: Int? = null,
        val coreKeepalive: Int? = null,
        val udpTimeoutMs: Int? = null,
        val createdAt: Long = System.currentTimeMillis(),
        /** Round-trip ms of the last test, or -1 = not tested/failed */
        val delayMs: Int = NO_DELAY,
        /** Connect ms of the last test, or -1 */
        val connectMs: Int = -1,
        /** wall-clock ms of the last test (0 = never tested) */
        val testedAt: Long = 0L,
        /** last test failure ("" = passed or never tested) */
        val testError: String = ""
    ) {
        /**
         * A blank name falls back to the domain.
         */
        val title: String get() = name.ifBlank { domain }
        /**
         * An SSH user counts only with the SSH upstream. A SOCKS user counts whatever upstream is
         * set.
         */
        val hasLogin: Boolean
            get() = (upstream == DnsProTuning.Upstream.SSH && sshUser.isNotEmpty()) ||
                socksUser.isNotEmpty()
    }

    // ---------------------------------------------------------------
    // Store
    // ---------------------------------------------------------------

    private fun prefs(c: Context): SharedPreferences = profiled(c)

    @Synchronized
    fun all(c: Context): List<Profile> {
        val p = prefs(c)
        // Adoption runs only once per app profile. store below writes KEY_LIST even when nothing
        // was adopted (as "[]"), so later calls skip this block.
        if (!p.contains(KEY_LIST)) {
            // First access on this profile: if a config is already
            // applied, adopt it as the first saved profile.
            val adopted = mutableListOf<Profile>()
            if (DnsProTuning.hasConfig(c)) {
                Profile(
                    id = newId(),
                    name = DnsProTuning.configName(c),
                    domain = "",  // placeholders — filled below
                    pubkey = ""
                ).let { fillFromTuning(c, it) }.also {
                    adopted.add(it)
                    p.edit().putString(KEY_ACTIVE, it.id).apply()
                }
            }
            // Stores an empty list too, which marks adoption as done.
            store(c, adopted)
        }
        return load(c)
    }

    fun get(c: Context, id: String): Profile? = all(c).firstOrNull { it.id == id }

    @Synchronized
    fun activeId(c: Context): String? {
        val list = all(c)
        val id = prefs(c).getString(KEY_ACTIVE, null)
        // An active id that points at a profile no longer in the list reads as null.
        return id?.takeIf { want -> list.any { it.id == want } }
    }

    fun active(c: Context): Profile? = activeId(c)?.let { get(c, it) }

    /** Select a profile: copy it into the live tuning keys. */
    @Synchronized
    fun select(c: Context, id: String): Boolean {
        val p = get(c, id) ?: return false
        applyToTuning(c, p)
        prefs(c).edit().putString(KEY_ACTIVE, id).apply()
        return true
    }

    /** Re-apply the active profile over the tuning keys. */
    @Synchronized
    fun reapplyActive(c: Context) {
        active(c)?.let { applyToTuning(c, it) }
    }

    /** Selection guard: no active id but profiles exist → select the
     *  first; applied domain/pubkey not matching the active profile →
     *  re-apply it. A user with no saved profiles is untouched. */
    @Synchronized
    fun ensureReady(c: Context) {
        var p = active(c)
        if (p == null) {
            // With no saved profiles nothing is selected or applied.
            val first = all(c).firstOrNull() ?: return
            prefs(c).edit().putString(KEY_ACTIVE, first.id).apply()
            p = first
        }
        // Only domain and pubkey are compared. Other live fields that differ from the profile are
        // not re-applied here.
        if (DnsProTuning.domain(c) != p.domain || DnsProTuning.pubkey(c) != p.pubkey) {
            applyToTuning(c, p)
        }
    }

    /** Copy a profile's settings into the live tuning prefs; a locked
     *  qnameLen is set as well. */
    fun applyToTuning(c: Context, p: Profile) {
        DnsProConfig.apply(c, toParsed(p))
        // A locked qnameLen is written again after the whole config has been applied.
        if (p.qnameFixed && p.qnameLen != null) {
            DnsProTuning.setMaxQnameLen(c, p.qnameLen, p.mode)
        }
    }

    /**
     * Positional arguments: the order must match DnsProConfig.Parsed's constructor exactly.
     */
    private fun toParsed(p: Profile) = DnsProConfig.Parsed(
        p.domain, p.pubkey, p.mode,
        p.transport, p.resolvers, p.record,
        p.qnameLen, p.idleSec,
        p.rate, p.utls, p.name,
        p.upstream, p.sshUser, p.sshPass,
        p.socksUser, p.socksPass, p.sshAlt,
        p.keepAliveMs,
        p.authoritative,
        p.resolvers.isEmpty(),
        p.maxLabels,
        p.clientIdSize,
        p.coreKeepalive,
        p.udpTimeoutMs,
        true,
        p.tunnelDns
    )

    /** Snapshot the live tuning into the given profile's stored entry. */
    @Synchronized
    fun saveFromTuning(c: Context, id: String) {
        val current = get(c, id) ?: return
        // With no live config the stored entry is left unchanged.
        if (!DnsProTuning.hasConfig(c)) return
        replace(c, fillFromTuning(c, current))
    }

    /** Fill a profile from every dns-pro tuning field currently applied. */
    private fun fillFromTuning(c: Context, base: Profile): Profile {
        val mode = DnsProTuning.mode(c)
        val sshU = DnsProTuning.sshUser(c, mode)
        val sshP = DnsProTuning.sshPass(c, mode)
        // Fields not listed here (id, createdAt, keepAliveMs, test results) keep the values of
        // base.
        return base.copy(
            name = DnsProTuning.configName(c),
            domain = DnsProTuning.domain(c),
            pubkey = DnsProTuning.pubkey(c),
            mode = mode,
            transport = DnsProTuning.transport(c),
            resolvers = DnsProTuning.resolvers(c),
            record = DnsProTuning.storedRecordType(c, mode),
            qnameLen = DnsProTuning.maxQnameLenOrNull(c, mode),
            qnameFixed = DnsProTuning.userQnameOrNull(c, mode) != null,
            idleSec = DnsProTuning.idleTimeoutOrNull(c, mode),
            rate = DnsProTuning.rateLimit(c),
            utls = DnsProTuning.utls(c),
            tunnelDns = DnsProTuning.tunnelDns(c),
            upstream = DnsProTuning.upstream(c),
            sshUser = sshU, sshPass = sshP,
            socksUser = DnsProTuning.socksUser(c),
            socksPass = DnsProTuning.socksPass(c),
            // The live failover pool minus the primary pair.
            sshAlt = DnsProTuning.sshCredentials(c).filter { it != (sshU to sshP) },
            authoritative = DnsProTuning.authoritative(c),
            maxLabels = DnsProTuning.maxLabelsOrNull(c, mode),
            clientIdSize = DnsProTuning.clientIdSizeOrNull(c, mode),
            coreKeepalive = DnsProTuning.coreKeepaliveOrNull(c, mode),
            udpTimeoutMs = DnsProTuning.udpTimeoutMsOrNull(c)
        )
    }

    /** Write a login into the live tuning prefs. */
    fun setLogin(
        c: Context, up: DnsProTuning.Upstream,
        sshUser: String, sshPass: String, socksUser: String, socksPass: String
    ) {
        DnsProTuning.setUpstream(
            c, up, sshUser.trim(), sshPass, socksUser.trim(), socksPass,
            emptyList(), DnsProTuning.mode(c)
        )
    }

    /** Append an already-built profile; it is selected when none is active. */
    @Synchronized
    fun add(c: Context, p: Profile) {
        val list = all(c).toMutableList()
        // A full list makes this a silent no-op, and no selection happens. Callers that need to
        // know check the size first.
        if (list.size >= MAX_PROFILES) return
        list.add(p)
        store(c, list)
        // The store comes first, so select can find p through get.
        if (activeId(c) == null) select(c, p.id)
    }

    /**
     * Build and store a profile from the manual-setup form, normalizing
     * and clamping its fields. Returns the new profile, or null when the
     * list is full.
     */
    @Synchronized
    fun createManual(
        c: Context,
        name: String,
        domain: String,
        pubkey: String,
        mode: DnsProTuning.Mode = DnsProTuning.Mode.DNSTT,
        transport: DnsProTuning.Transport = DnsProTuning.Transport.UDP,
        resolvers: List<String> = emptyList(),
        upstream: DnsProTuning.Upstream = DnsProTuning.Upstream.SOCKS,
        sshUser: String = "",
        sshPass: String = "",
        socksUser: String = "",
        socksPass: String = "",
        record: DnsProTuning.RecordType = DnsProTuning.RecordType.TXT,
        qnameLen: Int? = null,
        idleSec: Int? = null,
        rate: Int = 0,
        utls: String = "Chrome",
        tunnelDns: String = "1.1.1.1"
    ): Profile? {
        // Checked before a profile is built, so a full list returns null and stores nothing.
        if (all(c).size >= MAX_PROFILES) return null
        val p = Profile(
            id = newId(),
            name = name.trim().take(40),
            domain = DnsProTuning.normalizeDomain(domain),
            pubkey = pubkey.trim().lowercase(),
            mode = mode,
            transport = transport,
            resolvers = resolvers,
            // A protocol with a fixed record type overrides the form's choice.
            record = DnsTunnelProtocols.of(mode).fixedRecordType ?: record,
            qnameLen = qnameLen?.coerceIn(30, 253),
            qnameFixed = qnameLen != null,
            idleSec = idleSec?.coerceIn(5, 600),
            rate = rate.coerceIn(0, 5000),
            utls = DnsProTuning.UTLS_CHOICES.firstOrNull { it.equals(utls, true) } ?: "Chrome",
            tunnelDns = tunnelDns.trim().takeIf { DnsProTuning.isIpv4(it) } ?: "1.1.1.1",
            upstream = upstream,
            sshUser = sshUser.trim(),
            sshPass = sshPass,
            socksUser = socksUser.trim(),
            socksPass = socksPass
        )
        add(c, p)
        return p
    }

    fun isFull(c: Context): Boolean = all(c).size >= MAX_PROFILES

    /** Clone a saved profile as a fresh, untested entry. */
    @Synchronized
    fun duplicate(c: Context, id: String): Profile? {
        val src = get(c, id) ?: return null
        if (all(c).size >= MAX_PROFILES) return null
        // The copy suffix follows the current app language.
        val copySuffix = if (AppLanguage.current() == "fa") "کپی" else "copy"
        val clone = src.copy(
            id = newId(),
            name = "${src.title} ($copySuffix)".take(40),
            createdAt = System.currentTimeMillis(),
            delayMs = NO_DELAY, connectMs = -1, testedAt = 0L, testError = ""
        )
        val list = all(c).toMutableList()
        // Insert the clone directly after its source. src was found above, so indexOfFirst is at
        // least 0 and the position is at most list.size.
        list.add(list.indexOfFirst { it.id == id } + 1, clone)
        store(c, list)
        return clone
    }

    @Synchronized
    fun remove(c: Context, id: String) {
        // Read before storing the filtered list. Afterwards activeId would return null for the
        // removed id.
        val wasActive = activeId(c) == id
        val list = all(c).filterNot { it.id == id }
        store(c, list)
        // Removing the active profile moves selection to the new first entry. When none is left,
        // the active key and the live config are cleared.
        if (wasActive) {
            val fallback = list.firstOrNull()
            if (fallback != null) {
                select(c, fallback.id)
            } else {
                prefs(c).edit().remove(KEY_ACTIVE).apply()
                DnsProTuning.clearConfig(c)
            }
        }
    }

    /** Persist a test result for one profile. */
    @Synchronized
    fun recordTest(c: Context, id: String, delayMs: Int, connectMs: Int, error: String) {
        val p = get(c, id) ?: return
        replace(c, p.copy(
            delayMs = delayMs, connectMs = connectMs,
            testedAt = System.currentTimeMillis(),
            testError = error.take(120)
        ))
    }

    /** Replace a profile's resolver list. A supplied qnameLen replaces
     *  the stored one and unlocks it; the active profile is re-applied. */
    @Synchronized
    fun setResolvers(c: Context, id: String, resolvers: List<String>, qnameLen: Int? = null) {
        val p = get(c, id) ?: return
        replace(c, p.copy(
            resolvers = resolvers.distinct(),
            qnameLen = qnameLen ?: p.qnameLen,
            qnameFixed = if (qnameLen != null) false else p.qnameFixed
        ))
        // Only the active profile's changes reach the live tuning.
        if (activeId(c) == id) reapplyActive(c)
    }

    /** Clear the global dns-pro tuning keys that are not part of a
     *  profile. */
    fun resetGlobal(c: Context) {
        prefs(c).edit()
            .remove("dnspro_rr_spread").remove("dnspro_handshake_spread")
            .remove("dnspro_spread_guard").remove("dnspro_spread_guard_mode")
            .remove("dnspro_channel_window_kb")
            .remove("dnspro_smart_timing").remove("dnspro_hedge_silent")
            .remove("dnspro_network_simulation").remove("dnspro_national_net")
            .remove("dnspro_slow_resolver_eject").remove("dnspro_transport_fallback")
            .remove("dnspro_upstream_mtu").remove("dnspro_auto_mtu_probe")
            .remove("dnspro_conns_per_resolver")
            .remove("dnspro_dns_warm").remove("dnspro_channel_opens")
            .remove("dnspro_extra_core_flags")
            .remove("dnspro_ssh_keepalive_ms")
            .remove("dnspro_resolver_mode")
            // TUN advanced knobs.
            .remove("dnspro_tun_mtu").remove("dnspro_udp_workers")
            .remove("dnspro_udp_worker_dns").remove("dnspro_udp_worker_recreate")
            .remove("dnspro_udp_worker_timeout_ms")
            .remove("dnspro_tun_ipv4").remove("dnspro_tun_ipv6")
            .remove("dnspro_tun_prefix")
            .apply()
    }

    /**
     * The first 12 chars of a random UUID are 8 hex digits, '-' and 3 more hex digits. No check is
     * made against existing ids.
     */
    private fun newId(): String = UUID.randomUUID().toString().take(12)

    private fun replace(c: Context, p: Profile) {
        val list = all(c).map { if (it.id == p.id) p else it }
        store(c, list)
    }

    private fun load(c: Context): List<Profile> {
        val raw = prefs(c).getString(KEY_LIST, null) ?: return emptyList()
        val out = mutableListOf<Profile>()
        // Unparseable JSON yields an empty list. A failure partway through keeps the entries
        // decoded before it.
        runCatching {
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) {
                // Entries without an id are skipped.
                fromStored(arr.getJSONObject(i))?.let(out::add)
            }
        }
        return out
    }

    private fun store(c: Context, list: List<Profile>) {
        val arr = JSONArray()
        list.forEach { arr.put(toJson(it, share = false)) }
        prefs(c).edit().putString(KEY_LIST, arr.toString()).apply()
    }

    /** SSH failover pool encoding: "user\tpass" lines. */
    private fun encodePairs(pairs: List<Pair<String, String>>): String =
        pairs.joinToString("\n") { "${it.first}\t${it.second}" }

    /**
     * Only lines with exactly one tab and text on both sides survive. e.g. "u\tp" → ("u","p"),
     * while "u\t" and "u" are dropped.
     */
    private fun decodePairs(s: String): List<Pair<String, String>> =
        s.lines().mapNotNull { line ->
            val parts = line.split('\t')
            if (parts.size == 2 && parts[0].isNotEmpty() && parts[1].isNotEmpty())
                parts[0] to parts[1] else null
        }

    /** Optional int key: null when absent or JSON null. */
    private fun JSONObject.optIntOrNull(key: String): Int? =
        if (has(key) && !isNull(key)) optInt(key) else null

    private fun JSONObject.optTunnelDnsOrDefault(key: String): String {
        val raw = optString(key)
        return raw.takeIf { DnsProTuning.isIpv4(it) } ?: "1.1.1.1"
    }

    /** Decode one stored profile; null when it has no id. */
    private fun fromStored(o: JSONObject): Profile? {
        val id = o.optString("id")
        if (id.isBlank()) return null
        // Re-normalize at the storage boundary too.
        return Profile(
            id = id,
            name = o.optString("name").take(40),
            domain = DnsProTuning.normalizeDomain(o.optString("domain")),
            pubkey = o.optString("pubkey").trim().lowercase(),
            mode = DnsProTuning.Mode.entries.firstOrNull { it.key == o.optString("mode") }
                ?: DnsProTuning.Mode.DNSTT,
            transport = DnsProTuning.Transport.entries
                .firstOrNull { it.key == o.optString("transport") }
                ?: DnsProTuning.Transport.UDP,
            resolvers = DnsProTuning.splitList(o.optString("resolvers")),
            record = DnsProTuning.RecordType.entries
                .firstOrNull { it.key == o.optString("record") }
                ?: DnsProTuning.RecordType.TXT,
            qnameLen = o.optIntOrNull("qlen"),
            qnameFixed = o.optBoolean("qfixed", false),
            idleSec = o.optIntOrNull("idle"),
            rate = o.optInt("rps", 0),
            utls = DnsProTuning.UTLS_CHOICES.firstOrNull {
                it.equals(o.optString("utls"), true)
            } ?: "Chrome",
            tunnelDns = o.optTunnelDnsOrDefault("tunneldns"),
            upstream = DnsProTuning.Upstream.entries
                .firstOrNull { it.key == o.optString("upstream") }
                ?: DnsProTuning.Upstream.SOCKS,
            sshUser = o.optString("sshuser"),
            sshPass = o.optString("sshpass"),
            socksUser = o.optString("socksuser"),
            socksPass = o.optString("sockspass"),
            sshAlt = decodePairs(o.optString("sshalt")),
            keepAliveMs = o.optIntOrNull("keepalive"),
            authoritative = o.optString("authoritative") == "1",
            maxLabels = o.optIntOrNull("maxlabels"),
            clientIdSize = o.optIntOrNull("clientid"),
            coreKeepalive = o.optIntOrNull("vkeepalive"),
            udpTimeoutMs = o.optIntOrNull("udptimeout"),
            createdAt = o.optLong("created", 0L),
            delayMs = o.optInt("delay", NO_DELAY),
            connectMs = o.optInt("connect", -1),
            testedAt = o.optLong("tested", 0L),
            testError = o.optString("testerr")
        )
    }

    private const val NANA_SCHEME = "nana-lastnet://"

    /** Share link: the public JSON payload, base64url-encoded behind the
     *  nana-lastnet:// scheme. */
    fun toLink(p: Profile): String {
        // NO_WRAP keeps the link on one line with no whitespace, which LINK_RE needs because a
        // link ends at the first whitespace. NO_PADDING leaves out trailing '='.
        val b64 = Base64.encodeToString(
            toJson(p, share = true).toString().toByteArray(Charsets.UTF_8),
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
        )
        return NANA_SCHEME + b64
    }

    /** Serialize a profile. The public (share) payload leaves out the
     *  local id, creation time, qfixed and test results, and carries only
     *  the login of the selected upstream; sshalt is one tab-joined
     *  string. */
    private fun toJson(p: Profile, share: Boolean): JSONObject = JSONObject().apply {
        if (share) {
            // Only share payloads carry "v". Stored entries carry the local id and test fields
            // instead.
            put("v", 1)
        } else {
            put("id", p.id)
            put("created", p.createdAt)
            put("qfixed", p.qnameFixed)
            put("delay", p.delayMs)
            put("connect", p.connectMs)
            put("tested", p.testedAt)
            // Left out when empty. optString reads the missing key back as "".
            if (p.testError.isNotEmpty()) put("testerr", p.testError)
        }
        put("mode", p.mode.key)
        if (p.name.isNotBlank()) put("name", p.name)
        put("domain", p.domain)
        put("pubkey", p.pubkey)
        put("transport", p.transport.key)
        // Comma-joined here and split again by DnsProTuning.splitList on load.
        if (p.resolvers.isNotEmpty()) put("resolvers", p.resolvers.joinToString(","))
        put("record", p.record.key)
        put("rps", p.rate)
        put("utls", p.utls)
        put("tunneldns", p.tunnelDns)
        putNullable("qlen", p.qnameLen)
        putNullable("idle", p.idleSec)
        val sshAltPayload = encodePairs(p.sshAlt)
        if (share) {
            // The share link carries the login of the selected upstream only. SOCKS credentials
            // are included only when a user name is set.
            if (p.upstream == DnsProTuning.Upstream.SSH) {
                put("upstream", "ssh")
                put("sshuser", p.sshUser)
                put("sshpass", p.sshPass)
                if (sshAltPayload.isNotEmpty()) put("sshalt", sshAltPayload)
                putNullable("keepalive", p.keepAliveMs)
            } else {
                put("upstream", "socks")
                if (p.socksUser.isNotEmpty()) {
                    put("socksuser", p.socksUser)
                    put("sockspass", p.socksPass)
                }
            }
        } else {
            // Stored entries keep both logins whatever the upstream, so switching upstream later
            // loses nothing.
            put("upstream", p.upstream.key)
            put("sshuser", p.sshUser)
            put("sshpass", p.sshPass)
            if (sshAltPayload.isNotEmpty()) put("sshalt", sshAltPayload)
            put("socksuser", p.socksUser)
            put("sockspass", p.socksPass)
            putNullable("keepalive", p.keepAliveMs)
        }
        put("authoritative", if (p.authoritative) "1" else "0")
        putNullable("maxlabels", p.maxLabels)
        putNullable("clientid", p.clientIdSize)
        putNullable("vkeepalive", p.coreKeepalive)
        putNullable("udptimeout", p.udpTimeoutMs)
    }

    /** Puts the value only when it is not null. */
    private fun JSONObject.putNullable(key: String, v: Int?) {
        if (v != null) put(key, v)
    }

    /**
     * Equals the -1 default of Profile.delayMs.
     */
    const val NO_DELAY = -1
    const val FAILED = -2

    // ---------------------------------------------------------------
    // Bulk import — each entry is parsed by DnsProConfig.parse; the
    //   list only adds de-dup, splitting, and storage.
    // ---------------------------------------------------------------

    /** Config links inside a pasted batch; each runs until the next
     *  whitespace. */
    private val LINK_RE = Regex(
        "(?i)(?:nana-lastnet|slipnet-enc|slipnet|dnspro)://\\S+"
    )

    private fun splitInputs(raw: String): List<String> {
        val text = raw.trim()
        if (text.isEmpty()) return emptyList()
        // Text starting with "{" is always passed whole as one JSON config and never scanned for
        // links. Other text with no links is also passed whole, so the parser reports its error.
        if (!text.startsWith("{")) {
            val links = LINK_RE.findAll(text).map { it.value }.toList()
            // Links past MAX_IMPORT (50) are dropped without being counted as failed.
            if (links.isNotEmpty()) return links.take(MAX_IMPORT)
        }
        return listOf(text)
    }

    /** Validate pasted input WITHOUT storing anything. Returns null as
     *  soon as one entry parses, otherwise the first problem. */
    fun check(raw: String): String? {
        val lines = splitInputs(raw)
        // Returns as soon as any entry parses, so a batch with one good link passes even if the
        // others are broken.
        if (lines.isEmpty()) return Strings.t("Nothing to import — paste a config first")
        var firstError: String? = null
        for (line in lines) {
            when (val r = DnsProConfig.parse(line)) {
                is DnsProConfig.Result.Ok -> return null
                is DnsProConfig.Result.Error ->
                    if (firstError == null) firstError = r.message
            }
        }
        return firstError
    }

    /**
     * Import pasted text: config links, or a single JSON config. Adds
     * what parses, skips duplicates and reports the counts. A new profile
     * is only selected when no profile was active.
     */
    @Synchronized
    fun importText(c: Context, raw: String): ImportOutcome {
        // Duplicate identity: endpoint, resolvers, upstream and SSH user.
        fun fp(p: Profile) = listOf(
            p.domain, p.pubkey, p.mode.key, p.transport.key,
            p.resolvers.joinToString(","), p.upstream.key, p.sshUser
        ).joinToString("|")
        // Seeded with the stored profiles, then grown per entry, so repeats inside one pasted
        // batch are caught as well. Resolver order matters: "a,b" and "b,a" are different
        // fingerprints.
        val seen = all(c).map(::fp).toMutableSet()
        var added = 0; var duplicates = 0; var failed = 0
        var firstError: String? = null
        var firstId: String? = null
        for (line in splitInputs(raw)) {
            when (val r = DnsProConfig.parse(line)) {
                is DnsProConfig.Result.Ok -> {
                    val p = fromParsed(r.config)
                    // The fingerprint is recorded before the capacity check. A config turned away
                    // because the list is full still marks its fingerprint, so a later identical
                    // entry in the same batch counts as a duplicate, not a failure.
                    if (!seen.add(fp(p))) { duplicates++; continue }
                    // Checked again for each entry, because earlier entries in the batch may have
                    // filled the list.
                    val full = all(c).size >= MAX_PROFILES
                    if (full) {
                        failed++
                        if (firstError == null) {
                            firstError = "The list is full — delete a config first"
                        }
                    } else {
                        // add selects this profile only when none is active, so at most the first
                        // added one becomes active.
                        add(c, p)
                        added++
                        if (firstId == null) firstId = p.id
                    }
                }
                is DnsProConfig.Result.Error -> {
                    failed++
                    if (firstError == null) firstError = r.message
                }
            }
        }
        return ImportOutcome(added, duplicates, failed, firstError, firstId)
    }

    data class ImportOutcome(
        val added: Int,
        val duplicates: Int,
        val failed: Int,
        val firstError: String?,
        /** Id of the first added profile. */
        val firstId: String?
    )

    /** Lift a parsed config into a fresh profile. */
    private fun fromParsed(p: DnsProConfig.Parsed) = Profile(
        id = newId(),
        name = p.name,
        domain = p.domain,
        pubkey = p.pubkey,
        mode = p.mode ?: DnsProTuning.Mode.DNSTT,
        transport = p.transport ?: DnsProTuning.Transport.UDP,
        resolvers = p.resolvers,
        record = p.record ?: DnsProTuning.RecordType.TXT,
        qnameLen = p.qnameLen,
        qnameFixed = false, // an imported qnameLen is never locked
        idleSec = p.idleSec,
        rate = p.rate ?: 0,
        utls = p.utls ?: "Chrome",
        tunnelDns = p.tunnelDns ?: "1.1.1.1",
        upstream = p.upstream ?: DnsProTuning.Upstream.SOCKS,
        sshUser = p.sshUser,
        sshPass = p.sshPass,
        socksUser = p.socksUser,
        socksPass = p.socksPass,
        sshAlt = p.sshAlt,
        keepAliveMs = p.keepAliveMs,
        authoritative = p.authoritative ?: false,
        maxLabels = p.maxLabels,
        clientIdSize = p.clientIdSize,
        coreKeepalive = p.coreKeepalive,
        udpTimeoutMs = p.udpTimeoutMs
    )

    private const val MAX_IMPORT = 50
    private const val MAX_PROFILES = 100
}
