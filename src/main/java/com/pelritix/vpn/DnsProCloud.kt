package com.pelritix.vpn

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Crowd-sourced resolver stats (Cloud mode).
 *
 * Each report row carries the resolver address, avg latency, qname reliability,
 * tunnel verdict/latency and whether it is currently dead. Requests also carry the
 * logged-in token and the network type / MCC-MNC of the current network.
 *
 * Reports run on a background thread, are batched per scan and never block the UI.
 * Unsent batches are persisted (bounded) and retried with the next report.
 */
object DnsProCloud {

    private const val PREFS = "dnspro_cloud"
    private const val KEY_SHARE = "share"          // default true (opt-out)
    private const val KEY_PENDING = "pending_"
    private const val CHUNK = 400
    private const val PENDING_MAX = 1500

    fun sharing(c: Context): Boolean = prefs(c).getBoolean(KEY_SHARE, true)
    fun setSharing(c: Context, on: Boolean) = prefs(c).edit().putBoolean(KEY_SHARE, on).apply()

    private fun prefs(c: Context) = c.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private fun tkey(t: DnsProTuning.Transport) = t.name.lowercase()

    /** One report row. */
    class Item(
        val resolver: String, val ok: Boolean, val ms: Int, val qname: Int,
        val checks: Int, val tunnelMs: Int, val dead: Boolean
    ) {
        fun json(): JSONObject = JSONObject()
            .put("r", resolver).put("ok", if (ok) 1 else 0)
            .put("ms", ms).put("q", qname).put("c", checks)
            .put("t", tunnelMs).put("f", if (dead) 1 else 0)
    }

    /** Build report items from a completed scan. */
    fun itemsFrom(found: Collection<DnsProScanEngine.Found>, missed: Collection<String>): List<Item> {
        // Keyed by resolver so each address yields at most one row; a later Found for the same
        // address replaces the earlier one while keeping its position.
        val out = LinkedHashMap<String, Item>()
        for (r in found) {
            if (r.unchecked && r.tunnelMs == -1) continue // unchecked and no tunnel result -> no report
            // Positive tunnel latency and the -2 failure marker pass through; any other value
            // becomes 0.
            val tun = when {
                r.tunnelMs > 0 -> r.tunnelMs
                r.tunnelMs == -2 -> -2                 // tunnel failed
                else -> 0                              // no tunnel result
            }
            // A usable or tunnel-confirmed result is reported as ok even when another field
            // suggests failure.
            if ((r.usable && !r.unchecked) || r.tunnelOk) {
                out[r.resolver] = Item(r.resolver, true, r.avgMs, r.qname, r.checks.passed, tun, false)
            } else if (tun < 0) {
                // Tunnel failed: report as dead with the tunnel verdict.
                out[r.resolver] = Item(r.resolver, false, 0, 0, 0, tun, true)
            } else if (!r.unchecked) {
                // Checked but not usable: report as dead without tunnel latency.
                out[r.resolver] = Item(r.resolver, false, 0, 0, 0, 0, true)
            }
        }
        // Missed resolvers not already reported are reported as dead (f).
        for (r in missed) if (r !in out) out[r] = Item(r, false, 0, 0, 0, 0, true)
        return out.values.toList()
    }

    /** Send a scan's results to the cloud. */
    fun reportScan(c: Context, transport: DnsProTuning.Transport, items: List<Item>) = reportRaw(c, tkey(transport), items)

    /** Lower-level report by transport key. Background; silent. */
    fun reportRaw(c: Context, key: String, items: List<Item>) {
        if (!sharing(c) || items.isEmpty()) return
        // The thread keeps only the application context, never the caller's.
        val app = c.applicationContext
        // Any exception in send is swallowed; the daemon flag means this thread never keeps the
        // process alive.
        Thread({ runCatching { send(app, key, items) } }, "dnspro-cloud-report").apply { isDaemon = true }.start()
    }

    /**
     * Load, merge and save of the pending list run under the object lock, so two concurrent
     * reports cannot overwrite each other's pending rows.
     */
    @Synchronized
    private fun send(c: Context, key: String, fresh: List<Item>) {
        // Without a token the fresh items are dropped and the stored pending list is left
        // untouched.
        val token = SessionManager.getToken(c) ?: return
        val all = LinkedHashMap<String, JSONObject>()
        // Fresh rows overwrite pending rows for the same resolver, so the newest data wins but
        // keeps the older row's queue position.
        for (o in loadPending(c, key)) all[o.optString("r")] = o
        for (it in fresh) all[it.resolver] = it.json()
        val queue = all.values.toList()

        val (nt, mcc) = NetworkIdentity.requestFields(c)
        val remaining = ArrayList<JSONObject>()
        var offline = false
        // For example, 1000 rows go out as batches of 400, 400 and 200.
        for (batch in queue.chunked(CHUNK)) {
            // After the first failed batch no further requests are made; later batches are queued
            // unsent.
            if (offline) { remaining.addAll(batch); continue }
            val body = JSONObject()
                .put("token", token)
                .put("transport", key)
                .put("net_type", nt)
                .put("mcc_mnc", mcc)
                .put("items", JSONArray(batch))
            when (AuthApi.resolverApiBlocking("/report_resolvers.php", body)) {
                is AuthApi.ResolverApi.Ok -> Unit
                is AuthApi.ResolverApi.SessionInvalid -> { remaining.addAll(batch); offline = true } // keep; user must re-login
                else -> { remaining.addAll(batch); offline = true }              // offline/error -> persist, retry later
            }
        }
        // An empty list removes the stored key, so a fully sent queue leaves nothing behind.
        savePending(c, key, remaining)
    }

    private fun loadPending(c: Context, key: String): List<JSONObject> {
        val s = prefs(c).getString(KEY_PENDING + key, null) ?: return emptyList()
        // Unparseable stored data is treated as empty, and those rows are lost at the next save.
        return runCatching { val a = JSONArray(s); (0 until a.length()).map { a.getJSONObject(it) } }.getOrDefault(emptyList())
    }

    /**
     * Only the last 1500 rows are kept, so the oldest pending rows are dropped first.
     */
    private fun savePending(c: Context, key: String, items: List<JSONObject>) {
        val e = prefs(c).edit()
        if (items.isEmpty()) e.remove(KEY_PENDING + key)
        else e.putString(KEY_PENDING + key, JSONArray(items.takeLast(PENDING_MAX)).toString())
        e.apply()
    }

    // ===================== fetch =====================

    /** A resolver as served by the cloud, with its reporter count. */
    class Remote(
        val resolver: String, val avgMs: Int, val qname: Int, val checks: Int,
        val tunnelMs: Int, val tunnelOk: Int, val reporters: Int,
        /** Set when the server marks the entry with x = 1. */
        val otherLine: Boolean
    )

    sealed class Fetch {
        object Failed : Fetch()
        object RateLimited : Fetch()
        object SessionInvalid : Fetch()
        class Ok(val operator: String, val name: String, val nameFa: String, val list: List<Remote>,
                 val healthy: Int, val verified: Int) : Fetch()
    }

    /**
     * Fetch the current crowd list for this network (SYNCHRONOUS; call from a worker).
     *
     * [kind] selects which list the server returns ("all" by default), [limit] caps its
     * size, and [fallback] is sent to the server as 1/0.
     */
    fun fetch(c: Context, transport: DnsProTuning.Transport, kind: String = "all", limit: Int = 400, fallback: Boolean = true): Fetch = fetchKey(c, tkey(transport), kind, limit, fallback)
    fun fetchKey(c: Context, key: String, kind: String = "all", limit: Int = 400, fallback: Boolean = true): Fetch {
        val token = SessionManager.getToken(c) ?: return Fetch.SessionInvalid
        val (nt, mcc) = NetworkIdentity.requestFields(c)
        val body = JSONObject()
            .put("token", token).put("transport", key)
            .put("net_type", nt).put("mcc_mnc", mcc)
            .put("limit", limit).put("kind", kind).put("fallback", if (fallback) 1 else 0)
        return when (val r = AuthApi.resolverApiBlocking("/get_resolvers.php", body)) {
            is AuthApi.ResolverApi.Ok -> {
                // A missing "resolvers" array yields an empty list rather than Failed.
                val arr = r.json.optJSONArray("resolvers") ?: JSONArray()
                val list = ArrayList<Remote>(arr.length())
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val ip = o.optString("r", "")
                    // Entries without an address are skipped; other missing fields default to 0.
                    if (ip.isBlank()) continue
                    list.add(Remote(ip, o.optInt("ms"), o.optInt("q"), o.optInt("c"), o.optInt("t"), o.optInt("ok"), o.optInt("rep"), o.optInt("x", 0) == 1))
                }
                // A missing "counts" object reports both totals as 0.
                val counts = r.json.optJSONObject("counts")
                Fetch.Ok(r.json.optString("operator"), r.json.optString("name"), r.json.optString("name_fa"),
                    list, counts?.optInt("healthy") ?: 0, counts?.optInt("verified") ?: 0)
            }
            is AuthApi.ResolverApi.SessionInvalid -> Fetch.SessionInvalid
            is AuthApi.ResolverApi.RateLimited -> Fetch.RateLimited
            else -> Fetch.Failed
        }
    }
}
