package com.pelritix.vpn

import android.content.Context
import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URI
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Keeps a roster of ECH-capable "domain+resolver" pairs. Each candidate's HTTPS (type 65) record is
 * queried in the background; pairs whose answer carries an ECHConfigList are cached (in memory and in
 * the profile preferences) for [MAX_AGE_MS] and handed out by [substitutePair] and [freshApiEch].
 */
object EchEndpointRoster {

    // "domain+resolver" pairs; the resolver is either udp://host[:port] or an https:// DoH URL.
    val CANDIDATES: List<String> = listOf(
        "cloudflare-ech.com+udp://1.1.1.1",
        "cloudflare-ech.com+https://8.8.8.8/dns-query",
        "crypto.cloudflare.com+udp://1.1.1.1",
        "cloudflare-ech.com+udp://45.90.28.0",
        "cloudflare-ech.com+udp://185.228.168.9",
        "cloudflare-ech.com+udp://64.6.65.6",
        "cloudflare-ech.com+udp://76.76.2.0",
        "miraheze.org+udp://1.1.1.1",
        "tgju.org+udp://1.1.1.1",
        "iranva.ir+udp://1.1.1.1",
        "cloudflare-ech.com+udp://185.228.169.9",
        "",
    )

    private const val PREF = "ech_roster_live"
    private const val MAX_AGE_MS = 30L * 60 * 1000
    private const val UDP_TIMEOUT_MS = 2500
    private const val DNS_PORT = 53
    private const val CF_ECH_DOMAIN = "cloudflare-ech.com"

    @Volatile private var cache: Cache? = null
    private val probing = AtomicBoolean(false)
    private val rng = SecureRandom()

    private data class Verified(val spec: String, val ech: String, val ts: Long)
    private data class Cache(val verified: List<Verified>, val freshKey: String?, val ts: Long)

    private fun parts(spec: String): Pair<String, String>? {
        val i = spec.indexOf('+')
        return if (i > 0 && i < spec.length - 1) spec.substring(0, i) to spec.substring(i + 1) else null
    }

    /**
     * Returns the first verified spec whose domain matches the requested one (or the first verified
     * spec of any domain when none matches). Returns [requested] unchanged when nothing is cached,
     * and "" when [requested] is null.
     */
    fun substitutePair(context: Context, requested: String?): String {
        if (requested.isNullOrBlank() || parts(requested) == null) return requested ?: ""
        ensureCache(context)
        val c = cache ?: return requested    // cold → unchanged
        val dom = parts(requested)!!.first.lowercase()
        val same = c.verified.filter { parts(it.spec)?.first?.lowercase() == dom }
        val best = (if (same.isNotEmpty()) same else c.verified).firstOrNull()
        return best?.spec ?: requested
    }

    /** The ECHConfigList verified for [CF_ECH_DOMAIN], if any. */
    fun freshApiEch(context: Context): String? {
        ensureCache(context); return cache?.freshKey
    }

    /**
     * Background-refresh trigger (never blocks). Does nothing while the cache is younger than
     * [MAX_AGE_MS] or another probe is already running.
     */
    fun maybeProbe(context: Context) {
        ensureCache(context)
        val c = cache
        if (c != null && (System.currentTimeMillis() - c.ts) < MAX_AGE_MS) return
        if (!probing.compareAndSet(false, true)) return
        Thread({
            try {
                val specs = candidates(context)
                val fresh = runProbe(specs)
                cache = fresh
                persist(context, fresh)
                ConnectionLog.record(
                    "ECH roster: probed ${specs.size} pair(s) → " +
                        if (fresh.verified.isEmpty()) "none verified (keep legacy)"
                        else fresh.verified.joinToString(" | ") { it.spec },
                )
            } catch (e: Exception) {
                ConnectionLog.record("ECH roster: probe cycle failed — " + (e.message ?: "unknown"))
            } finally {
                probing.set(false)
            }
        }, "ech-roster-probe").apply { isDaemon = true; start() }
    }

    // ── Probe engine ────────────────────────────────────────────────────────────

    /** The pairs to probe: the "ech_roster_candidates" setting (one spec a line), else [CANDIDATES]. */
    private fun candidates(context: Context): List<String> =
        context.getSharedPreferences("settings", Context.MODE_PRIVATE)
            .getString("ech_roster_candidates", null)?.lines()?.map { it.trim() } ?: CANDIDATES

    private fun runProbe(candidates: List<String>): Cache {
        val pool = Executors.newFixedThreadPool(4)
        val futs = candidates.indices.map { i ->
            pool.submit(Callable {
                val pr = parts(candidates[i]) ?: return@Callable null
                val e = probePair(pr.first, pr.second) ?: return@Callable null
                Verified(candidates[i], e, System.currentTimeMillis())
            })
        }
        pool.shutdown()
        val verified = futs.mapNotNull { f -> try { f.get() } catch (e: Exception) { null } }
        val top = verified.firstOrNull { parts(it.spec)?.first?.lowercase(Locale.ROOT) == CF_ECH_DOMAIN }
        return Cache(verified, top?.ech, System.currentTimeMillis())
    }

    /** Returns the base64 ECHConfigList served for [domain] by [resolver], or null. */
    private fun probePair(domain: String, resolver: String): String? {
        return try {
            val query = buildDnsQuery(domain)
            val resp = when {
                resolver.startsWith("udp://", true) ->
                    udpExchange(resolver.removePrefix("udp://").trim(), query)
                resolver.startsWith("https://", true) -> dohExchange(resolver, query)
                else -> null
            } ?: return null
            extractEch(resp)
        } catch (e: Exception) {
            null
        }
    }

    // ── UDP/DoH DNS helpers ──────────────────────────────────────────────────────

    private fun udpExchange(hostPort: String, query: ByteArray): ByteArray? {
        val host = hostPort.substringBefore(':').trim()
        val port = hostPort.substringAfter(':', DNS_PORT.toString()).toIntOrNull() ?: DNS_PORT
        if (host.isEmpty()) return null
        return DatagramSocket().use { sock ->
            val addr = InetAddress.getByName(host)
            sock.connect(addr, port)                               // only accept replies from the resolver
            sock.send(DatagramPacket(query, query.size, addr, port))
            val buf = ByteArray(4096)
            val deadline = System.currentTimeMillis() + UDP_TIMEOUT_MS
            var answer: ByteArray? = null
            while (answer == null) {
                val left = deadline - System.currentTimeMillis()
                if (left <= 0) break
                sock.soTimeout = left.toInt()
                val pkt = DatagramPacket(buf, buf.size)
                sock.receive(pkt)
                if (isReplyTo(query, buf, pkt.length)) answer = buf.copyOf(pkt.length)
            }
            answer
        }
    }

    /** True when [len] bytes of [resp] form a response carrying the transaction ID of [query]. */
    private fun isReplyTo(query: ByteArray, resp: ByteArray, len: Int): Boolean =
        len >= 12 && resp[0] == query[0] && resp[1] == query[1] && (resp[2].toInt() and 0x80) != 0

    private fun dohExchange(url: String, query: ByteArray): ByteArray? {
        val conn = URI(url).toURL().openConnection() as HttpURLConnection
        conn.connectTimeout = UDP_TIMEOUT_MS
        conn.readTimeout = UDP_TIMEOUT_MS
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/dns-message")
        conn.setRequestProperty("Accept", "application/dns-message")
        conn.outputStream.use { it.write(query); it.flush() }
        return try {
            if (conn.responseCode in 200..299) conn.inputStream.readBytes() else null
        } finally { conn.disconnect() }
    }

    /** DNS query for `domain` with QTYPE 65 (HTTPS, carries the ECHConfigList). */
    private fun buildDnsQuery(domain: String): ByteArray {
        val b = ByteArrayOutputStream()
        val id = ByteArray(2).also { rng.nextBytes(it) }
        b.write(id)                                                // random transaction ID
        b.write(0x01); b.write(0x00)                               // flags: recursion desired
        b.write(0x00); b.write(0x01)                               // QDCOUNT = 1
        b.write(0x00); b.write(0x00)                               // ANCOUNT 0
        b.write(0x00); b.write(0x00)                               // NSCOUNT 0
        b.write(0x00); b.write(0x00)                               // ARCOUNT 0
        for (label in domain.split('.')) {
            val bytes = label.toByteArray(Charsets.US_ASCII)
            b.write(bytes.size); b.write(bytes)
        }
        b.write(0x00)                                              // QNAME root terminator
        b.write(0x00); b.write(65)                                 // QTYPE = HTTPS(65)
        b.write(0x00); b.write(0x01)                               // QCLASS = IN
        return b.toByteArray()
    }

    /** Walks the answer section, collects the base64 ECHConfigLists (SvcParamKey 5) of type-65 records and returns the first. */
    private fun extractEch(resp: ByteArray): String? {
        if (resp.size < 12) return null
        val qd = ((resp[4].toInt() and 0xff) shl 8) or (resp[5].toInt() and 0xff)
        val an = ((resp[6].toInt() and 0xff) shl 8) or (resp[7].toInt() and 0xff)
        var off = 12
        repeat(qd) { off = skipName(resp, off) + 4 }               // QNAME + QTYPE + QCLASS
        val seen = java.util.LinkedHashSet<String>()
        var i = 0
        while (i < an) {
            off = skipName(resp, off)
            // truncated — return the first config collected so far, as for a whole answer
            if (off + 10 > resp.size) return seen.firstOrNull()
            val type = ((resp[off].toInt() and 0xff) shl 8) or (resp[off + 1].toInt() and 0xff)
            val rdlen = ((resp[off + 8].toInt() and 0xff) shl 8) or (resp[off + 9].toInt() and 0xff)
            val rd = off + 10
            if (type == 65 && rdlen > 4) {
                var p = rd + 2                                     // skip SvcPriority
                p = skipName(resp, p)                              // skip TargetName
                while (p + 4 <= rd + rdlen) {
                    val key = ((resp[p].toInt() and 0xff) shl 8) or (resp[p + 1].toInt() and 0xff)
                    val vlen = ((resp[p + 2].toInt() and 0xff) shl 8) or (resp[p + 3].toInt() and 0xff)
                    p += 4
                    if (p + vlen > rd + rdlen) break
                    if (key == 5 && vlen > 0) {
                        seen += Base64.encodeToString(resp.copyOfRange(p, p + vlen), Base64.NO_WRAP)
                    }
                    p += vlen
                }
            }
            off = rd + rdlen; i++
        }
        return seen.firstOrNull()
    }

    /** Advance past a (possibly compressed) DNS name; returns the offset just after it. */
    private fun skipName(msg: ByteArray, start: Int): Int {
        var i = start
        while (i < msg.size) {
            val len = msg[i].toInt() and 0xff
            when {
                len == 0 -> return i + 1
                len >= 0xc0 -> return i + 2                        // compression pointer
                else -> i += 1 + len
            }
        }
        return i
    }

    // ── Cache persistence ─────────────────────────────────────────────────────────

    private fun ensureCache(context: Context) {
        if (cache != null) return
        synchronized(this) {
            if (cache != null) return
            try {
                val prefs = profiled(context)
                val raw = prefs.getString(PREF, null) ?: return
                val o = JSONObject(raw)
                val arr = o.optJSONArray("verified") ?: return
                val list = ArrayList<Verified>(arr.length())
                for (i in 0 until arr.length()) {
                    val e = arr.optJSONObject(i) ?: continue
                    val spec = e.optString("spec"); val ech = e.optString("ech")
                    if (spec.isEmpty() || ech.isEmpty()) continue
                    list.add(Verified(spec, ech, e.optLong("ts")))
                }
                if (list.isEmpty()) return
                val fresh = list.firstOrNull { parts(it.spec)?.first?.lowercase() == CF_ECH_DOMAIN }?.ech
                cache = Cache(list, fresh, o.optLong("ts"))
            } catch (e: Exception) { /* corrupt → miss */ }
        }
    }

    private fun persist(context: Context, c: Cache) {
        try {
            val arr = JSONArray()
            c.verified.forEach { arr.put(JSONObject().put("spec", it.spec).put("ech", it.ech).put("ts", it.ts)) }
            val o = JSONObject().put("verified", arr).put("ts", c.ts)
            profiled(context).edit().putString(PREF, o.toString()).commit()
        } catch (e: Exception) { /* non-fatal */ }
    }
}
