package com.pelritix.vpn

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.ConcurrentHashMap

/**
 * Durable per-operator collection of discovered CDN edges, kept between scans.
 * Each operator has its own separate collection.
 */
object CdnCollection {
    data class Entry(
        val ip: String,
        val sni: String,
        val cdn: String,
        val names: List<String>,
        val firstSeen: Long,
        val lastSeen: Long,
        /** Scans in which this edge demonstrated a usable path. */
        val passes: Int,
        /** Scans since the last pass in which it did not answer. */
        val misses: Int,
        /** Last observed TLS-handshake time. */
        val tlsMs: Int,
        /** End-to-end time over a real tunnel; positive = verified, -1 = untried or failed. */
        val realMs: Int,
        val realFails: Int,
        /** Last egress-route detection: 1 = foreign, 0 = domestic, -1 = unknown. */
        val route: Int = -1,
        /** Last time-to-first-byte over a real tunnel; 0 = never measured. */
        val httpMs: Int = 0,
    ) {
        /**
         * Keys passed to noteMisses must use this same "ip@sni" form, or nothing matches.
         */
        val key: String get() = "$ip@$sni"
        /** A real request has succeeded through this exact edge at least once. */
        val verified: Boolean get() = realMs > 0
        /** Higher ranks earlier in listings and survives trimming longer. */
        val rank: Int
            get() = (if (verified) 100_000 - realMs.coerceAtMost(60_000) else 0) +
                passes * 40 - misses * 150 - realFails * 40 - tlsMs / 10 +
                // Route: foreign is preferred, domestic is penalised, unknown is neutral.
                // Small enough that it never displaces a verified pass.
                when (route) { 1 -> 120; 0 -> -200; else -> 0 } -
                // Speed: a faster measured response ranks a little better (capped).
                httpMs.coerceAtMost(2_000) / 20
    }

    /** Which slice of the collection to serve. */
    enum class Kind { ALL, HEALTHY, VERIFIED }

    private const val PREFS = "cdn_collection"
    private const val MAX_ENTRIES = 1500
    // An edge that has stopped answering stays put for a while,
    // but a real-verified edge is never aged out by inactivity alone.
    private const val STALE_MS = 21L * 24 * 60 * 60_000
    // Forget healthy-but-silent edges after this many misses.
    private const val MAX_MISSES = 3

    /** One live store per operator. Kept in memory; flushed after each change. */
    private class Store(val map: ConcurrentHashMap<String, Entry>) { @Volatile var dirty = false }

    private val stores = ConcurrentHashMap<String, Store>()

    // Preference keys keep only letters, digits and underscores.
    private fun safe(op: String) = op.lowercase().filter { it.isLetterOrDigit() || it == '_' }
        .ifBlank { "unknown" }.take(40)

    private fun prefs(c: Context): SharedPreferences = c.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun store(c: Context, op: String): Store {
        // Operator strings that sanitize to the same name share one store and one preference key.
        val k = safe(op)
        // Two threads may both load; putIfAbsent keeps whichever store landed first, so every
        // caller shares one map per sanitized name.
        return stores[k] ?: Store(load(c, op)).let { s -> stores.putIfAbsent(k, s) ?: s }
    }

    fun list(c: Context, op: String, kind: Kind = Kind.ALL): List<Entry> =
        store(c, op).map.values.filter {
            when (kind) {
                Kind.ALL -> true
                // HEALTHY and VERIFIED are disjoint and together make up ALL.
                Kind.HEALTHY -> !it.verified
                Kind.VERIFIED -> it.verified
            }
        }.sortedByDescending { it.rank }

    fun healthyCount(c: Context, op: String): Int = store(c, op).map.values.count { !it.verified }
    fun verifiedCount(c: Context, op: String): Int = store(c, op).map.values.count { it.verified }

    /**
     * Fold a completed scan into the collection: refresh passing edges, age the
     * unusable ones that still produced a TLS result, and persist. Other unusable
     * edges are left untouched.
     */
    fun record(c: Context, op: String, edges: Collection<CdnEdgeScanner.Edge>) {
        val s = store(c, op)
        val now = System.currentTimeMillis()
        for (e in edges) {
            // Unusable edges are skipped, except those whose real request failed (realMs == -2);
            // those fall through so their failure is counted. Unusable edges without a TLS result
            // are left untouched.
            if (!e.usable && e.realMs != -2) {
                if (e.tls != null) {
                    // Not usable for this SNI: age rather than keep warm.
                    s.map.computeIfPresent(e.key) { _, old ->
                        if (old.misses + 1 >= MAX_MISSES) null else old.copy(misses = old.misses + 1)
                    }
                }
                continue
            }
            val route = when (e.route) { true -> 1; false -> 0; null -> -1 }
            s.map.compute(e.key) { _, old ->
                val base = old ?: Entry(e.ip, e.sni, e.cdn, e.certNames, now, now, 0, 0, e.tlsMs, -1, 0)
                // Route and response time update on every recorded edge,
                // while verification still requires a real request.
                val withRoute = base.copy(
                    route = if (route >= 0) route else base.route,
                    httpMs = if (e.httpMs > 0) e.httpMs else base.httpMs,
                )
                // A real success resets misses and realFails. A real failure leaves lastSeen
                // alone, so without later passes the edge can still age out.
                when {
                    e.realOk -> withRoute.copy(
                        cdn = e.cdn, names = e.certNames.ifEmpty { base.names },
                        lastSeen = now, passes = base.passes + 1, misses = 0,
                        tlsMs = e.tlsMs, realMs = e.realMs, realFails = 0,
                    )
                    // The real request failed: mark untried and count the failure
                    // so the edge ranks lower, without evicting it.
                    e.realMs == -2 -> withRoute.copy(realMs = -1, realFails = base.realFails + 1)
                    else -> withRoute.copy(cdn = e.cdn, names = e.certNames.ifEmpty { base.names },
                        lastSeen = now, passes = base.passes + 1, misses = 0, tlsMs = e.tlsMs)
                }
            }
        }
        // Marked dirty even when nothing changed, so every recorded scan rewrites the stored
        // string.
        s.dirty = true
        flush(c, op)
    }

    /** Record misses for edges that were probed but did not answer. */
    fun noteMisses(c: Context, op: String, keys: Collection<String>) {
        val s = store(c, op)
        // Unknown keys are ignored. With MAX_MISSES = 3, an entry at 2 misses is removed on the
        // next miss instead of reaching 3.
        for (k in keys) s.map.computeIfPresent(k) { _, old ->
            if (old.misses + 1 >= MAX_MISSES) null else old.copy(misses = old.misses + 1)
        }
        s.dirty = true
        flush(c, op)
    }

    fun clear(c: Context, op: String) {
        val s = store(c, op)
        // The flush that follows stores an empty string for this operator.
        s.map.clear()
        s.dirty = true
        flush(c, op)
    }

    /**
     * Edges to contribute to the shared dnspro CDN cloud: usable edges and those
     * whose real request failed.
     */
    fun cloudItems(edges: Collection<CdnEdgeScanner.Edge>): List<DnsProCloud.Item> =
        edges.filter { it.usable || it.realMs == -2 }.map { e ->
            val real = if (e.realOk) e.realMs else if (e.realMs == -2) -1 else 0
            // Latency sent to the cloud is connect plus handshake time. real is 0 when the real
            // request was never tried.
            DnsProCloud.Item(e.key, e.usable, e.tcpMs + e.tlsMs, 0, e.passed, real, false)
        }

    /**
     * Locks the whole object, so flushes for different operators run one at a time.
     */
    @Synchronized
    private fun flush(c: Context, op: String) {
        val s = store(c, op)
        if (!s.dirty) return
        // Cleared before the entries are read, so a change landing during this flush marks the
        // store dirty again and its own flush writes it.
        s.dirty = false
        val cutoff = System.currentTimeMillis() - STALE_MS
        // Prune the silent; a real-verified edge is kept.
        s.map.values.removeIf { !it.verified && it.lastSeen < cutoff }
        if (s.map.size > MAX_ENTRIES) {
            // Worked rank: verified with realMs 800, passes 3, tlsMs 150, route 1, httpMs 500
            // gives 99200 + 120 - 15 + 120 - 25 = 99400.
            val keep = s.map.values.sortedByDescending { it.rank }.take(MAX_ENTRIES)
                .map { it.key }.toSet()
            s.map.keys.retainAll(keep)
        }
        // The field order here must match the indices read in load.
        val data = s.map.values.joinToString("\n") { e ->
            listOf(e.ip, e.sni, e.cdn, e.names.joinToString(","), e.firstSeen, e.lastSeen,
                e.passes, e.misses, e.tlsMs, e.realMs, e.realFails, e.route, e.httpMs)
                .joinToString("\t")
        }
        // The write is asynchronous, and a failure to open or edit preferences is swallowed.
        runCatching { prefs(c).edit().putString("entries_${safe(op)}", data).apply() }
    }

    private fun load(c: Context, op: String): ConcurrentHashMap<String, Entry> {
        val map = ConcurrentHashMap<String, Entry>()
        val raw = runCatching { prefs(c).getString("entries_${safe(op)}", null) }.getOrNull() ?: return map
        for (line in raw.lineSequence()) {
            val f = line.split('\t')
            // Lines with fewer than 11 fields or a blank ip are skipped. Fields 11 and 12 are
            // optional.
            if (f.size < 11 || f[0].isBlank()) continue
            // A line with a malformed number is dropped alone; the rest still load.
            runCatching {
                val e = Entry(
                    ip = f[0], sni = f[1], cdn = f[2],
                    names = f[3].split(',').filter { it.isNotBlank() },
                    firstSeen = f[4].toLong(), lastSeen = f[5].toLong(),
                    passes = f[6].toInt(), misses = f[7].toInt(),
                    tlsMs = f[8].toInt(), realMs = f[9].toInt(), realFails = f[10].toInt(),
                    // Optional trailing fields default to -1 / 0 when absent.
                    route = f.getOrNull(11)?.toIntOrNull() ?: -1,
                    httpMs = f.getOrNull(12)?.toIntOrNull() ?: 0,
                )
                map[e.key] = e
            }
        }
        return map
    }
}
