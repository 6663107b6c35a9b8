package com.pelritix.vpn

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Optional Tor bridge-line refresh from a single fixed HTTPS endpoint.
 *
 * Behaviour:
 *  - only ever contacts [manifestUrl], and only when it is a non-blank https URL
 *  - short timeouts, no redirects, bounded response size
 *  - the returned lines are sanitized per line before use (see [sanitizeLine])
 *  - in-memory cache backed by a file so it survives process restart;
 *    built-in lines passed to [linesFor] remain the fallback
 */
object TorBridgeRefresh {
    /** The "MANIFEST_URL" setting; empty by default, which disables the refresh. */
    private fun manifestUrl(context: Context): String =
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("MANIFEST_URL", "").orEmpty()

    private const val CONNECT_TIMEOUT_MS = 8_000
    private const val READ_TIMEOUT_MS = 8_000
    private const val MAX_BODY_BYTES = 64 * 1024

    // The cached manifest is considered stale after MAX_AGE_MS; fetch
    // attempts are spaced at least RETRY_BACKOFF_MS apart.
    private const val MAX_AGE_MS = 12L * 60 * 60 * 1000
    private const val RETRY_BACKOFF_MS = 30L * 60 * 1000

    private const val CACHE_FILE = "bridge_manifest.json"

    /** Manifest keys this refresh understands. */
    private val KNOWN_TRANSPORTS = setOf("obfs4", "meek_lite", "webtunnel", "snowflake", "snowflake_amp")

    /** Transport keywords accepted as a line's first word (lowercase). */
    private val LINE_KEYWORDS = setOf("obfs4", "meek_lite", "webtunnel", "snowflake")

    /** Host forms accepted as a line's first word: IPv4 or bracketed IPv6, optionally followed by ":port". */
    private val IPV4 = Regex("""^\d{1,3}(?:\.\d{1,3}){3}$""")
    private val IPV6_BRACKETED = Regex("""^\[[0-9a-fA-F:.]+]$""")

    @Volatile private var cache: Map<String, List<String>> = emptyMap()
    @Volatile private var loadedFromDisk = false
    @Volatile private var lastAttemptMs = 0L

    /**
     * Loads the cached manifest from disk once, then fetches a new manifest if
     * the cache file is missing or older than [MAX_AGE_MS], at most once per
     * [RETRY_BACKOFF_MS]. A no-op unless [manifestUrl] is set.
     */
    fun refreshIfStale(context: Context) {
        val manifestUrl = manifestUrl(context)
        if (manifestUrl.isBlank() || !manifestUrl.startsWith("https://", ignoreCase = true)) return
        val cacheFile = File(context.filesDir, CACHE_FILE)
        if (!loadedFromDisk) {
            runCatching { if (cacheFile.exists()) parse(cacheFile.readText())?.let { cache = it } }
            // This is set even when reading fails, so the disk load is tried once per process.
            loadedFromDisk = true
        }
        // Freshness comes from the file's mtime, which writeText refreshes. If that write fails,
        // the file stays stale and only the backoff limits refetching.
        val fresh = cacheFile.exists() && System.currentTimeMillis() - cacheFile.lastModified() < MAX_AGE_MS
        if (fresh || System.currentTimeMillis() - lastAttemptMs < RETRY_BACKOFF_MS) return
        // This is set before fetching, so failed or rejected fetches also wait 30 minutes
        // (1,800,000 ms) before the next try.
        lastAttemptMs = System.currentTimeMillis()
        val body = fetch(manifestUrl) ?: return
        val manifest = parse(body)
        if (manifest == null) {
            ConnectionLog.record("TorBridgeRefresh manifest fetched but failed validation; keeping previous cache")
            return
        }
        cache = manifest
        // The raw body is stored, so it is parsed and sanitized again on the next load.
        runCatching { cacheFile.writeText(body) }
        ConnectionLog.record(
            "TorBridgeRefresh refreshed: ${manifest.entries.joinToString(", ") { "${it.key}=${it.value.size}" }}",
        )
    }

    /**
     * Lines a transport should use: cached fresh lines when a refresh has
     * succeeded, otherwise the built-in ones. Already includes built-ins as
     * the tail, so callers never need to merge.
     */
    fun linesFor(transport: String, builtIn: List<String>): List<String> =
        (cache[transport].orEmpty() + builtIn).distinct()

    // --- fetch ---

    private fun fetch(urlStr: String): String? = runCatching {
        val conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = READ_TIMEOUT_MS
            requestMethod = "GET"
            instanceFollowRedirects = false
        }
        try {
            // Redirects are off, so a 3xx response also ends up here as null.
            if (conn.responseCode != 200) return@runCatching null
            conn.inputStream.use { readBounded(it) }
        } finally {
            conn.disconnect()
        }
    }.getOrElse {
        ConnectionLog.record("TorBridgeRefresh fetch failed: ${it.message}")
        null
    }

    private fun readBounded(input: InputStream): String {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(8192)
        var total = 0
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            total += n
            // The check runs before writing, so the buffer never holds more than 65,536 bytes. The
            // exception is caught in fetch, which logs it and returns null.
            if (total > MAX_BODY_BYTES) throw java.io.IOException("manifest exceeds $MAX_BODY_BYTES bytes")
            out.write(buf, 0, n)
        }
        return out.toString("UTF-8")
    }

    // --- parse + sanitize ---

    private fun parse(body: String): Map<String, List<String>>? = runCatching {
        val json = JSONObject(body)
        val out = mutableMapOf<String, List<String>>()
        for (transport in KNOWN_TRANSPORTS) {
            val arr = json.optJSONArray(transport) ?: continue
            // Lines under "snowflake_amp" must start with "snowflake", but they stay stored under
            // the "snowflake_amp" key.
            val canonical = if (transport == "snowflake_amp") "snowflake" else transport
            val lines = (0 until arr.length())
                .mapNotNull { arr.opt(it) as? String }
                .mapNotNull { sanitizeLine(it) }
                .filter { it.substringBefore(' ').lowercase() == canonical }
            if (lines.isNotEmpty()) out[transport] = lines
        }
        // A manifest that yields no usable line counts as invalid, and the caller keeps the
        // previous cache.
        if (out.isEmpty()) null else out
    }.getOrNull()

    /**
     * A bridge line only survives if it is a single, length-bounded line whose
     * first word is a known transport keyword or an IPv4 / bracketed IPv6
     * host (optionally with a port), and whose SOCKS arguments stay within
     * the size limit.
     */
    private fun sanitizeLine(raw: String): String? {
        val line = raw.trim()
        if (line.isEmpty() || line.length > 500) return null
        if (line.any { it == '\n' || it == '\r' }) return null // no multi-line injection
        if (TorBridges.socksArgsLength(line) > 510) return null
        val first = line.substringBefore(' ').lowercase()
        // substringBeforeLast(':') strips a port, so "[::1]:443" checks as "[::1]". A bare "[::1]"
        // would cut to "[:", hence the extra whole-word checks.
        if (first !in LINE_KEYWORDS && !IPV4.matches(first.substringBeforeLast(':')) &&
            !IPV6_BRACKETED.matches(first.substringBeforeLast(':')) &&
            !IPV4.matches(first) && !IPV6_BRACKETED.matches(first)
        ) return null
        return line
    }
}
