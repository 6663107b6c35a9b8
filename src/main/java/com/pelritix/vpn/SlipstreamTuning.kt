package com.pelritix.vpn

import android.content.Context

/**
 * Core-tuning knobs for the Slipstream core, persisted per profile: congestion control
 * and the keep-alive interval.
 *
 * Both knobs are empty by default: the bridge then passes neither flag and the core runs
 * with its own defaults. Stored values outside the allowed set read back as null, so
 * they never reach the command line.
 */
object SlipstreamTuning {

    /** Unset = the core's default (no flag). Only values in [CC_CHOICES] are used. */
    private const val KEY_CC = "slipstream_cc"

    /** 0 = the core's default (no flag); otherwise milliseconds, 50..60000 inclusive. */
    private const val KEY_KEEPALIVE = "slipstream_keepalive_ms"

    /** The named congestion-control modes, in picker order. */
    val CC_CHOICES = listOf("dcubic", "bbr")

    fun congestionControlOrNull(c: Context): String? {
        val value = profiled(c).getString(KEY_CC, null)
        // A stored name outside the list, such as "cubic", reads back as null.
        return if (value != null && value in CC_CHOICES) value else null
    }

    /** Whatever is not a named mode is stored as unset (= core default). */
    fun setCongestionControl(c: Context, value: String?) {
        val editor = profiled(c).edit()
        // A null value is not in the list, so it clears the key.
        if (value in CC_CHOICES) editor.putString(KEY_CC, value) else editor.remove(KEY_CC)
        editor.apply()
    }

    fun keepAliveMsOrNull(c: Context): Int? {
        val ms = profiled(c).getInt(KEY_KEEPALIVE, 0)
        // An unset key reads as 0, and 0 or 49 both give null, while 60000 is still used.
        return if (ms in 50..60_000) ms else null
    }

    fun setKeepAliveMs(c: Context, value: Int?) {
        val editor = profiled(c).edit()
        // Out-of-range values such as 70000 clear the key rather than being clamped.
        if (value != null && value in 50..60_000) editor.putInt(KEY_KEEPALIVE, value)
        else editor.remove(KEY_KEEPALIVE)
        editor.apply()
    }
}
