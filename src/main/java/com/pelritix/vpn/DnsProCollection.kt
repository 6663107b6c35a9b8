/*
 * Keeps a saved list of DNS resolvers for each op and transport pair, scores them and drops the
 * ones that keep failing. Scan hits come in through add, tunnel results through noteTunnel and
 * missed resolvers through noteMisses. Each of these changes a shared in-memory map held in a
 * Store, marks it dirty and may write it to SharedPreferences. flushIfDue writes only when ten
 * seconds have passed since the last successful write, while flush and clear can write at once. A
 * Store is loaded from preferences on first use for its pair and then cached for the life of the
 * process.
 */
package com.pelritix.vpn

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.ConcurrentHashMap

object DnsProCollection {
    private const val PREFS = "dnspro_collection"
    private const val MAX_ENTRIES = 4000
    /**
     * An entry is removed on its third miss in a row; add and a successful tunnel reset the count
     * to zero.
     */
    private const val MAX_MISSES = 3
    private const val FLUSH_EVERY_MS = 10_000L

    enum class Kind { ALL, HEALTHY, VERIFIED }

    data class Entry(
        val resolver: String,
        val firstSeen: Long,
        val lastSeen: Long,
        val passes: Int,
        val misses: Int,
        val avgMs: Int,
        val qname: Int,
        val checks: Int,
        val tunnelMs: Int,
        val tunnelAt: Long,
        val tunnelFails: Int,
    ) {
        /**
         * tunnelMs is -1 until a tunnel succeeds, and a later failed tunnel sets it back to -1.
         */
        val verified: Boolean get() = tunnelMs > 0
        /**
         * tunnelMs is capped at 50_000, so a verified entry always gets a bonus of at least
         * 50_000. Example: verified with tunnelMs 300, passes 2, checks 6, avgMs 120 gives 99_700
         * + 100 + 120 - 12 = 99_908, while an unverified entry with passes 10, checks 6, avgMs 50
         * gives 500 + 120 - 5 = 615.
         */
        val rank: Int get() = (if (verified) 100_000 - tunnelMs.coerceAtMost(50_000) else 0) + passes * 50 + checks * 20 - misses * 200 - tunnelFails * 30 - avgMs / 10
    }

    private class Store(val map: ConcurrentHashMap<String, Entry>) {
        @Volatile var dirty = false
        /**
         * Starts at 0, so the first due check after loading passes.
         */
        @Volatile var lastFlush = 0L
    }

    private val stores = ConcurrentHashMap<String, Store>()

    private fun prefs(context: Context): SharedPreferences = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Example: "My-Op" becomes "myop", so ops that clean up to the same string share one store and
     * one saved key.
     */
    private fun safe(op: String): String = op.lowercase().filter { it.isLetterOrDigit() || it == '_' }.take(40).ifBlank { "unknown" }

    private fun storageKey(op: String, transport: DnsProTuning.Transport): String = "entries_${safe(op)}_${transport.name}"

    /**
     * load runs inside computeIfAbsent, so the first caller for a pair reads preferences on its
     * own thread.
     */
    private fun store(context: Context, op: String, transport: DnsProTuning.Transport): Store =
        stores.computeIfAbsent("${safe(op)}|${transport.name}") { Store(load(context, op, transport)) }

    fun list(context: Context, op: String, transport: DnsProTuning.Transport, verifiedOnly: Boolean = false): List<Entry> =
        store(context, op, transport).map.values.asSequence()
            .filter { !verifiedOnly || it.verified }
            .sortedByDescending { it.rank }
            .toList()

    private fun Kind.accept(entry: Entry): Boolean = when (this) {
        Kind.ALL -> true
        // HEALTHY covers every entry that has not been verified through a tunnel yet.
        Kind.HEALTHY -> !entry.verified
        Kind.VERIFIED -> entry.verified
    }

    fun list(context: Context, op: String, transport: DnsProTuning.Transport, kind: Kind): List<Entry> =
        store(context, op, transport).map.values.asSequence()
            .filter { kind.accept(it) }
            .sortedByDescending { it.rank }
            .toList()

    fun resolvers(context: Context, op: String, transport: DnsProTuning.Transport, verifiedOnly: Boolean = false): List<String> =
        list(context, op, transport, verifiedOnly).map { it.resolver }

    fun resolvers(context: Context, op: String, transport: DnsProTuning.Transport, kind: Kind): List<String> =
        list(context, op, transport, kind).map { it.resolver }

    fun count(context: Context, op: String, transport: DnsProTuning.Transport): Int = store(context, op, transport).map.size
    fun healthyCount(context: Context, op: String, transport: DnsProTuning.Transport): Int = store(context, op, transport).map.values.count { !it.verified }
    fun verifiedCount(context: Context, op: String, transport: DnsProTuning.Transport): Int = store(context, op, transport).map.values.count { it.verified }

    /**
     * avgMs and qname are clamped to at least 0, and checks to 0..6.
     */
    fun add(context: Context, op: String, transport: DnsProTuning.Transport, found: DnsProScanEngine.Found) {
        val resolver = found.resolver.trim()
        // Tabs and newlines are rejected because flush uses them as field and line separators.
        if (resolver.isBlank() || resolver.contains('\t') || resolver.contains('\n')) return
        val bucket = store(context, op, transport)
        val now = System.currentTimeMillis()
        // A new entry starts with one pass and tunnelMs -1. An existing entry takes the mean of
        // its old and new avgMs (old 100 and found 60 give 80). A found value of 0 or less keeps
        // the old one, and misses go back to zero.
        bucket.map.compute(resolver) { _, old ->
            if (old == null) Entry(resolver, now, now, 1, 0, found.avgMs.coerceAtLeast(0), found.qname.coerceAtLeast(0), found.checks.passed.coerceIn(0, 6), -1, 0L, 0)
            else old.copy(
                lastSeen = now,
                passes = old.passes + 1,
                misses = 0,
                avgMs = if (found.avgMs > 0) if (old.avgMs > 0) ((old.avgMs.toLong() + found.avgMs) / 2).coerceAtMost(Int.MAX_VALUE.toLong()).toInt() else found.avgMs else old.avgMs,
                qname = if (found.qname > 0) found.qname else old.qname,
                checks = if (found.checks.passed > 0) found.checks.passed.coerceIn(0, 6) else old.checks,
            )
        }
        bucket.dirty = true
        flushIfDue(context, op, transport, bucket)
    }

    fun noteTunnel(context: Context, op: String, transport: DnsProTuning.Transport, resolver: String, ms: Int) {
        val value = resolver.trim(); if (value.isBlank()) return
        val bucket = store(context, op, transport)
        val now = System.currentTimeMillis()
        // A positive ms verifies the entry, creating one if needed. A non-positive ms with no
        // entry returns null, so nothing is stored. An existing entry loses its verification and
        // counts one more tunnel failure.
        bucket.map.compute(value) { _, old ->
            if (ms > 0) (old ?: Entry(value, now, now, 0, 0, 0, 0, 0, -1, 0L, 0)).copy(lastSeen = now, tunnelMs = ms, tunnelAt = now, tunnelFails = 0, misses = 0)
            else old?.copy(tunnelMs = -1, tunnelFails = old.tunnelFails + 1)
        }
        bucket.dirty = true
        flushIfDue(context, op, transport, bucket)
    }

    fun noteMisses(context: Context, op: String, transport: DnsProTuning.Transport, resolvers: Collection<String>) {
        if (resolvers.isEmpty()) return
        val bucket = store(context, op, transport)
        var changed = false
        for (raw in resolvers.distinct()) {
            val resolver = raw.trim(); if (resolver.isBlank()) continue
            val old = bucket.map[resolver] ?: continue
            // With MAX_MISSES 3, an entry already at 2 misses is removed instead of going to 3.
            val next = if (old.misses + 1 >= MAX_MISSES) null else old.copy(misses = old.misses + 1)
            // remove and replace only act if the entry still equals old, so a concurrent update
            // wins and this miss is dropped.
            if (next == null) bucket.map.remove(resolver, old) else bucket.map.replace(resolver, old, next)
            changed = true
        }
        if (changed) {
            bucket.dirty = true
            flushIfDue(context, op, transport, bucket)
        }
    }

    fun clear(context: Context, op: String, transport: DnsProTuning.Transport) {
        val bucket = store(context, op, transport)
        bucket.map.clear()
        bucket.dirty = true
        // The forced write saves the empty list at once instead of waiting for the throttle.
        flush(context, op, transport, force = true)
    }

    private fun flushIfDue(context: Context, op: String, transport: DnsProTuning.Transport, bucket: Store) {
        if (!bucket.dirty) return
        if (System.currentTimeMillis() - bucket.lastFlush < FLUSH_EVERY_MS) return
        flush(context, op, transport, force = false)
    }

    /**
     * Holding the Store's lock keeps two flushes from trimming and writing the same map at the
     * same time.
     */
    fun flush(context: Context, op: String, transport: DnsProTuning.Transport, force: Boolean) {
        val bucket = store(context, op, transport)
        synchronized(bucket) {
            if (!bucket.dirty && !force) return
            // If there are more than MAX_ENTRIES, only the top MAX_ENTRIES by rank are kept before
            // writing.
            if (bucket.map.size > MAX_ENTRIES) bucket.map.values.sortedByDescending { it.rank }.take(MAX_ENTRIES).map { it.resolver }.toHashSet().let { keep -> bucket.map.keys.removeIf { it !in keep } }
            // Cleared before the snapshot, so a change made while it is written marks the store again.
            bucket.dirty = false
            // Each entry becomes one line of 11 tab-separated fields in constructor order, which
            // load reads back by index.
            val raw = bucket.map.values.sortedByDescending { it.rank }.joinToString("\n") { entry ->
                listOf(entry.resolver, entry.firstSeen, entry.lastSeen, entry.passes, entry.misses, entry.avgMs, entry.qname, entry.checks, entry.tunnelMs, entry.tunnelAt, entry.tunnelFails).joinToString("\t")
            }
            // commit writes synchronously and returns whether it succeeded, and a thrown exception
            // also counts as a failure.
            val ok = runCatching { prefs(context).edit().putString(storageKey(op, transport), raw).commit() }.getOrDefault(false)
            // After a failed commit, dirty is set again and the next call retries the write.
            if (ok) bucket.lastFlush = System.currentTimeMillis() else bucket.dirty = true
        }
    }

    private fun load(context: Context, op: String, transport: DnsProTuning.Transport): ConcurrentHashMap<String, Entry> {
        val map = ConcurrentHashMap<String, Entry>()
        runCatching { prefs(context).getString(storageKey(op, transport), null) }.getOrNull()?.lineSequence()?.forEach { line ->
            if (line.isBlank()) return@forEach
            // Lines with fewer than 11 fields are skipped, and a line whose numbers fail to parse
            // is dropped by the runCatching below.
            val parts = line.split('\t'); if (parts.size < 11) return@forEach
            val resolver = parts[0]; if (resolver.isBlank() || resolver.contains('\n') || resolver.contains('\t')) return@forEach
            // Counts are clamped as add clamps them, and tunnelMs is read as stored so that -1
            // stays unverified.
            runCatching { Entry(resolver, parts[1].toLong(), parts[2].toLong(), parts[3].toInt().coerceAtLeast(0), parts[4].toInt().coerceAtLeast(0), parts[5].toInt().coerceAtLeast(0), parts[6].toInt().coerceAtLeast(0), parts[7].toInt().coerceIn(0, 6), parts[8].toInt(), parts[9].toLong().coerceAtLeast(0L), parts[10].toInt().coerceAtLeast(0)) }.onSuccess { map[resolver] = it }
        }
        // Trims to MAX_ENTRIES by rank in the same way flush does.
        if (map.size > MAX_ENTRIES) map.values.sortedByDescending { it.rank }.take(MAX_ENTRIES).map { it.resolver }.toHashSet().let { keep -> map.keys.removeIf { it !in keep } }
        return map
    }
}
