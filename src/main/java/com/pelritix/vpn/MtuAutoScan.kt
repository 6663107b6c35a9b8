package com.pelritix.vpn

import android.content.Context

import java.util.HashMap

/**
 * Per-session, hands-free MTU measurement that runs **just before a client's
 * tunnel comes up** and applies the result to that tunnel only.
 *
 * One [profiled] preference key turns it on or off; default **ON**. A scan
 * that finds nothing for a client simply falls back to the MTU the caller
 * passes in. With the toggle off, that value is used without probing.
 *
 * Measurements run one at a time.
 */
object MtuAutoScan {
    private const val PREF = "mtu_automatic_scan"
    private const val DEFAULT_ON = true

    /**
     * Treated as on until the key is first written.
     */
    fun enabled(context: Context): Boolean =
        context.profiled().getBoolean(PREF, DEFAULT_ON)

    fun setEnabled(context: Context, on: Boolean) {
        // commit() writes before returning, so a tunMtu call made right afterwards reads the new
        // setting.
        context.profiled().edit().putBoolean(PREF, on).commit()
    }

    /** Per-client result of the scan that last ran this session. */
    private val session = HashMap<MtuConfig.Method, Int>()
    @Synchronized
    fun sessionValue(method: MtuConfig.Method): Int? = session[method]

    @Synchronized
    fun clearSessionValue(method: MtuConfig.Method) {
        session.remove(method)
    }

    /** Clears the results of the previous session. */
    @Synchronized
    fun markSessionStart() {
        session.clear()
    }

    /**
     * Returns this client's TUN MTU: the scan's result when the sweep finds a
     * passing size, otherwise [fallback]. Synchronized so that one probe
     * never overlaps another (see [MtuProbe]).
     */
    @Synchronized
    fun tunMtu(context: Context, method: MtuConfig.Method, fallback: Int): Int {
        // With the toggle off, nothing is probed or recorded in the session map.
        if (!enabled(context)) return fallback
        // This runs while holding the object lock, so sessionValue and markSessionStart callers
        // wait until the probe returns.
        val result = runCatching { MtuProbe.measure(context, method) }.getOrElse { e ->
            // A probe failure of any kind must never stop the tunnel from
            // connecting — fall back to the given value.
            ConnectionLog.record("MTU: auto scan for ${method.title} crashed " +
                "(${e.message ?: "unknown"}) — using $fallback")
            null
        }
        val inner = result?.inner
        // A failed or empty scan leaves any earlier result for this method in the session map
        // untouched.
        if (inner == null) {
            ConnectionLog.record("MTU: auto scan for ${method.title} found nothing — using $fallback")
            return fallback
        }
        session[method] = inner
        ConnectionLog.record("MTU: auto scan ${method.title} → $inner " +
            "found and applying (path ${result?.outerPathMtu ?: "—"}, ${result?.probes ?: 0} probes)")
        return inner
    }
}
