/*
 * Stores connection tuning settings as keyed SharedPreferences values. Typed getters fall back to
 * defaults and clamp or reject out-of-range values, and setters normalize input before apply().
 * The fragmentation settings feed finalMask, which builds the connection's JSON mask in one of two
 * ways: it passes the subscription mask through, or it swaps that mask's TCP fragment entries for
 * one that fragmentMask builds from a preset or from the validated custom strings.
 * NanaProHealth.clear runs on a strategy change, on differing custom values saved in custom mode,
 * and on reset, but never on the mux, QUIC, keepalive or DoH setters.
 */
package com.pelritix.vpn

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persisted tuning options (mux, fragmentation, QUIC blocking, keepalive, DoH provider),
 * stored in the active profile's prefs.
 */
object NanaProTuning {
    private const val P_MUX = "nanapro_mux_enabled"               // bool; default false
    private const val P_MUX_CONCURRENCY = "nanapro_mux_concurrency" // int 1..32; default 8
    private const val P_FRAG_MODE = "nanapro_frag_mode"           // FragMode id
    private const val P_FRAG_LENGTH = "nanapro_frag_length"       // custom: "10-30"
    private const val P_FRAG_DELAY = "nanapro_frag_delay"         // custom: "10-20"
    private const val P_FRAG_MAX_SPLIT = "nanapro_frag_max_split" // custom: "300" or ""
    private const val P_BLOCK_QUIC = "nanapro_block_quic"         // bool; default true
    private const val P_DOH = "nanapro_doh"                       // DoH provider id
    private const val P_KEEPALIVE = "nanapro_keepalive_sec"       // int 0 (off)|30|60; default 0

    /**
     * Every getter and setter goes through this, so all keys below are read from and written to
     * the one store that profiled returns.
     */
    private fun prefs(context: Context): SharedPreferences = profiled(context)

    // --- mux ---

    fun muxEnabled(context: Context): Boolean = prefs(context).getBoolean(P_MUX, false)

    fun setMuxEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(P_MUX, enabled).apply()
    }

    /**
     * The read is clamped as well as the write, so a stored 0 reads as 1 and a stored 100 reads as
     * 32.
     */
    fun muxConcurrency(context: Context): Int =
        prefs(context).getInt(P_MUX_CONCURRENCY, DEFAULT_MUX_CONCURRENCY).coerceIn(1, 32)

    /**
     * Any value from 1 to 32 is kept, not only the entries of MUX_CONCURRENCY_CHOICES; for
     * example, 100 is saved as 32.
     */
    fun setMuxConcurrency(context: Context, value: Int) {
        prefs(context).edit().putInt(P_MUX_CONCURRENCY, value.coerceIn(1, 32)).apply()
    }

    /** Discrete concurrency choices. */
    val MUX_CONCURRENCY_CHOICES = listOf(4, 8, 16)

    // --- fragmentation ---

    fun fragMode(context: Context): FragMode =
        FragMode.fromId(prefs(context).getString(P_FRAG_MODE, null))

    fun setFragMode(context: Context, mode: FragMode) {
        // Without this early return, re-selecting the current mode would still wipe the health
        // state.
        if (mode == fragMode(context)) return
        prefs(context).edit().putString(P_FRAG_MODE, mode.id).apply()
        NanaProHealth.clear(context) // new strategy → reset health state
    }

    fun customLength(context: Context): String =
        prefs(context).getString(P_FRAG_LENGTH, "10-30").orEmpty()

    fun customDelay(context: Context): String =
        prefs(context).getString(P_FRAG_DELAY, "10-20").orEmpty()

    fun customMaxSplit(context: Context): String =
        prefs(context).getString(P_FRAG_MAX_SPLIT, "").orEmpty()

    /**
     * Validates and saves the custom-mode values. Returns null on success, else a human
     * readable error. Accepts "10-30" (ranges) or "10" (single value).
     */
    fun setCustomFragment(context: Context, length: String, delay: String, maxSplit: String): String? {
        // Errors are checked in a fixed order (length, then delay, then max split), and only the
        // first failure is reported. Nothing is written unless all three pass.
        val lengthRange = parseRange(length, LENGTH_BOUNDS) ?: return "Length must be like 10-30 (1–2000 bytes)"
        val delayRange = parseRange(delay, DELAY_BOUNDS) ?: return "Delay must be like 10-20 (0–2000 ms)"
        // An empty max split is valid and is saved as "", which later leaves maxSplit out of the
        // fragment settings.
        val split = maxSplit.trim()
        if (split.isNotEmpty()) {
            val n = split.toIntOrNull()
            if (n == null || n !in MAX_SPLIT_BOUNDS) return "Max splits must be 1–2000, or empty"
        }
        // The comparison uses the normalized text, so saving " 10 – 30 " over a stored "10-30"
        // counts as unchanged and keeps the health state.
        val changed = asText(lengthRange) != customLength(context) ||
            asText(delayRange) != customDelay(context) ||
            split != customMaxSplit(context)
        prefs(context).edit()
            .putString(P_FRAG_LENGTH, asText(lengthRange))
            .putString(P_FRAG_DELAY, asText(delayRange))
            .putString(P_FRAG_MAX_SPLIT, split)
            .apply()
        // The fragMode read here sees the current mode, because apply() updates the in-memory
        // preferences at once. Health is cleared only when the custom values actually differ and
        // custom mode is in use.
        if (changed && fragMode(context) == FragMode.CUSTOM) NanaProHealth.clear(context)
        return null
    }

    /** Valid fragment length range: 1–2000 bytes. */
    private val LENGTH_BOUNDS = 1..2000

    /** Valid fragment delay range: 0–2000 ms. */
    private val DELAY_BOUNDS = 0..2000

    /** Valid max-split range: 1–2000. */
    private val MAX_SPLIT_BOUNDS = 1..2000

    /** Parses "lo-hi" or "n" into a range within [bounds]; null if malformed / out of bounds. */
    private fun parseRange(raw: String, bounds: IntRange): IntRange? {
        // En and em dashes become plain hyphens first, so "10–30" parses like "10-30".
        val text = raw.trim().replace('–', '-').replace('—', '-')
        if (text.isEmpty()) return null
        val parts = text.split('-').map { it.trim() }
        // This rejects three-part input and empty parts. For example, "-5" splits into "" and "5",
        // and "10-20-30" has three parts, so both return null.
        if (parts.size !in 1..2 || parts.any { it.isEmpty() }) return null
        val lo = parts[0].toIntOrNull()?.takeIf { it in bounds } ?: return null
        // A single value gives lo == hi; for example, "5" becomes 5..5.
        val hi = (if (parts.size == 2) parts[1].toIntOrNull() else lo)?.takeIf { it in bounds } ?: return null
        // Reversed ranges such as "30-10" are rejected rather than swapped.
        if (lo > hi) return null
        return lo..hi
    }

    /**
     * This is the inverse of parseRange for stored text: 5..5 gives "5" and 10..30 gives "10-30".
     */
    private fun asText(range: IntRange): String =
        if (range.first == range.last) "${range.first}" else "${range.first}-${range.last}"

    /**
     * The finalmask for this connection, or null for none. Subscription mode passes
     * the node's own mask through untouched; preset/custom modes replace the node's TCP
     * fragment entries so the user's strategy wins while leaving the rest of the mask intact.
     */
    fun finalMask(context: Context, subscriptionMask: String, tls: Boolean): JSONObject? {
        val mode = fragMode(context)
        if (mode == FragMode.SUBSCRIPTION) {
            // In subscription mode the node's mask is returned as given, and an empty string means
            // no mask.
            return subscriptionMask.takeIf { it.isNotEmpty() }?.let { JSONObject(it) }
        }
        // Fragmentation targets the TLS ClientHello, so preset/custom only take effect on
        // TLS nodes; everything else keeps the node's mask.
        if (!tls) return subscriptionMask.takeIf { it.isNotEmpty() }?.let { JSONObject(it) }
        // In this path an unparsable subscription mask is replaced by an empty object instead of
        // failing, so the user's fragment entry is still applied.
        val root = subscriptionMask.takeIf { it.isNotEmpty() }?.let {
            runCatching { JSONObject(it) }.getOrNull()
        } ?: JSONObject()
        val tcp = JSONArray()
        val existing = root.optJSONArray("tcp")
        if (existing != null) {
            for (i in 0 until existing.length()) {
                val m = existing.optJSONObject(i) ?: continue
                // Every TCP entry whose type contains "fragment" in any case is dropped; other
                // entries keep their order. For example, a fragment entry plus a noise entry under
                // BALANCED becomes the noise entry followed by the new fragment entry.
                if (!m.optString("type").contains("fragment", ignoreCase = true)) tcp.put(m)
            }
        }
        if (mode != FragMode.OFF) tcp.put(fragmentMask(context, mode))
        if (tcp.length() == 0) root.remove("tcp") else root.put("tcp", tcp)
        return root.takeIf { it.length() != 0 }
    }

    private fun fragmentMask(context: Context, mode: FragMode): JSONObject {
        val length: String
        val delay: String
        val maxSplit: String
        if (mode == FragMode.CUSTOM) {
            length = customLength(context)
            delay = customDelay(context)
            maxSplit = customMaxSplit(context)
        } else {
            // The fallbacks 10..30 and 10..20 apply only when a mode has no ranges; the preset
            // modes in FragMode all set both.
            length = asText(mode.length ?: 10..30)
            delay = asText(mode.delay ?: 10..20)
            // Of the presets, only STRONG sets maxSplit, giving "520". The others omit the key.
            maxSplit = mode.maxSplit?.toString().orEmpty()
        }
        return JSONObject().apply {
            put("type", "fragment")
            put("settings", JSONObject().apply {
                // The entry always targets "tlshello", which matches the TLS-only check in
                // finalMask.
                put("packets", "tlshello")
                put("length", length)
                put("delay", delay)
                if (maxSplit.isNotEmpty()) put("maxSplit", maxSplit)
            })
        }
    }

    // --- block QUIC ---

    /** Default on. */
    fun blockQuic(context: Context): Boolean = prefs(context).getBoolean(P_BLOCK_QUIC, true)

    fun setBlockQuic(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(P_BLOCK_QUIC, enabled).apply()
    }

    // --- app-level keepalive ---

    /**
     * Keepalive interval in seconds; 0 = off (the default). Values outside
     * [KEEPALIVE_CHOICES] read as 0.
     */
    fun keepAliveSec(context: Context): Int =
        prefs(context).getInt(P_KEEPALIVE, 0).let { if (it in KEEPALIVE_CHOICES) it else 0 }

    fun setKeepAliveSec(context: Context, seconds: Int) {
        prefs(context).edit()
            .putInt(P_KEEPALIVE, if (seconds in KEEPALIVE_CHOICES) seconds else 0).apply()
    }

    val KEEPALIVE_CHOICES = listOf(0, 30, 60)

    // --- DNS-over-HTTPS provider ---

    /** Selectable DNS-over-HTTPS resolvers. */
    enum class Doh(val id: String, val label: String, val url: String, val description: String) {
        GOOGLE("google", "Google", "https://dns.google/dns-query",
            "Default · fast and reachable from almost every node"),
        QUAD9("quad9", "Quad9", "https://dns.quad9.net/dns-query",
            "Good alternative if Google is slow on your node"),
        ADGUARD("adguard", "AdGuard", "https://dns.adguard-dns.com/dns-query",
            "Independent network, also blocks ads and trackers"),
        OPENDNS("opendns", "OpenDNS", "https://doh.opendns.com/dns-query",
            "Cisco OpenDNS, a different network from the others"),
        CLOUDFLARE("cloudflare", "Cloudflare", "https://cloudflare-dns.com/dns-query",
            "May time out on nodes that are themselves hosted on Cloudflare");

        companion object {
            /**
             * A missing or unknown id falls back to GOOGLE, so removing the key in resetAll
             * restores that choice.
             */
            fun fromId(id: String?): Doh = entries.firstOrNull { it.id == id } ?: GOOGLE
        }
    }

    fun doh(context: Context): Doh = Doh.fromId(prefs(context).getString(P_DOH, null))

    fun setDoh(context: Context, doh: Doh) {
        prefs(context).edit().putString(P_DOH, doh.id).apply()
    }

    /** "Reset all" — back to stock behavior, subscription defaults. */
    fun resetAll(context: Context) {
        // Removing the keys, rather than writing values, makes every getter return its default:
        // mux off, concurrency 8, subscription fragment mode, QUIC blocked, keepalive 0 and the
        // default DoH.
        prefs(context).edit()
            .remove(P_MUX).remove(P_MUX_CONCURRENCY)
            .remove(P_FRAG_MODE).remove(P_FRAG_LENGTH).remove(P_FRAG_DELAY).remove(P_FRAG_MAX_SPLIT)
            .remove(P_BLOCK_QUIC).remove(P_KEEPALIVE).remove(P_DOH)
            .apply()
        NanaProHealth.clear(context)
    }

    /**
     * SUBSCRIPTION, OFF and CUSTOM carry no ranges, so fragmentMask reads their values elsewhere
     * or never builds an entry for them. The id is the stored preference value, and an unknown id
     * maps to SUBSCRIPTION.
     */
    enum class FragMode(val id: String, val label: String, val description: String, val length: IntRange? = null, val delay: IntRange? = null, val maxSplit: Int? = null) {
        SUBSCRIPTION("subscription", "Subscription default", "Use the fragment the node list ships (recommended)"),
        OFF("off", "Off", "No fragmentation — fastest, but easy for DPI to see the server name"),
        LIGHT("light", "Light", "100–200 bytes, 10–20 ms — low cost, weak filters", 100..200, 10..20),
        BALANCED("balanced", "Balanced", "10–30 bytes, 10–20 ms — good against most filters", 10..30, 10..20),
        STRONG("strong", "Strong", "1–3 bytes, 1–3 ms — hardest to detect, slower handshake", 1..3, 1..3, 520),
        CUSTOM("custom", "Custom", "Set the sizes and delays yourself");

        companion object {
            fun fromId(id: String?) = entries.firstOrNull { it.id == id } ?: SUBSCRIPTION
        }
    }

    /**
     * This default applies only when no concurrency has been saved; a stored value is still
     * clamped to 1..32.
     */
    private const val DEFAULT_MUX_CONCURRENCY = 8
}
