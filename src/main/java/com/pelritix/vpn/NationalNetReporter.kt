package com.pelritix.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.telephony.TelephonyManager
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Reports this phone's "domestic national internet is active" detection.
 *
 * Everything here is driven by the state itself:
 *  - RESTRICTED: once on entry, then again every [HEARTBEAT_MS] while
 *    it sticks.
 *  - OPEN: only when it follows right after a RESTRICTED one.
 *  - UNKNOWN: nothing.
 *
 * The last sent state is persisted, so the dedup survives restarts.
 */
object NationalNetReporter {
    private const val PREFS = "national_net_reporter"
    private const val K_WHO = "who"        // hash of the token the state was sent for
    private const val K_STATE = "state"    // last state sent
    private const val K_AT = "at"          // when it was sent (ms)
    private const val K_CHECKED = "checked" // when we last checked (ms)

    const val STATE_RESTRICTED = "restricted"
    const val STATE_OPEN = "open"

    /** Interval after which a persisting RESTRICTED state is sent again. */
    const val HEARTBEAT_MS = 30L * 60L * 1000L

    /** Minimum time between two probes. */
    private const val MIN_CHECK_GAP_MS = 2L * 60L * 1000L

    private val busy = AtomicBoolean(false)

    /**
     * Runs the probe in the background and reports its outcome, if the throttle allows it.
     * Only one probe runs at a time.
     */
    fun checkAndReport(context: Context, token: String) {
        if (token.isBlank()) return
        val app = context.applicationContext
        val p = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        val now = System.currentTimeMillis()
        val lastChecked = p.getLong(K_CHECKED, 0L)
        // A clock that went backwards counts as due right away.
        if (now >= lastChecked && now - lastChecked < MIN_CHECK_GAP_MS) return
        // The throttle stamp is written only by the caller that wins this flag.
        if (!busy.compareAndSet(false, true)) return

        // Recorded before probing, so calls made while the probe runs are throttled too.
        p.edit().putLong(K_CHECKED, now).apply()
        Thread {
            try {
                // runDetailed blocks for tens of seconds, so it runs off the caller's thread.
                onReport(app, token, NationalNetProbe.runDetailed(app))
            } catch (e: Throwable) {
                // failures are ignored
            } finally {
                // Released in finally, so a throw or failed probe never blocks later checks.
                busy.set(false)
            }
        }.start()
    }

    /** Pure throttle decision, state + time of the last send -> what is sent (or null = nothing). */
    internal fun nextState(
        verdict: NationalNetProbe.Verdict,
        lastState: String,
        lastAtMs: Long,
        nowMs: Long,
    ): String? = when (verdict) {
        // UNKNOWN sends nothing and leaves the persisted state untouched.
        NationalNetProbe.Verdict.UNKNOWN -> null
        NationalNetProbe.Verdict.OPEN ->
            // only the transition out of RESTRICTED is reported
            if (lastState == STATE_RESTRICTED) STATE_OPEN else null
        NationalNetProbe.Verdict.RESTRICTED -> {
            // A clock that went backwards counts as not recent and resends. Example: last sent at
            // 0; at 29 min nothing is sent, at 30 min RESTRICTED is sent again.
            val recentlySent = nowMs >= lastAtMs && nowMs - lastAtMs < HEARTBEAT_MS
            if (lastState == STATE_RESTRICTED && recentlySent) null else STATE_RESTRICTED
        }
    }

    /** Decides whether and what to send; persists the sent state once the backend accepts it. */
    fun onReport(context: Context, token: String, report: NationalNetProbe.Report) {
        if (token.isBlank()) return
        val app = context.applicationContext
        val p = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Only the token's hash is stored. A different token starts with no previous state.
        val who = token.hashCode()

        val sameKey = p.getInt(K_WHO, 0) == who
        // State saved for another token is ignored: OPEN then sends nothing, and RESTRICTED is
        // sent at once.
        val lastState = if (sameKey) (p.getString(K_STATE, "") ?: "") else ""
        val lastAt = if (sameKey && lastState.isNotEmpty()) p.getLong(K_AT, 0L) else 0L

        val toSend = nextState(report.verdict, lastState, lastAt, System.currentTimeMillis()) ?: return
        // The report carries the probe's measurement along with the state.
        AuthApi.reportNationalNet(
            token, toSend, report, networkKind(app), carrierName(app), deviceName(),
        ) { res ->
            if (res is AuthApi.ReportResult.Accepted) {
                // Persisted only on acceptance. A rejected or failed send leaves the old state, so
                // the next check tries again.
                p.edit().putInt(K_WHO, who).putString(K_STATE, toSend)
                    .putLong(K_AT, System.currentTimeMillis()).apply()
            }
        }
    }

    /** cheap and offline: does the active net look cellular, wifi, or something else. */
    private fun networkKind(context: Context): String {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return "other"
        val caps = runCatching { cm.getNetworkCapabilities(cm.activeNetwork) }.getOrNull()
            ?: return "other"
        return when {
            // WiFi is tested first, so a network with both WiFi and cellular transports reports
            // "wifi".
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }
    }

    /**
     * Operator name, or null when there is none or it cannot be read.
     */
    private fun carrierName(context: Context): String? = runCatching {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        // A blank or whitespace-only operator name becomes null.
        tm?.networkOperatorName?.trim()?.takeIf { it.isNotEmpty() }
    }.getOrNull()

    /**
     * "Manufacturer Model / Android release".
     */
    private fun deviceName(): String =
        "${Build.MANUFACTURER} ${Build.MODEL} / Android ${Build.VERSION.RELEASE}"
}
