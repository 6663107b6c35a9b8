package com.pelritix.vpn

import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import androidx.security.crypto.EncryptedFile
import androidx.security.crypto.MasterKey
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The server-supplied NanaPro config list.
 *
 * The list is fetched with the session token and handed back by the server only
 * while the account has NanaPro access. On the device it is stored encrypted
 * with an Android-Keystore key, so it is not readable plain text on disk. When
 * the server denies access or the session ends, the cached list is deleted.
 */
object NanaProSubscription {

    private const val TAG = "NanaProSubscription"
    private const val SLOT_PREF = "nanapro_cache_slot"
    private const val ETAG_PREF = "nanapro_etag"
    private const val LAST_COUNT_PREF = "nanapro_last_count"
    private const val LAST_PATHS_PREF = "nanapro_last_paths"
    private const val LAST_CHECK_PREF = "nanapro_last_check"
    private const val LAST_ATTEMPT_PREF = "nanapro_last_attempt"

    // The raw list was once stored as cleartext at <files>/nanapro-configs.txt.
    // Deleted on first touch, not left lying around "just in case".
    private const val LEGACY_CACHE_FILE = "nanapro-configs.txt"

    // Re-check interval once a list is cached.
    private const val MIN_INTERVAL_MS = 5L * 60 * 60 * 1000

    // Check and retry interval while nothing usable is cached yet.
    private const val EMPTY_RETRY_MS = 2L * 60 * 1000

    // How long to wait before re-trying after an attempt once a good list IS cached. A failure only
    // delays a new list, never takes away the old one — the cache is untouched on every error path.
    private const val ATTEMPT_BACKOFF_MS = 20L * 60 * 1000

    private val refreshing = AtomicBoolean(false)

    // Background refresh and an inline startup download must not write the same
    // cache slot at once.
    private val refreshLock = Any()
    private val cacheLock = Any()

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /**
     * 0 when never checked, which makes the next refreshIfDue due.
     */
    fun lastCheckMillis(context: Context): Long = prefs(context).getLong(LAST_CHECK_PREF, 0L)

    /** Node count of the cached list. */
    fun cachedCount(context: Context): Int = prefs(context).getInt(LAST_COUNT_PREF, 0)

    /**
     * Paths the cached list expands to. Falls back to nodes × paths per node
     * when no path count has been recorded.
     */
    fun cachedPathCount(context: Context): Int =
        prefs(context).getInt(LAST_PATHS_PREF, 0)
            .takeIf { it > 0 }
            ?: cachedCount(context) * NanaProEdges.pathsPerNode(context)

    /** Current cached list, decrypted. Empty when none is stored; no network. */
    fun nodes(context: Context): List<ShardNode> {
        val app = context.applicationContext
        migrateLegacy(app)
        // Checked before decrypting, so a revoked account gets an empty list even if a slot file
        // remains.
        if (!NanaProAccess.isAllowed(app)) return emptyList()
        return readCache(app)?.let { NanaProConfigs.parse(it) } ?: emptyList()
    }

    /**
     * Like {@link #nodes()} but, when nothing is cached yet and the caller is not on the
     * main thread, downloads the list right now.
     *
     * When the download fails the result is whatever was already stored. Never fetches
     * when a list exists.
     */
    fun nodesFetchingIfEmpty(context: Context): List<ShardNode> {
        val app = context.applicationContext
        val cached = nodes(app)
        if (cached.isNotEmpty()) {
            return cached
        }
        // Never block the main thread on the download.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return cached
        }
        // Shared with the background refresh, so an inline download and a daemon refresh never run
        // refreshLocked together. refreshLock is always taken before cacheLock, never the other
        // way round.
        synchronized(refreshLock) {
            // Re-check now that we own the lock — a background refresher or a sibling caller could have
            // filled it while we waited.
            nodes(app).takeIf { it.isNotEmpty() }?.let {
                return it
            }
            try {
                refreshLocked(app)
            } catch (e: Exception) {
                ConnectionLog.record("NanaProSubscription inline download failed: ${e.message}")
            }
        }
        // Read again after the lock. If the download failed or was denied, this is whatever is
        // stored, possibly empty.
        return nodes(app)
    }

    /**
     * Refresh on a daemon thread if due, else report the cached count. {@code onDone} gets the
     * resolved node count. Returns immediately; at most one fetch in flight.
     */
    fun refreshIfDue(
        context: Context,
        force: Boolean = false,
        onDone: ((Int) -> Unit)? = null,
    ) {
        val app = context.applicationContext
        migrateLegacy(app)

        // An EMPTY cache re-checks fast, a POPULATED one rarely.
        val checkInterval =
            if (cachedCount(app) > 0) MIN_INTERVAL_MS else EMPTY_RETRY_MS
        val now = System.currentTimeMillis()
        val sinceCheck = now - lastCheckMillis(app)
        // A negative difference, from the clock moving back, falls outside the range and counts as
        // due. With a cached list checked 3 h ago, 3 h < 5 h skips; an empty cache checked 3 min
        // ago is due because 3 min ≥ 2 min.
        if (!force && sinceCheck in 0 until checkInterval) {
            onDone?.invoke(cachedCount(app))
            return
        }

        // Spacing between attempts regardless of outcome: a successful check moves LAST_CHECK_PREF,
        // a failing one must keep the retry from firing on the very next tick.
        val retryInterval =
            if (cachedCount(app) > 0) ATTEMPT_BACKOFF_MS else EMPTY_RETRY_MS
        // With a cached list and a last attempt 10 min ago, 10 < 20 min skips. The stamp is 0
        // after a clear, so the next call is always due.
        val sinceAttempt = now - prefs(app).getLong(LAST_ATTEMPT_PREF, 0L)
        if (!force && sinceAttempt in 0 until retryInterval) {
            onDone?.invoke(cachedCount(app))
            return
        }

        // Only the caller that flips the flag starts a thread. Every other concurrent caller gets
        // the cached count at once instead of waiting.
        if (!refreshing.compareAndSet(false, true)) {
            onDone?.invoke(cachedCount(app))
            return
        }
        Thread({
                val count = try {
                    synchronized(refreshLock) { refreshLocked(app) }
                } catch (e: Exception) {
                    ConnectionLog.record("NanaProSubscription refresh failed: ${e.message}")
                    cachedCount(app)
                } finally {
                    // Reset in finally so a throwing refresh cannot leave the flag set and block
                    // every later refresh. onDone runs after the reset, outside both locks.
                    refreshing.set(false)
                }
                onDone?.invoke(count)
            }, "nanapro-refresh").apply { isDaemon = true }.start()
    }

    /** Drops the cached list and its validators. */
    fun clearCache(context: Context) {
        val app = context.applicationContext
        synchronized(cacheLock) {
            slotFile(app, 0).delete()
            slotFile(app, 1).delete()
            // Also removes a leftover plain-text file in case migrateLegacy has not yet run.
            File(app.filesDir, LEGACY_CACHE_FILE).delete()
            prefs(app)
                .edit()
                .remove(SLOT_PREF)
                .remove(ETAG_PREF)
                .putInt(LAST_COUNT_PREF, 0)
                .putInt(LAST_PATHS_PREF, 0)
                .putLong(LAST_CHECK_PREF, 0L)
                .putLong(LAST_ATTEMPT_PREF, 0L)
                .apply()
        }
    }

    private fun refreshLocked(context: Context): Int {
        val token = SessionManager.getToken(context)
        if (token.isNullOrEmpty()) {
            // No session to be entitled by. Old list must not outlive the account.
            clearCache(context)
            ConnectionLog.record("NanaProSubscription no session — cache cleared")
            return 0
        }

        // Stamped before the request, so a network error, rate limit or discarded answer still
        // spaces the next attempt.
        prefs(context).edit().putLong(LAST_ATTEMPT_PREF, System.currentTimeMillis()).apply()
        val result = AuthApi.fetchNanaProConfigsBlocking(
            token,
            etag = currentEtag(context),
        )

        // A result obtained under one session must not be written under another.
        if (result is AuthApi.NanaProConfigsResult.NotModified ||
            result is AuthApi.NanaProConfigsResult.Updated
        ) {
            // The token may change while the blocking request runs. The answer is dropped without
            // touching the cache, access flag or etag.
            if (!sessionStillCurrent(context, token)) {
                ConnectionLog.record(
                    "NanaProSubscription session changed during the request — answer discarded",
                )
                return cachedCount(context)
            }
        }

        return when (result) {
            is AuthApi.NanaProConfigsResult.Updated -> {
                store(context, token, result.body, result.etag)
            }
            is AuthApi.NanaProConfigsResult.NotModified -> {
                // NotModified moves only the check time. The etag, count and slot stay as stored.
                prefs(context).edit().putLong(LAST_CHECK_PREF, System.currentTimeMillis()).apply()
                NanaProAccess.setAllowed(context, true)
                ConnectionLog.record("NanaProSubscription unchanged")
                cachedCount(context)
            }
            // Both refusals delete the list and record access as denied. Every transient outcome
            // below keeps it.
            AuthApi.NanaProConfigsResult.AccessDenied -> {
                revoke(context, "the server says this account has no NanaPro access")
                0
            }
            AuthApi.NanaProConfigsResult.SessionInvalid -> {
                revoke(context, "the server says the session is no longer valid")
                0
            }
            AuthApi.NanaProConfigsResult.RateLimited -> {
                // Transient; keep the cached list.
                ConnectionLog.record("NanaProSubscription rate limited — keeping the cached list")
                cachedCount(context)
            }
            AuthApi.NanaProConfigsResult.NetworkError -> {
                // Unreachable, not refused.
                ConnectionLog.record(
                    "NanaProSubscription server not reachable — keeping the cached list",
                )
                cachedCount(context)
            }
            AuthApi.NanaProConfigsResult.Unavailable -> {
                // The server could not provide the list; the account is fine, so do NOT revoke and
                // do NOT delete. Keep what we have; the next check takes a republished list.
                ConnectionLog.record(
                    "NanaProSubscription server could not provide the list — keeping the cached list",
                )
                cachedCount(context)
            }
        }
    }

    /** True when [token] is still the current session token. */
    private fun sessionStillCurrent(context: Context, token: String): Boolean =
        SessionManager.getToken(context) == token

    private fun store(context: Context, token: String, body: String, etag: String): Int {
        // The server handed over a list, so access is granted.
        NanaProAccess.setAllowed(context, true)

        val nodes = NanaProConfigs.parse(body)
        // Never destroy usable state. A republish that parses to nothing keeps the previous
        // list and its etag, so the next refresh asks again instead of trusting a bad copy.
        if (nodes.isEmpty()) {
            // The etag is not replaced, so the next request fetches the full list again.
            ConnectionLog.record("NanaProSubscription list parsed to 0 nodes — keeping previous cache")
            return cachedCount(context)
        }

        // Also false when the session changed between the fetch and the write.
        if (!writeCache(context, token, body)) {
            ConnectionLog.record(
                "NanaProSubscription could not store the list — keeping previous cache",
            )
            return cachedCount(context)
        }
        // Stored so that cachedPathCount need not expand the list again.
        val paths = NanaProEdges.expand(context, nodes).size
        prefs(context)
            .edit()
            .putString(ETAG_PREF, etag)
            .putLong(LAST_CHECK_PREF, System.currentTimeMillis())
            .putInt(LAST_COUNT_PREF, nodes.size)
            .putInt(LAST_PATHS_PREF, paths)
            .apply()
        ConnectionLog.record("NanaProSubscription updated — ${nodes.size} nodes, $paths paths")
        return nodes.size
    }

    private fun revoke(context: Context, why: String) {
        // clearCache zeroes the check stamp, so the stamp is written after it. Without the stamp,
        // an empty cache with a zero stamp would re-check on the very next call.
        clearCache(context)
        // After this, nodes() returns empty until an Updated or NotModified answer sets access
        // back to true.
        NanaProAccess.setAllowed(context, false)
        prefs(context).edit().putLong(LAST_CHECK_PREF, System.currentTimeMillis()).apply()
        ConnectionLog.record("NanaProSubscription $why — cached list deleted")
    }

    private fun currentEtag(context: Context): String? =
        prefs(context).getString(ETAG_PREF, null).takeUnless { it.isNullOrBlank() }
            ?.takeIf { readCache(context) != null }

    // ---- cache ---------------------------------------------------------------
    //
    // Two encrypted slots, never one. The pref names the live slot: the new list is
    // written to the other slot, the pref is committed, and only then is the old
    // slot deleted. The cache can never be caught half-written into its only copy.

    private fun slotFile(context: Context, slot: Int) =
        File(context.filesDir, "nanapro-cache-$slot.enc")

    /** A fresh EncryptedFile per call, keyed by the app's AES-256-GCM master key. */
    private fun encrypted(context: Context, file: File): EncryptedFile {
        val app = context.applicationContext
        val key = MasterKey.Builder(app)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        return EncryptedFile.Builder(
            app,
            file,
            key,
            EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB,
        ).build()
    }

    /**
     * Whatever is readable right now. Null when nothing is stored OR the slot
     * cannot be read: a cache that fails to decrypt is treated as absent, so
     * the caller's refresh rewrites it instead of every reader throwing.
     */
    private fun readCache(context: Context): String? {
        // Reads share the lock with writeCache, so a read never sees the pref between the flip and
        // the old slot's deletion.
        synchronized(cacheLock) {
            // A missing or out-of-range pref means nothing is stored.
            val slot = prefs(context).getInt(SLOT_PREF, -1)
                .takeIf { it in 0..1 } ?: return null
            val file = slotFile(context, slot).takeIf { it.exists() } ?: return null
            return try {
                encrypted(context, file).openFileInput().use { stream ->
                    stream.readBytes().toString(Charsets.UTF_8)
                }
            } catch (e: Exception) {
                ConnectionLog.record(
                    "NanaProSubscription cached list unreadable: ${e.javaClass.simpleName}",
                )
                null
            }
        }
    }

    /**
     * Stores [body] in the slot the pref does not name, then flips the pref in
     * one {@code commit()}. Flipping after the new slot is *written* is the
     * property: at every instant the named slot is a complete, valid list.
     * Returns false and leaves the old cache untouched on any failure, or when
     * the session changed.
     */
    private fun writeCache(context: Context, token: String, body: String): Boolean {
        synchronized(cacheLock) {
            if (!sessionStillCurrent(context, token)) {
                return false
            }
            val prefs = prefs(context)
            val live = prefs.getInt(SLOT_PREF, -1)
            // With no live slot (pref -1), the spare is 0.
            val spare = if (live == 0) 1 else 0
            val target = slotFile(context, spare)
            // EncryptedFile refuses to overwrite an existing file. The target is
            // always the slot no reader can currently name.
            target.delete()
            try {
                encrypted(context, target).openFileOutput().use { stream ->
                    stream.write(body.toByteArray(Charsets.UTF_8))
                }
            } catch (e: Exception) {
                // A partly written target is removed so the next write does not hit an existing
                // file.
                target.delete()
                ConnectionLog.record("NanaProSubscription writing the list failed: ${e.javaClass.simpleName}")
                return false
            }
            // commit(), not apply(): a reader that catches the write must see the
            // new slot's contents, never a flip it raced past.
            prefs.edit().putInt(SLOT_PREF, spare).commit()
            // Only now may the old copy go. Crashing before this leaves an orphan
            // on disk; it cannot break reads, and the next refresh writes onto it.
            if (live in 0..1) {
                // Skipped when no slot was live before, since there is no old copy to remove.
                slotFile(context, live).delete()
            }
            return true
        }
    }

    /**
     * Upgrade path for the release that stored this list as plain text: the
     * cleartext file is deleted rather than migrated, and the counters reset.
     */
    private fun migrateLegacy(context: Context) {
        val legacy = File(context.filesDir, LEGACY_CACHE_FILE)
        if (!legacy.exists()) {
            return
        }
        // Only the check stamp is reset, to 0, so the next refreshIfDue is due whatever the
        // backoff.
        legacy.delete()
        prefs(context)
            .edit()
            .remove(ETAG_PREF)
            .putInt(LAST_COUNT_PREF, 0)
            .putInt(LAST_PATHS_PREF, 0)
            .putLong(LAST_CHECK_PREF, 0L)
            .apply()
        ConnectionLog.record("NanaProSubscription removed the old plain-text list")
    }
}
