package com.pelritix.vpn

import android.content.Context
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The fragment profiles Smart Split tries, in order: fetched from the backend and cached in the
 * settings, so a connect never waits on the download.
 */
object SmartSplitSub {
    private const val PATH = "/smart_split.php"
    private const val P_BODY = "smart_split_profiles"
    private const val P_CHECKED = "smart_split_checked_at"
    private const val INTERVAL_MS = 6 * 60 * 60_000L

    private val refreshing = AtomicBoolean(false)

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /** The cached list; empty before the first download. */
    fun profiles(context: Context): List<SmartSplit.FragmentProfile> {
        val raw = prefs(context).getString(P_BODY, null) ?: return emptyList()
        val arr = runCatching { JSONObject(raw).optJSONArray("profiles") }.getOrNull() ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let { SmartSplit.FragmentProfile.fromJson(it) } }
    }

    /** Downloads the list on a daemon thread when the last check is older than six hours. */
    fun refreshIfDue(context: Context) {
        val app = context.applicationContext
        val since = System.currentTimeMillis() - prefs(app).getLong(P_CHECKED, 0L)
        if (since in 0 until INTERVAL_MS) return
        if (!refreshing.compareAndSet(false, true)) return
        Thread({
            try {
                val json = AuthApi.getJsonBlocking(PATH)
                val edit = prefs(app).edit().putLong(P_CHECKED, System.currentTimeMillis())
                // A list that parses to nothing keeps the previous one.
                if ((json.optJSONArray("profiles")?.length() ?: 0) > 0) edit.putString(P_BODY, json.toString())
                edit.apply()
            } catch (e: Exception) {
                ConnectionLog.record("SmartSplitSub refresh failed: ${e.message}")
            } finally {
                refreshing.set(false)
            }
        }, "smart-split-refresh").apply { isDaemon = true }.start()
    }
}
