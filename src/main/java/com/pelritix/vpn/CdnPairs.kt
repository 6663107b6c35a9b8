package com.pelritix.vpn

import android.content.Context

/**
 * CDN-matched fronting pairs (IP, SNI, CDN name and host names), persisted in the profile's
 * preferences as one tab-separated line per pair.
 */
internal object CdnPairs {

    data class CdnPair(val ip: String, val sni: String, val cdn: String, val names: List<String>)

    fun load(c: Context): List<CdnPair> {
        /**
         * A failed read is treated like no stored pairs and gives an empty list.
         */
        val raw = try { c.profiled().getString("quavinor_cdn_pairs", null) } catch (_: Throwable) { null }
        return (raw ?: "").lineSequence().mapNotNull { line ->
            val f = line.split('\t')
            // Lines with fewer than two fields or a blank IP are skipped. A missing CDN or names
            // field becomes empty.
            if (f.size < 2 || f[0].isBlank()) null
            else CdnPair(f[0], f[1], f.getOrElse(2) { "" }, f.getOrElse(3) { "" }.split(',').filter { it.isNotBlank() })
        }.toList()
    }

    fun save(c: Context, pairs: List<CdnPair>) {
        // The first pair per IP wins. At most 200 pairs are kept, each with up to 8 names.
        val blob = pairs.distinctBy { it.ip }.take(200)
            .joinToString("\n") { listOf(it.ip, it.sni, it.cdn, it.names.take(8).joinToString(",")).joinToString("\t") }
        try { c.profiled().edit().putString("quavinor_cdn_pairs", blob).apply() } catch (_: Throwable) {}
    }
}
