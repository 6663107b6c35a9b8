package com.pelritix.vpn

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Routing policy served by the backend at [PATH]: the CDN edges a NanaPro node may be dialed
 * through ("edges"), the hosts that geo-block Iranian addresses ("geo_blocked") and the sanctioned
 * services ("sanctioned"). The last good answer is cached in the "remote_policy" prefs; before the
 * first one, every list is empty, so the built-in rules of NanaProConfigs apply alone.
 */
object RemotePolicy {
    private const val PATH = "/policy.php"
    private const val PREFS = "remote_policy"
    private const val KEY_JSON = "json"
    private const val KEY_FETCHED_AT = "fetched_at"
    private const val REFRESH_MS = 6 * 60 * 60 * 1000L

    private val refreshing = AtomicBoolean(false)

    fun edges(ctx: Context): List<String> = list(ctx, "edges")

    fun geoBlockedHosts(ctx: Context): List<String> = list(ctx, "geo_blocked")

    fun sanctionedHosts(ctx: Context): List<String> = list(ctx, "sanctioned")

    /** Fetches the policy on a background thread when the cached one is older than six hours. */
    fun refreshIfDue(ctx: Context) {
        val app = ctx.applicationContext
        val age = System.currentTimeMillis() - prefs(app).getLong(KEY_FETCHED_AT, 0L)
        if (age in 0 until REFRESH_MS || !refreshing.compareAndSet(false, true)) return
        Thread({
            try {
                val json = AuthApi.getJsonBlocking(PATH)
                prefs(app).edit()
                    .putString(KEY_JSON, json.toString())
                    .putLong(KEY_FETCHED_AT, System.currentTimeMillis())
                    .apply()
            } catch (e: Exception) {
                ConnectionLog.record("RemotePolicy refresh failed: ${e.javaClass.simpleName}")
            } finally {
                refreshing.set(false)
            }
        }, "remote-policy").apply { isDaemon = true }.start()
    }

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun list(ctx: Context, name: String): List<String> {
        val raw = prefs(ctx).getString(KEY_JSON, null) ?: return emptyList()
        val arr: JSONArray = runCatching { JSONObject(raw).optJSONArray(name) }.getOrNull() ?: return emptyList()
        return (0 until arr.length()).map { arr.optString(it).trim() }.filter { it.isNotEmpty() }.distinct()
    }
}
