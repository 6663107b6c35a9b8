package com.pelritix.vpn

import android.content.Context

/**
 * User-adjustable tuning options, stored in the "lantern_tuning" shared preferences.
 */
object LanternTuning {
    private const val PREFS = "lantern_tuning"

    private const val KEY_PATIENT = "patient_connect"
    private const val KEY_HEAL = "self_heal"
    private const val KEY_NET = "network_nudge"
    private const val KEY_DNS_MODE = "dns_mode"
    private const val KEY_DNS_TUNNEL = "dns_tunnel"
    private const val KEY_REFUSE_V6 = "refuse_ipv6"
    private const val KEY_DNS_CACHE = "dns_cache"
    private const val KEY_RETRY = "auto_retry"

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Patient connect. Default off. */
    fun patientConnect(context: Context): Boolean =
        prefs(context).getBoolean(KEY_PATIENT, false)

    fun setPatientConnect(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean(KEY_PATIENT, on).apply()
    }

    /**
     * Number of automatic retries. Default 1; stored and returned values are
     * clamped to 0..2.
     */
    fun autoRetry(context: Context): Int =
        prefs(context).getInt(KEY_RETRY, 1).coerceIn(0, 2)

    fun setAutoRetry(context: Context, extra: Int) {
        prefs(context).edit().putInt(KEY_RETRY, extra.coerceIn(0, 2)).apply()
    }

    /** Self-heal. Default on. */
    fun selfHeal(context: Context): Boolean =
        prefs(context).getBoolean(KEY_HEAL, true)

    fun setSelfHeal(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean(KEY_HEAL, on).apply()
    }

    /** Network nudge. Default on. */
    fun networkNudge(context: Context): Boolean =
        prefs(context).getBoolean(KEY_NET, true)

    fun setNetworkNudge(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean(KEY_NET, on).apply()
    }

    /** DNS mode. Default 0; stored and returned values are clamped to 0..3. */
    fun dnsMode(context: Context): Int =
        prefs(context).getInt(KEY_DNS_MODE, 0).coerceIn(0, 3)

    fun setDnsMode(context: Context, mode: Int) {
        prefs(context).edit().putInt(KEY_DNS_MODE, mode.coerceIn(0, 3)).apply()
    }

    /** DNS tunnel. Default on. */
    fun dnsTunnel(context: Context): Boolean =
        prefs(context).getBoolean(KEY_DNS_TUNNEL, true)

    fun setDnsTunnel(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean(KEY_DNS_TUNNEL, on).apply()
    }

    /** Refuse IPv6. Default on. */
    fun refuseIpv6(context: Context): Boolean =
        prefs(context).getBoolean(KEY_REFUSE_V6, true)

    fun setRefuseIpv6(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean(KEY_REFUSE_V6, on).apply()
    }

    /** Built-in DNS cache. Default on. */
    fun dnsCache(context: Context): Boolean =
        prefs(context).getBoolean(KEY_DNS_CACHE, true)

    fun setDnsCache(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean(KEY_DNS_CACHE, on).apply()
    }
}
