/*
 * Obtains a fresh Warp identity for one protocol by running the native engine in registration mode
 * and waiting for it to write the identity file(s) into the app's files directory. Each fetch path
 * first renames the existing target files to a .warp-bak copy, builds an AETHER_* environment,
 * applies it through NativeCore and starts the engine. It then polls the files until they hold
 * every required key, the engine exits, the watchdog expires or a cancel arrives. The engine is
 * stopped after the poll ends; on success the backups are deleted, otherwise restore puts the
 * previous files back. The three entry points differ in how the engine reaches registration: an
 * ECH config, no extra route, or a SHARD SOCKS listener used as upstream, which may come from a
 * fast race over cached nodes.
 */
package com.pelritix.vpn

import android.content.Context
import android.os.SystemClock
import android.util.Log
import java.io.File
import java.io.FileNotFoundException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONException

/**
 * The only mutable state shared between calls is the cancel flag and the generation counter; every
 * other value lives inside a single fetch call.
 */
object WarpIdentityFetcher {

    private const val TAG = "WarpIdentity"
    /**
     * Appended to an identity file's name to form its backup, e.g. aether.toml becomes
     * aether.toml.warp-bak; recover looks for exactly this name on the next fetch.
     */
    private const val BACKUP_SUFFIX = ".warp-bak"

    /**
     * Set by cancel and cleared by beginFetch; it only feeds wasCancelled, while the poll loops
     * stop on the generation check in cancelled.
     */
    @Volatile private var cancelRequested = false
    /**
     * Generation counter: each cancel bumps it, and a running fetch treats any change from the
     * value it read at start as a cancel.
     */
    private val requestGen = AtomicInteger(0)

    /**
     * True only while the native engine is not running, the same condition every fetch checks
     * before touching any file.
     */
    fun canRun(): Boolean {
        return !NativeCore.isRunning()
    }

    /**
     * Builds a diagnostic reason for targetState: null when the file holds every required key,
     * "file-not-found" when it cannot be read, otherwise e.g. "missing=cert_pem,key_pem" for a
     * MASQUE file that has only the WireGuard keys. It checks the same keys as complete does.
     */
    private fun whyIncomplete(file: File, masque: Boolean): String? {
        // Any read error, not only a missing file, is reported as file-not-found.
        val t = try { file.readText() } catch (_: Throwable) { null } ?: return "file-not-found"
        val missing = mutableListOf<String>()
        if (!hasValue(t, "device_id")) missing.add("device_id")
        if (!hasValue(t, "wg_private_key")) missing.add("wg_private_key")
        if (!hasValue(t, "wg_peer_public_key")) missing.add("wg_peer_public_key")
        if (masque) {
            if (!hasValue(t, "cert_pem")) missing.add("cert_pem")
            if (!hasValue(t, "key_pem")) missing.add("key_pem")
        }
        return if (missing.isEmpty()) null else "missing=" + missing.joinToString(",")
    }

    /**
     * One-line status used in the log, e.g. "aether.toml=512B ok", "aether-masque.toml=300B
     * (missing=key_pem)" or "aether.toml=absent".
     */
    private fun targetState(file: File, masque: Boolean): String {
        if (!file.exists()) return "${file.name}=absent"
        val missing = whyIncomplete(file, masque)
        return "${file.name}=${file.length()}B${if (missing == null) " ok" else " ($missing)"}"
    }

    /**
     * Engine variables that a registration run must not inherit from an earlier tunnel session;
     * sanitizeAndApplyEnv clears each one that the new environment does not set. The list holds 39
     * names.
     */
    private val TUNNEL_ENV_KEYS = listOf(
        "AETHER_REGISTER", "AETHER_QUICK_RECONNECT", "AETHER_STATS", "AETHER_STATS_SECS",
        "AETHER_SCAN", "AETHER_IP", "AETHER_NOIZE", "AETHER_PERF_PROFILE",
        "AETHER_SCAN_CIDRS_V4", "AETHER_SCAN_CIDRS_V6", "AETHER_WG_PORTS", "AETHER_PTECH_SCAN",
        "AETHER_PEER", "AETHER_WG_PEER", "AETHER_WIW_INNER_PEER", "AETHER_MIM_INNER_PEER",
        "AETHER_MASQUE_HTTP2", "AETHER_MASQUE_SNI", "AETHER_MASQUE_H2_FRAGMENT",
        "AETHER_MASQUE_H2_FRAGMENT_SNI", "AETHER_MASQUE_MTU", "AETHER_WG_MTU",
        "AETHER_HTTP_PROXY", "AETHER_GOOL_MODE", "AETHER_TLS_GROUPS", "AETHER_TLS_CIPHERS",
        "AETHER_DNS", "AETHER_ROUTE_BLOCK", "AETHER_ROUTE_DIRECT",
        "AETHER_TEAM", "AETHER_ACCESS_CLIENT_ID", "AETHER_ACCESS_CLIENT_SECRET",
        "AETHER_ACCESS_TOKEN", "AETHER_ACCESS_EMAIL", "AETHER_ACCESS_GATEWAY",
        "AETHER_ECH", "AETHER_ECH_DNS", "AETHER_ECH_DOMAIN", "AETHER_API_ECH",
        "AETHER_UPSTREAM"
    )

    /**
     * Clears every TUNNEL_ENV_KEYS entry absent from out, then sets every pair in out, and returns
     * how many were cleared. With buildEnv's output only AETHER_REGISTER and AETHER_API_ECH are in
     * the list, so 37 of the 39 are cleared; buildEnvPlain's output leaves 38 cleared. Keys
     * outside the list, such as AETHER_CONFIG, are only ever set here.
     */
    private fun sanitizeAndApplyEnv(context: Context, out: Map<String, String>): Int {
        var cleared = 0
        for (k in TUNNEL_ENV_KEYS) {
            if (!out.containsKey(k)) {
                NativeCore.clearEnv(k)
                cleared++
            }
        }
        // Setting runs after clearing, so every key present in out ends up with its new value.
        for ((k, v) in out) NativeCore.setEnv(k, v)
        // These two flags only describe the environment in the log line; they do not change what
        // was applied.
        val ech = if (out.containsKey("AETHER_API_ECH")) "ech=on" else "ech=off"
        val upstream = if (out["AETHER_UPSTREAM"] != null) "upstream=shard" else "upstream=none"
        ConnectionLog.record("Warp Identity: stage ok — env set (${out.size} keys, $cleared tunnel carry-overs cleared; proto=${out["AETHER_PROTOCOL"]} register=${out["AETHER_REGISTER"]} $ech $upstream)")
        return cleared
    }

    /**
     * Bumping the generation makes the cancelled check in a running fetch return true on its next
     * pass, which ends the poll and leads to stop and restore. A fetch started afterwards reads
     * the new generation and is unaffected by this cancel.
     */
    fun cancel(reason: String = "user tapped PROVISIONING while a fetch was running") {
        cancelRequested = true
        requestGen.incrementAndGet()
        ConnectionLog.record("Warp Identity: cancel requested — $reason")
    }

    /**
     * Reports the flag until the next fetch begins, so it says a cancel happened since then, not
     * whether a particular fetch was actually cut short.
     */
    fun wasCancelled(): Boolean = cancelRequested

    /**
     * Must be the first step of every fetch: it resets the flag and returns the token that
     * cancelled compares against.
     */
    private fun beginFetch(): Int {
        cancelRequested = false
        return requestGen.get()
    }

    /**
     * Example: a fetch starts at generation 3 and cancel raises the counter to 4, so cancelled(3)
     * is true from then on.
     */
    private fun cancelled(tok: Int): Boolean = requestGen.get() != tok

    /**
     * ECH path. Returns true only when every target file ends up complete. On false, each file
     * that existed before is back in place. A Throwable that is not an Exception is rethrown, but
     * only after the files are restored.
     */
    fun fetch(context: Context, protocol: String): Boolean {
      val tok = beginFetch()
      // Refuses while the engine runs, before any file is moved, since the fetch itself starts and
      // stops that same engine.
      if (NativeCore.isRunning()) {
        Log.w(TAG, "tunnel is running — disconnect before fetching identity")
        ConnectionLog.record("Warp Identity: tunnel is running — disconnect first")
        return false
      }
      val dir = context.filesDir
        val norm = protocol.lowercase()
        // MASQUE and MASQUE-in-MASQUE identities must also carry cert_pem and key_pem; the gool
        // variants use the WireGuard files and key set.
        val masque = norm in setOf("masque", "mim", "masque-in-masque", "masque over masque")
        // Unknown names give an empty list, so they are rejected before anything is moved or
        // started. Example: "mim" targets aether-masque.toml and aether-masque-secondary.toml.
        val targets = identityFiles(dir, norm)
        if (targets.isEmpty()) {
            Log.w(TAG, "unknown protocol $protocol")
            return false
        }

        // Let the ECH roster probe its endpoints if it wants to.
        EchEndpointRoster.maybeProbe(context)

        // ── Stage A: quiesce only the target identity file(s) for this protocol ──
        ConnectionLog.record("Warp Identity: stage A — file quiesce for $protocol")
        // Resolves backups left by an earlier run that stopped mid-fetch, before this run deletes
        // and recreates backups for its own targets.
        recover(dir)
        // Only files actually renamed go here; restore and the success cleanup walk this list.
        val moved = mutableListOf<File>()
        for (f in targets) {
            // A missing target means a fresh registration with nothing to set aside.
            if (!f.exists()) continue
            val bak = backupOf(f)
            bak.delete()
            // On a failed rename the files already moved are put back and nothing is started.
            if (!f.renameTo(bak)) {
                Log.e(TAG, "could not set ${f.name} aside")
                ConnectionLog.record("Warp Identity: stage A failed — could not set ${f.name} aside")
                restore(moved)
                return false
            }
            moved.add(f)
            // The state string lists every target after this rename, so the file just moved shows
            // as absent.
            ConnectionLog.record("Warp Identity: stage A — moved aside ${f.name} (${targets.joinToString(" | ") { targetState(it, masque) }})")
        }
        if (moved.isEmpty()) {
            ConnectionLog.record("Warp Identity: stage A — no prior $protocol file to move (fresh registration)")
        }

        // ok decides at the end between deleting the backups and restoring them; it becomes true
        // only when every target is complete.
        var ok = false
        // Holds an Error-type Throwable so it can be rethrown after the engine is stopped and the
        // files restored.
        var pendingError: Throwable? = null
        try {
            // Built before the engine starts; EchEndpointRoster.freshApiEch is read here.
            val out = buildEnv(context, norm)
            Log.i(TAG, "requesting fresh $protocol identity via ECH (bind 127.0.0.1:1839)")
            ConnectionLog.record("Warp Identity: requesting $protocol via ECH…")
            ConnectionLog.record("Warp Identity: registering $protocol…")
            ConnectionLog.record("Warp Identity: stage C — sanitizing env (clearing tunnel carry-overs)")
            sanitizeAndApplyEnv(context, out)
            ConnectionLog.record("Warp Identity: stage D — starting engine (proxy on 127.0.0.1:1839, proto=$protocol)")
            // A start that throws is treated like a failed start with rc -1.
            val rc = try {
                NativeCore.startProxy("{}")
            } catch (e: Exception) {
                Log.w(TAG, "NativeCore start failed: ${e.message}")
                -1
            }
            // Only a nonzero rc with the engine also down counts as a start failure; a nonzero rc
            // while isRunning is true carries on into the poll.
            if (rc != 0 && !NativeCore.isRunning()) {
                val err = try { NativeCore.lastError() } catch (_: Exception) { "" }
                val errDetail = if (err.isBlank()) " (no engine error text — JNI g_last_error cached)" else " — $err"
                Log.w(TAG, "engine did not start: $err (rc=$rc isRunning=${NativeCore.isRunning()})")
                ConnectionLog.record("Warp Identity: stage D failed — engine did not start$errDetail")
                ConnectionLog.record("Warp Identity: stage F — ${targets.joinToString(" | ") { targetState(it, masque) }}")
                // Returning from here still runs the finally block below, which stops the engine
                // and waits again; the restore after the finally is skipped.
                restore(moved)
                try { NativeCore.stop() } catch (_: Exception) {}
                try { Thread.sleep(300) } catch (_: InterruptedException) {}
                restore(moved)
                Log.w(TAG, "$protocol Warp identity failed — previous identity kept")
                ConnectionLog.record("Warp Identity: $protocol failed — previous kept")
                return false
            }
            ConnectionLog.record("Warp Identity: stage D ok — engine started (rc=$rc isRunning=${NativeCore.isRunning()})")

            // ── Stage E: poll for completeness / shutdown within watchdog timeout ──
            val deadline = SystemClock.elapsedRealtime() + WATCHDOG_TIMEOUT_MS
            // Time of the last progress line, 0 until one is written; it chooses between the short
            // line and the one with file states.
            var lastStillAt = 0L
            while (true) {
                // Checked first on each pass, so a cancel wins even when the files have just
                // become complete.
                if (cancelled(tok)) {
                    ConnectionLog.record("Warp Identity: cancelled by user — unwinding (engine stop + previous restore)")
                    break
                }
                // Success as soon as all targets are complete, even while the engine is still
                // running; finally stops it.
                if (targets.all { complete(it, masque) }) { ok = true; break }
                val running = NativeCore.isRunning()
                // Either the engine exited or 240000 ms passed since the start; both end the loop
                // after one last completeness check.
                if (!running || SystemClock.elapsedRealtime() >= deadline) {
                    if (running && SystemClock.elapsedRealtime() >= deadline) {
                        Log.w(TAG, "Warp identity request timed out after ${WATCHDOG_TIMEOUT_MS}ms")
                        ConnectionLog.record("Warp Identity: stage E — timed out after 240s")
                    }
                    // Re-checked because the engine may have finished writing between the check
                    // above and its exit.
                    ok = targets.all { complete(it, masque) }
                    if (!ok) {
                        val engErr = try { NativeCore.lastError() } catch (_: Exception) { "" }
                        val engTag = if (engErr.isBlank()) "engine-error=none (job done ok or reaped silently)" else "engine-error=[" + engErr + "]"
                        ConnectionLog.record("Warp Identity: stage F — ${if (!running) "engine exited without identity" else "timed out"}; ${targets.joinToString(" | ") { targetState(it, masque) }}; $engTag")
                    } else {
                        ConnectionLog.record("Warp Identity: stage G ok — ${targets.joinToString(" | ") { "${it.name}=complete" }}")
                    }
                    break
                }
                val nowMs = SystemClock.elapsedRealtime()
                // Progress lines fire when the uptime clock falls in the first 500 ms of a 4000 ms
                // window, which with 400 ms polls catches one or two passes per window. The first
                // line, and any within 3800 ms of the last, is the short form. Example: lines at
                // 8100 then 12300 ms are 4200 ms apart, so the second carries file states.
                if (nowMs % 4000 < 500 && lastStillAt != 0L && nowMs - lastStillAt >= 3800) {
                    ConnectionLog.record("Warp Identity: still working on $protocol… — ${targets.joinToString(" | ") { targetState(it, masque) }}")
                    lastStillAt = nowMs
                } else if (nowMs % 4000 < 500) {
                    ConnectionLog.record("Warp Identity: still working on $protocol…")
                    lastStillAt = nowMs
                }
                // An interrupt ends the poll with ok still false and re-sets the interrupt flag
                // for the finally block.
                try { Thread.sleep(POLL_INTERVAL_MS) } catch (_: InterruptedException) { Thread.currentThread().interrupt(); break }
            }
        } catch (t: Exception) {
            // Any Exception from env building, start or polling ends the attempt as a failure; the
            // engine is still stopped in finally.
            ok = false
            Log.w(TAG, "Warp identity fetcher crashed: ${t.message}")
            ConnectionLog.record("Warp Identity: crashed — ${t.message}")
        } catch (t: Throwable) {
            pendingError = t
        } finally {
            // ── Stage F: always unwind the engine, even on success ───────────────
            try { NativeCore.stop() } catch (_: Exception) {}
            // An interrupt from the poll loop is held over the stop wait, then set again for the caller.
            val interrupted = Thread.interrupted()
            // The 300 ms pause runs after stop and before the restore or backup cleanup below.
            try { Thread.sleep(300) } catch (_: InterruptedException) { Thread.currentThread().interrupt() }
            if (interrupted) Thread.currentThread().interrupt()
        }

        // Backups are dropped only here, so a process death anywhere earlier leaves them for
        // recover on the next fetch.
        if (ok) {
            for (f in moved) backupOf(f).delete()
            Log.i(TAG, "new $protocol identity saved via ECH")
            ConnectionLog.record("Warp Identity: $protocol saved")
        } else {
            // restore only handles files that had a prior copy; a file written during a failed
            // fresh registration stays as the engine left it.
            restore(moved)
            Log.w(TAG, "$protocol Warp identity failed — previous identity kept")
            ConnectionLog.record("Warp Identity: $protocol failed — previous kept")
        }
        // Rethrown last, so an Error still leaves the files in their restored state.
        if (pendingError != null) throw pendingError
        return ok
    }

    /**
     * Plain registration: same flow as [fetch], but the engine gets neither
     * AETHER_API_ECH nor AETHER_UPSTREAM (see [buildEnvPlain]).
     */
    fun fetchDirectPlain(context: Context, protocol: String): Boolean {
      // Unlike fetch, this path neither probes the ECH roster nor logs an unknown protocol, and it
      // logs no per-file state while moving files.
      val tok = beginFetch()
      if (NativeCore.isRunning()) {
        Log.w(TAG, "tunnel is running — disconnect before fetching identity")
        ConnectionLog.record("Warp Identity: tunnel is running — disconnect first")
        return false
      }
      val dir = context.filesDir
        val norm = protocol.lowercase()
        val masque = norm in setOf("masque", "mim", "masque-in-masque", "masque over masque")
        val targets = identityFiles(dir, norm)
        // An unknown protocol returns false without a log line.
        if (targets.isEmpty()) return false

        ConnectionLog.record("Warp Identity: stage A — file quiesce for $protocol (plain)")
        recover(dir)
        val moved = mutableListOf<File>()
        for (f in targets) {
            if (!f.exists()) continue
            val bak = backupOf(f)
            bak.delete()
            if (!f.renameTo(bak)) {
                Log.e(TAG, "could not set ${f.name} aside")
                ConnectionLog.record("Warp Identity: stage A failed — could not set ${f.name} aside")
                restore(moved)
                return false
            }
            moved.add(f)
        }
        if (moved.isEmpty()) {
            ConnectionLog.record("Warp Identity: stage A — no prior $protocol file to move (fresh registration)")
        }

        var ok = false
        var pendingError: Throwable? = null
        try {
            val out = buildEnvPlain(context, norm)
            Log.i(TAG, "requesting fresh $protocol identity via Native Link (bind 127.0.0.1:1839)")
            ConnectionLog.record("Warp Identity: requesting $protocol via Native Link…")
            ConnectionLog.record("Warp Identity: registering $protocol…")
            ConnectionLog.record("Warp Identity: stage C — sanitizing env (clearing tunnel carry-overs)")
            sanitizeAndApplyEnv(context, out)
            ConnectionLog.record("Warp Identity: stage D — starting engine (proxy on 127.0.0.1:1839, proto=$protocol)")
            val rc = try {
                NativeCore.startProxy("{}")
            } catch (e: Exception) {
                Log.w(TAG, "NativeCore start failed: ${e.message}")
                -1
            }
            if (rc != 0 && !NativeCore.isRunning()) {
                val err = try { NativeCore.lastError() } catch (_: Exception) { "" }
                Log.w(TAG, "engine did not start: $err")
                ConnectionLog.record("Warp Identity: stage D failed — engine did not start${if (err.isBlank()) "" else " — $err"}")
                ConnectionLog.record("Warp Identity: stage F — ${targets.joinToString(" | ") { targetState(it, masque) }}")
                // As in fetch, this return still passes through the finally block, which stops the
                // engine a second time.
                restore(moved)
                try { NativeCore.stop() } catch (_: Exception) {}
                try { Thread.sleep(300) } catch (_: InterruptedException) {}
                restore(moved)
                Log.w(TAG, "$protocol Warp identity failed — previous identity kept")
                ConnectionLog.record("Warp Identity: $protocol failed — previous kept")
                return false
            }
            ConnectionLog.record("Warp Identity: stage D ok — engine started (rc=$rc isRunning=${NativeCore.isRunning()})")

            val deadline = SystemClock.elapsedRealtime() + WATCHDOG_TIMEOUT_MS
            while (true) { if (cancelled(tok)) { ConnectionLog.record("Warp Identity: cancelled by user — unwinding"); break }
                if (targets.all { complete(it, masque) }) { ok = true; break }
                val running = NativeCore.isRunning()
                if (!running || SystemClock.elapsedRealtime() >= deadline) {
                    // Reached with running still true only after the deadline has passed, so this
                    // branch marks a timeout.
                    if (running) {
                        Log.w(TAG, "Warp identity request timed out after ${WATCHDOG_TIMEOUT_MS}ms")
                        ConnectionLog.record("Warp Identity: stage E — timed out after 240s")
                    }
                    ok = targets.all { complete(it, masque) }
                    if (!ok) {
                        val engErr = try { NativeCore.lastError() } catch (_: Exception) { "" }
                        val engTag = if (engErr.isBlank()) "engine-error=none" else "engine-error=[" + engErr + "]"
                        ConnectionLog.record("Warp Identity: stage F — ${if (!running) "engine exited without identity" else "timed out"}; ${targets.joinToString(" | ") { targetState(it, masque) }}; $engTag")
                    } else {
                        ConnectionLog.record("Warp Identity: stage G ok — ${targets.joinToString(" | ") { "${it.name}=complete" }}")
                    }
                    break
                }
                // Here every progress line carries file states, and there is no spacing by the
                // time of the previous line.
                if (SystemClock.elapsedRealtime() % 4000 < 500) {
                    ConnectionLog.record("Warp Identity: still working on $protocol… — ${targets.joinToString(" | ") { targetState(it, masque) }}")
                }
                try { Thread.sleep(POLL_INTERVAL_MS) } catch (_: InterruptedException) { Thread.currentThread().interrupt(); break }
            }
        } catch (t: Exception) {
            ok = false
            Log.w(TAG, "Warp identity fetcher crashed: ${t.message}")
            ConnectionLog.record("Warp Identity: crashed — ${t.message}")
        } catch (t: Throwable) {
            pendingError = t
        } finally {
            try { NativeCore.stop() } catch (_: Exception) {}
            // An interrupt from the poll loop is held over the stop wait, then set again for the caller.
            val interrupted = Thread.interrupted()
            try { Thread.sleep(300) } catch (_: InterruptedException) { Thread.currentThread().interrupt() }
            if (interrupted) Thread.currentThread().interrupt()
        }

        if (ok) {
            for (f in moved) backupOf(f).delete()
            Log.i(TAG, "new $protocol identity saved via Native Link")
            ConnectionLog.record("Warp Identity: $protocol saved")
        } else {
            restore(moved)
            Log.w(TAG, "$protocol Warp identity failed — previous identity kept")
            ConnectionLog.record("Warp Identity: $protocol failed — previous kept")
        }
        if (pendingError != null) throw pendingError
        return ok
    }

    /** Registration env for [fetchDirectPlain]: no ECH config and no upstream. */
    private fun buildEnvPlain(context: Context, norm: String): Map<String, String> {
        // Same mapping as buildEnv and buildEnvForShard. Unrecognized names fall to wireguard, but
        // identityFiles has already rejected every name except wireguard and wg by then.
        val protocol = when (norm) {
            "masque" -> "masque"
            "masque over masque", "mim", "masque-in-masque" -> "mim"
            "gool", "warp-in-warp", "wow" -> "gool"
            else -> "wireguard"
        }
        // Insertion order is kept, so the env is applied in the order written below.
        val out = LinkedHashMap<String, String>()
        // Always the primary WireGuard file path, even for MASQUE protocols.
        out["AETHER_CONFIG"] = File(context.filesDir, "aether.toml").absolutePath
        out["AETHER_PROTOCOL"] = protocol
        out["AETHER_SOCKS"] = BIND
        out["AETHER_LOG_LEVEL"] = "info"
        // Example: norm "wow" maps to protocol gool with register value gool; "wg" maps to
        // wireguard with register value wg.
        out["AETHER_REGISTER"] = when (protocol) {
            "masque" -> "masque"
            "mim" -> "mim"
            "gool" -> "gool"
            else -> "wg"
        }
        return out
    }

    /**
     * Registers a fresh identity through the SHARD SOCKS listener, which is set as the
     * engine's AETHER_UPSTREAM. When no listener is running, cached nodes are tried first
     * via [tryFastShard]. Does not touch the ECH roster.
     */
    @Throws(FileNotFoundException::class, InterruptedException::class, JSONException::class)
    fun fetchViaShard(context: Context, protocol: String): Boolean {
      // Shares fetch's staging, poll and restore rules, but the route is a SHARD listener passed
      // as AETHER_UPSTREAM, and the ECH roster is neither probed nor read.
      val tok = beginFetch()
      if (NativeCore.isRunning()) {
        Log.w(TAG, "tunnel is running — disconnect before fetching identity")
        ConnectionLog.record("Warp Identity: tunnel is running — disconnect first")
        return false
      }
      val dir = context.filesDir
        val norm = protocol.lowercase()
        val masque = norm in setOf("masque", "mim", "masque-in-masque", "masque over masque")
        val targets = identityFiles(dir, norm)
        if (targets.isEmpty()) {
            Log.w(TAG, "unknown protocol $protocol")
            return false
        }

        // Stage A — quiesce only the target identity file(s) (same safety as fetch()).
        recover(dir)
        val moved = mutableListOf<File>()
        for (f in targets) {
            if (!f.exists()) continue
            val bak = backupOf(f)
            bak.delete()
            if (!f.renameTo(bak)) {
                Log.e(TAG, "could not set ${f.name} aside")
                ConnectionLog.record("Warp Identity: could not set ${f.name} aside")
                restore(moved)
                return false
            }
            moved.add(f)
        }
        // Bail out if a cancel arrived while Stage A was running.
        if (cancelled(tok)) {
            restore(moved)
            return false
        }

        // Captured before any listener is started; false makes the later stop steps release the
        // listener this fetch brought up.
        val wasRunning = NanaProManager.isRunning()
        // With no listener running, try the cached nodes before the full scan.
        var upstream: String? = null
        if (!wasRunning) {
            ConnectionLog.record("Warp Identity: trying cached SHARD nodes first…")
            // Yields a host:port string or null; null falls through to the full bring-up below.
            upstream = tryFastShard(context)
            if (upstream != null) {
                ConnectionLog.record("Warp Identity: cached SHARD ready — registering $protocol…")
                // Hands off entirely; the rest of this method only covers the full bring-up.
                return finishShardProvision(context, norm, protocol, masque, dir, targets, moved, upstream, wasRunning, tok)
            } else {
                ConnectionLog.record("Warp Identity: cached SHARD did not answer — full scan…")
            }
        }

        ConnectionLog.record("Warp Identity: bringing SHARD up…")
        // Can come back null; one retry follows after 1200 ms.
        var shardListener = IdentityProvisioner.ensureShardListener(context)
        if (shardListener == null) {
            ConnectionLog.record("Warp Identity: SHARD busy — retrying…")
            // An interrupt during this wait is swallowed, and the retry runs at once.
            try { Thread.sleep(1200) } catch (_: InterruptedException) {}
            shardListener = IdentityProvisioner.ensureShardListener(context)
        }
        if (shardListener == null) {
            Log.w(TAG, "SHARD listener not available for $protocol")
            ConnectionLog.record("Warp Identity: SHARD listener not available for $protocol")
            restore(moved)
            return false
        }
        // Normalize to a socks5:// URI the engine can dial as its upstream.
        val upstreamUri = if (shardListener.startsWith("socks5://", ignoreCase = true)
            || shardListener.contains("://")) shardListener else "socks5://$shardListener"

        var ok = false
        var pendingError: Throwable? = null
        try {
            val out = buildEnvForShard(context, norm, upstreamUri)
            Log.i(TAG, "requesting fresh $protocol identity via SHARD ($upstreamUri)")
            ConnectionLog.record("Warp Identity: requesting $protocol via Shard…")

            ConnectionLog.record("Warp Identity: SHARD ready — registering $protocol…")
            ConnectionLog.record("Warp Identity: stage C — sanitizing env (clearing tunnel carry-overs)")
            sanitizeAndApplyEnv(context, out)
            ConnectionLog.record("Warp Identity: stage D — starting engine (proxy on 127.0.0.1:1839, proto=$protocol, upstream=shard)")
            val rc = try {
                NativeCore.startProxy("{}")
            } catch (e: Exception) {
                Log.w(TAG, "NativeCore start failed: ${e.message}")
                -1
            }
            if (rc != 0 && !NativeCore.isRunning()) {
                val err = try { NativeCore.lastError() } catch (_: Exception) { "" }
                Log.w(TAG, "engine did not start: $err")
                ConnectionLog.record("Warp Identity: stage D failed — engine did not start${if (err.isBlank()) "" else " — $err"}")
                ConnectionLog.record("Warp Identity: stage F — ${targets.joinToString(" | ") { targetState(it, masque) }}")
                // This return also runs the finally block, which releases the listener a second
                // time when wasRunning is false.
                restore(moved)
                try { NativeCore.stop() } catch (_: Exception) {}
                try { Thread.sleep(300) } catch (_: InterruptedException) {}
                // Release the listener only if this fetch brought it up.
                if (!wasRunning) try { IdentityProvisioner.releaseShardListener(true) } catch (_: Exception) {}
                restore(moved)
                Log.w(TAG, "$protocol Warp identity via Shard failed — previous kept")
                ConnectionLog.record("Warp Identity: $protocol via Shard failed — previous kept")
                return false
            }
            ConnectionLog.record("Warp Identity: stage D ok — engine started (rc=$rc isRunning=${NativeCore.isRunning()})")

            val deadline = SystemClock.elapsedRealtime() + WATCHDOG_TIMEOUT_MS
            while (true) {
                if (cancelled(tok)) { ConnectionLog.record("Warp Identity: cancelled by user — unwinding (engine stop + previous restore)"); break }
                if (targets.all { complete(it, masque) }) { ok = true; break }
                val running = NativeCore.isRunning()
                if (!running || SystemClock.elapsedRealtime() >= deadline) {
                    if (running) {
                        Log.w(TAG, "Warp identity request timed out after ${WATCHDOG_TIMEOUT_MS}ms")
                        ConnectionLog.record("Warp Identity: stage E — timed out after 240s")
                    }
                    ok = targets.all { complete(it, masque) }
                    if (!ok) {
                        val engErr = try { NativeCore.lastError() } catch (_: Exception) { "" }
                        val engTag = if (engErr.isBlank()) "engine-error=none" else "engine-error=[" + engErr + "]"
                        ConnectionLog.record("Warp Identity: stage F — ${if (!running) "engine exited without identity" else "timed out"}; ${targets.joinToString(" | ") { targetState(it, masque) }}; $engTag")
                    } else {
                        ConnectionLog.record("Warp Identity: stage G ok — ${targets.joinToString(" | ") { "${it.name}=complete" }}")
                    }
                    break
                }
                val nowMs = SystemClock.elapsedRealtime()
                // Progress lines here always include file states; they use the same 4000 ms window
                // as in fetch.
                if (nowMs % 4000 < 500) {
                    ConnectionLog.record("Warp Identity: still working on $protocol… — ${targets.joinToString(" | ") { targetState(it, masque) }}")
                }
                try { Thread.sleep(POLL_INTERVAL_MS) } catch (_: InterruptedException) { Thread.currentThread().interrupt(); break }
            }
        } catch (t: Exception) {
            ok = false
            Log.w(TAG, "Warp identity fetcher crashed: ${t.message}")
            ConnectionLog.record("Warp Identity: crashed — ${t.message}")
        } catch (t: Throwable) {
            pendingError = t
        } finally {
            try { NativeCore.stop() } catch (_: Exception) {}
            // An interrupt from the poll loop is held over the stop wait, then set again for the caller.
            val interrupted = Thread.interrupted()
            try { Thread.sleep(300) } catch (_: InterruptedException) { Thread.currentThread().interrupt() }
            if (interrupted) Thread.currentThread().interrupt()
            // Only release the listener when this fetch started it.
            if (!wasRunning) try { IdentityProvisioner.releaseShardListener(true) } catch (_: Exception) {}
        }

        if (ok) {
            for (f in moved) backupOf(f).delete()
            Log.i(TAG, "new $protocol identity saved via SHARD")
            ConnectionLog.record("Warp Identity: $protocol saved via Shard")
        } else {
            restore(moved)
            Log.w(TAG, "$protocol Warp identity via Shard failed — previous kept")
            ConnectionLog.record("Warp Identity: $protocol via Shard failed — previous kept")
        }
        if (pendingError != null) throw pendingError
        return ok
    }

    /**
     * Fast path: probes the cached SHARD nodes in parallel, starts a live client on
     * 127.0.0.1:1824 for the first node that answers and hands it to NanaProManager.
     * Returns the listener address, or `null` so the caller falls back to the full scan.
     * The probe processes are torn down on every exit.
     */
    private fun tryFastShard(context: Context): String? {
        // Only the subscription's node list is raced; an empty list or empty ranking means there
        // is no fast path.
        val followed = NanaProSubscription.nodes(context)
        if (followed.isEmpty()) return null
        // Up to 24 nodes in health-ranked order.
        val ranked = NanaProHealth.rank(context, followed)
        if (ranked.isEmpty()) return null
        // take(24) caps both the race and the thread pool size at 24.
        val candidates = ranked.take(24)
        if (candidates.isEmpty()) return null
        // AnyTLS nodes go to the AnyTLS probe, everything else to a probe xray.
        val direct = candidates.filter { it.protocol != "anytls" }
        val anytls = candidates.filter { it.protocol == "anytls" }
        var xrayProc: Process? = null
        var anytlsOn = false
        // Cleans up the probe processes only; it never touches the live client started later.
        fun teardown() {
            try { xrayProc?.destroy() } catch (_: Exception) {}
            if (anytlsOn) try { AnyTlsManager.killProbe() } catch (_: Exception) {}
        }
        try {
            if (direct.isNotEmpty()) {
                // 21160 is the base port for the xray probe listeners; the race below maps the
                // i-th direct node to 21160 + i.
                val cfg = NanaProConfigs.probeConfig(context, direct, 21160)
                val cfgFile = NanaProConfigs.writeConfig(context, "warp-fast-probe.json", cfg)
                // The xray binary ships in the native library directory; without it the fast path
                // gives up.
                val bin = File(context.applicationInfo.nativeLibraryDir, "libxray.so")
                if (!bin.exists()) { teardown(); return null }
                try {
                    val pb = ProcessBuilder(bin.absolutePath, "run", "-c", cfgFile.absolutePath)
                    pb.directory(cfgFile.parentFile)
                    pb.redirectErrorStream(true)
                    // HOME and XRAY_LOCATION_ASSET point xray at the app's files directory and at
                    // the config's directory.
                    pb.environment()["HOME"] = context.filesDir.absolutePath
                    pb.environment()["XRAY_LOCATION_ASSET"] = cfgFile.parent
                    val p = pb.start()
                    xrayProc = p
                    // Output is merged by redirectErrorStream and drained by this daemon thread,
                    // so the process never stalls on a full output pipe.
                    Thread({ try { p.inputStream.bufferedReader().forEachLine {} } catch (_: Exception) {} }, "warp-fast-probe-log").apply { isDaemon = true }.start()
                } catch (_: Exception) { teardown(); return null }
            }
            if (anytls.isNotEmpty()) {
                // Each AnyTLS node gets its own local port, 21260 + its index, e.g. the second
                // AnyTLS node listens on 21261.
                val builtLocal = anytls.mapIndexed { i, n -> n to (21260 + i) }.toMap()
                anytlsOn = try { AnyTlsManager.launchProbe(context, anytls, builtLocal) } catch (_: Exception) { false }
                // Gives up only when neither probe set is up; if xray is up but AnyTLS is not, the
                // race still runs over every candidate.
                if (!anytlsOn && xrayProc == null) return null
            }

            // Wait until the started probe listeners accept connections.
            if (xrayProc != null && !awaitPort(21160, 4000)) { teardown(); return null }
            // Readiness is judged only by the first port of each set, 21160 or 21260, each within
            // 4000 ms.
            if (anytlsOn && !awaitPort(21260, 4000)) { teardown(); return null }

            ConnectionLog.record(
                "Warp Identity: fast racing ${candidates.size} nd — budget 12000ms, per-nd 5000ms"
            )

            // Race fresh probes.
            val portByNode = HashMap<ShardNode, Int>()
            // Example: candidates [a vless, b anytls, c trojan] map to a 21160, b 21260, c 21161.
            for (node in candidates) {
                portByNode[node] = if (node.protocol == "anytls") 21260 + anytls.indexOf(node) else 21160 + direct.indexOf(node)
            }
            // The first successful probe wins through compareAndSet, so exactly one node is taken
            // even if several answer together, and the latch opens once.
            val winnerRef = AtomicReference<ShardNode?>(null)
            val latch = CountDownLatch(1)
            // One thread per candidate, so all probes run at once.
            val pool = Executors.newFixedThreadPool(candidates.size.coerceAtMost(24))
            for (node in candidates) pool.execute {
                // Tasks that start after a winner is set skip probing and record nothing.
                if (winnerRef.get() != null) return@execute
                val start = System.currentTimeMillis()
                // Each probe gets up to 5000 ms; the measured latency covers the whole check call.
                val (works, _) = NanaProProbe.checkDetailed(portByNode.getValue(node), 5000)
                val latencyMs = (System.currentTimeMillis() - start).toInt()
                if (works) {
                    // Every completed probe updates the node's health record, on success and on
                    // failure alike.
                    NanaProHealth.recordSuccess(context, node, latencyMs)
                    if (winnerRef.compareAndSet(null, node)) latch.countDown()
                } else {
                    NanaProHealth.recordFailure(context, node)
                }
            }
            // Waits at most 12000 ms overall; the result is ignored because winnerRef is read
            // afterwards either way.
            latch.await(12000L, TimeUnit.MILLISECONDS)
            // Interrupts probes still running; a success that lands after winnerRef is read below
            // is not used.
            pool.shutdownNow()

            val winnerNode = winnerRef.get()
            if (winnerNode == null) { teardown(); return null }
            ConnectionLog.record("Warp Identity: fast winner ${LogRedactor.nodeTag(winnerNode.key)}")
            // The probe processes are no longer needed either way; they go before the live client
            // starts, so the teardown cannot take the winner down with them.
            teardown()
            val ready: Boolean
            if (winnerNode.protocol == "anytls") {
                ready = AnyTlsManager.launchLive(context, winnerNode, "127.0.0.1", 1824, false)
            } else {
                val liveCfg = NanaProConfigs.tunnelConfig(context, winnerNode, "127.0.0.1", 1824, "warning")
                // Written as tunnel.json, separate from the probe's warp-fast-probe.json.
                val liveFile = NanaProConfigs.writeConfig(context, "tunnel.json", liveCfg)
                val bin = File(context.applicationInfo.nativeLibraryDir, "libxray.so")
                if (!bin.exists()) { ready = false } else {
                    var liveProcess: Process? = null
                    var alive = false
                    try {
                        val pb = ProcessBuilder(bin.absolutePath, "run", "-c", liveFile.absolutePath)
                        pb.directory(liveFile.parentFile)
                        pb.redirectErrorStream(true)
                        pb.environment()["HOME"] = context.filesDir.absolutePath
                        pb.environment()["XRAY_LOCATION_ASSET"] = liveFile.parent
                        val proc = pb.start()
                        liveProcess = proc
                        Thread({ try { proc.inputStream.bufferedReader().forEachLine {} } catch (_: Exception) {} }, "warp-fast-live-log").apply { isDaemon = true }.start()
                        val livePort = 1824
                        // For up to 6000 ms it tries 1824 with 400 ms connects and 120 ms pauses,
                        // stopping early if xray has exited.
                        val deadline = System.currentTimeMillis() + 6000
                        while (System.currentTimeMillis() < deadline) {
                            if (portAccepts(livePort, 400)) { alive = true; break }
                            if (!proc.isAlive) break
                            Thread.sleep(120)
                        }
                    } catch (_: Exception) { try { liveProcess?.destroy() } catch (_: Exception) {}; teardown(); return null }
                    ready = alive
                    if (ready) {
                        // Install the live client as NanaProManager's running listener via its private fields.
                        try {
                            // Reflection failures are swallowed, so the address is still returned
                            // even when some fields were not set; each name must match a field
                            // NanaProManager declares, or getDeclaredField throws.
                            val processField = NanaProManager::class.java.getDeclaredField("process")
                            processField.isAccessible = true
                            processField.set(NanaProManager, liveProcess)
                            val runningField = NanaProManager::class.java.getDeclaredField("running")
                            runningField.isAccessible = true
                            (runningField.get(NanaProManager) as AtomicBoolean).set(true)
                            val activeNodeField = NanaProManager::class.java.getDeclaredField("activeNode")
                            activeNodeField.isAccessible = true
                            activeNodeField.set(NanaProManager, winnerNode)
                            val listenPortField = NanaProManager::class.java.getDeclaredField("listenPort")
                            listenPortField.isAccessible = true
                            listenPortField.set(NanaProManager, 1824)
                            val liveEngineField = NanaProManager::class.java.getDeclaredField("liveEngine")
                            liveEngineField.isAccessible = true
                            // Picks the enum constant whose toString is XRAY; first throws if none
                            // matches, and the surrounding catch absorbs that.
                            liveEngineField.set(NanaProManager, liveEngineField.type.enumConstants.first { it.toString() == "XRAY" })
                        } catch (_: Exception) {}
                    } else {
                        // A client that never accepted on 1824 is destroyed, and null is returned
                        // below.
                        try { liveProcess?.destroy() } catch (_: Exception) {}
                    }
                }
            }
            return if (ready) "127.0.0.1:1824" else null
        } catch (t: Throwable) {
            // Any Throwable, an Error included, tears the probes down before it propagates.
            teardown()
            throw t
        }
    }

    // Stage C onward of fetchViaShard for an upstream that is already up.
    private fun finishShardProvision(
        context: Context, norm: String, protocol: String, masque: Boolean,
        dir: File, targets: List<File>, moved: List<File>,
        upstreamRaw: String, wasRunning: Boolean, token: Int
    ): Boolean {
        // Continues fetchViaShard after tryFastShard succeeded: targets are already moved aside
        // and the upstream is already listening. A cancel that came during the race restores the
        // files and returns before the engine starts, without releasing the listener.
        if (cancelled(token)) {
            restore(moved)
            ConnectionLog.record("Warp Identity: cancelled by user before registration — previous kept")
            return false
        }
        val upstreamUri = if (upstreamRaw.startsWith("socks5://", ignoreCase = true) || upstreamRaw.contains("://"))
            upstreamRaw else "socks5://$upstreamRaw"
        var ok = false
        var pendingError: Throwable? = null
        try {
            val out = buildEnvForShard(context, norm, upstreamUri)
            Log.i(TAG, "requesting fresh $protocol identity via SHARD ($upstreamUri)")
            ConnectionLog.record("Warp Identity: SHARD ready — registering $protocol…")
            ConnectionLog.record("Warp Identity: stage C — sanitizing env (clearing tunnel carry-overs)")
            sanitizeAndApplyEnv(context, out)
            ConnectionLog.record("Warp Identity: stage D — starting engine (proxy on 127.0.0.1:1839, proto=$protocol, upstream=shard)")
            val rc = try {
                NativeCore.startProxy("{}")
            } catch (e: Exception) {
                Log.w(TAG, "NativeCore start failed: ${e.message}")
                -1
            }
            if (rc != 0 && !NativeCore.isRunning()) {
                val err = try { NativeCore.lastError() } catch (_: Exception) { "" }
                Log.w(TAG, "engine did not start: $err")
                ConnectionLog.record("Warp Identity: stage D failed — engine did not start${if (err.isBlank()) "" else " — $err"}")
                ConnectionLog.record("Warp Identity: stage F — ${targets.joinToString(" | ") { targetState(it, masque) }}")
                restore(moved)
                try { NativeCore.stop() } catch (_: Exception) {}
                try { Thread.sleep(300) } catch (_: InterruptedException) {}
                // On the fast path wasRunning is false, so the listener set up by tryFastShard is
                // released here.
                if (!wasRunning) try { IdentityProvisioner.releaseShardListener(true) } catch (_: Exception) {}
                restore(moved)
                Log.w(TAG, "$protocol Warp identity via Shard failed — previous kept")
                ConnectionLog.record("Warp Identity: $protocol via Shard failed — previous kept")
                return false
            }
            ConnectionLog.record("Warp Identity: stage D ok — engine started (rc=$rc isRunning=${NativeCore.isRunning()})")

            val deadline = SystemClock.elapsedRealtime() + WATCHDOG_TIMEOUT_MS
            while (true) {
                if (cancelled(token)) { ConnectionLog.record("Warp Identity: cancelled by user — unwinding (engine stop + previous restore)"); break }
                if (targets.all { complete(it, masque) }) { ok = true; break }
                val running = NativeCore.isRunning()
                if (!running || SystemClock.elapsedRealtime() >= deadline) {
                    if (running) {
                        Log.w(TAG, "Warp identity request timed out after ${WATCHDOG_TIMEOUT_MS}ms")
                        ConnectionLog.record("Warp Identity: stage E — timed out after 240s")
                    }
                    ok = targets.all { complete(it, masque) }
                    if (!ok) {
                        val engErr = try { NativeCore.lastError() } catch (_: Exception) { "" }
                        val engTag = if (engErr.isBlank()) "engine-error=none" else "engine-error=[" + engErr + "]"
                        ConnectionLog.record("Warp Identity: stage F — ${if (!running) "engine exited without identity" else "timed out"}; ${targets.joinToString(" | ") { targetState(it, masque) }}; $engTag")
                    } else {
                        ConnectionLog.record("Warp Identity: stage G ok — ${targets.joinToString(" | ") { "${it.name}=complete" }}")
                    }
                    break
                }
                val nowMs = SystemClock.elapsedRealtime()
                // Every progress line here carries file states, using the same 4000 ms window.
                if (nowMs % 4000 < 500) {
                    ConnectionLog.record("Warp Identity: still working on $protocol… — ${targets.joinToString(" | ") { targetState(it, masque) }}")
                }
                try { Thread.sleep(POLL_INTERVAL_MS) } catch (_: InterruptedException) { Thread.currentThread().interrupt(); break }
            }
        } catch (t: Exception) {
            ok = false
            Log.w(TAG, "Warp identity fetcher crashed: ${t.message}")
            ConnectionLog.record("Warp Identity: crashed — ${t.message}")
        } catch (t: Throwable) {
            pendingError = t
        } finally {
            try { NativeCore.stop() } catch (_: Exception) {}
            // An interrupt from the poll loop is held over the stop wait, then set again for the caller.
            val interrupted = Thread.interrupted()
            try { Thread.sleep(300) } catch (_: InterruptedException) { Thread.currentThread().interrupt() }
            if (interrupted) Thread.currentThread().interrupt()
            // Only release when this fetch started the listener.
            if (!wasRunning) try { IdentityProvisioner.releaseShardListener(true) } catch (_: Exception) {}
        }

        if (ok) {
            for (f in moved) backupOf(f).delete()
            Log.i(TAG, "new $protocol identity saved via SHARD")
            ConnectionLog.record("Warp Identity: $protocol saved via Shard")
        } else {
            restore(moved)
            Log.w(TAG, "$protocol Warp identity via Shard failed — previous kept")
            ConnectionLog.record("Warp Identity: $protocol via Shard failed — previous kept")
        }
        if (pendingError != null) throw pendingError
        return ok
    }

    /** Block up to budgetMs until a TCP connect to 127.0.0.1:port succeeds. */
    private fun awaitPort(port: Int, budgetMs: Long): Boolean {
        // Each try is a connect of at most 300 ms plus a 100 ms pause, so a 4000 ms budget gives
        // at least about ten tries; an interrupt during the pause propagates to the caller.
        val deadline = System.currentTimeMillis() + budgetMs
        while (System.currentTimeMillis() < deadline) {
            if (portAccepts(port, 300)) return true
            Thread.sleep(100)
        }
        return false
    }

    /** TCP connect probe on 127.0.0.1 — any socket answering counts. */
    private fun portAccepts(port: Int, timeoutMs: Int): Boolean = try {
        // use closes the socket right after connecting; a timeout, refusal or any other exception
        // gives false.
        Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), timeoutMs) }
        true
    } catch (_: Exception) {
        false
    }

    /** Environment for the SHARD path. Same WG/MASQUE selection as [buildEnv],
     *  but with AETHER_UPSTREAM set instead of an ECH config. */
    private fun buildEnvForShard(context: Context, norm: String, upstreamUri: String): Map<String, String> {
        // Shares buildEnv's protocol mapping; AETHER_UPSTREAM is in TUNNEL_ENV_KEYS, so
        // sanitizeAndApplyEnv keeps it while clearing AETHER_API_ECH.
        val protocol = when (norm) {
            "masque" -> "masque"
            "masque over masque", "mim", "masque-in-masque" -> "mim"
            "gool", "warp-in-warp", "wow" -> "gool"
            else -> "wireguard"
        }
        val out = LinkedHashMap<String, String>()
        out["AETHER_CONFIG"] = File(context.filesDir, "aether.toml").absolutePath
        out["AETHER_PROTOCOL"] = protocol
        out["AETHER_SOCKS"] = BIND
        out["AETHER_LOG_LEVEL"] = "info"
        out["AETHER_UPSTREAM"] = upstreamUri
        out["AETHER_REGISTER"] = when (protocol) {
            "masque" -> "masque"
            "mim" -> "mim"
            "gool" -> "gool"
            else -> "wg"
        }
        return out
    }

    /**
     * ECH registration env with six keys in this order: AETHER_CONFIG, AETHER_PROTOCOL,
     * AETHER_SOCKS, AETHER_LOG_LEVEL, AETHER_API_ECH, AETHER_REGISTER.
     */
    private fun buildEnv(context: Context, norm: String): Map<String, String> {
        // An unrecognized protocol defaults to plain WireGuard.
        val protocol = when (norm) {
            "masque" -> "masque"
            "masque over masque", "mim", "masque-in-masque" -> "mim"
            "gool", "warp-in-warp", "wow" -> "gool"
            else -> "wireguard"
        }
        val out = LinkedHashMap<String, String>()
        out["AETHER_CONFIG"] = File(context.filesDir, "aether.toml").absolutePath
        out["AETHER_PROTOCOL"] = protocol
        out["AETHER_SOCKS"] = BIND
        out["AETHER_LOG_LEVEL"] = "info"
        // Fall back to the embedded ECH config when the roster has no fresh one.
        val ech = EchEndpointRoster.freshApiEch(context) ?: ECH_EMBEDDED
        out["AETHER_API_ECH"] = ech
        out["AETHER_REGISTER"] = when (protocol) {
            "masque" -> "masque"
            "mim" -> "mim"
            "gool" -> "gool"
            else -> "wg"
        }
        return out
    }

    /**
     * Maps a lower-cased protocol name to the files its identity lives in; two-file protocols need
     * both complete before a fetch counts as a success.
     */
    private fun identityFiles(dir: File, norm: String): List<File> {
        val names = when (norm) {
            "masque" ->
                listOf(PRIMARY_MASQUE)
            "masque over masque", "mim", "masque-in-masque" ->
                listOf(PRIMARY_MASQUE, SECONDARY_MASQUE)
            "gool", "warp-in-warp", "wow" ->
                listOf(PRIMARY_WG, SECONDARY_WG)
            "wireguard", "wg" ->
                listOf(PRIMARY_WG)
            else -> emptyList()
        }
        return names.map { File(dir, it) }
    }

    /**
     * The backup sits in the same directory as the file, so each rename between the pair stays
     * inside that directory.
     */
    private fun backupOf(f: File): File = File(f.parentFile, f.name + BACKUP_SUFFIX)

    /**
     * Puts each moved file's backup back in place of whatever is at the original name now, usually
     * a partial new identity. A missing backup leaves that entry untouched, and a failed rename is
     * only logged.
     */
    private fun restore(moved: List<File>) {
        for (f in moved) {
            val bak = backupOf(f)
            if (bak.exists()) {
                f.delete()
                if (!bak.renameTo(f)) Log.w(TAG, "could not restore ${f.name}")
            }
        }
    }

    /**
     * Scans all four identity files, not only this fetch's targets, so leftovers from any
     * protocol's interrupted fetch are resolved: a backup is dropped when the live file is
     * complete and otherwise renamed back over it.
     */
    private fun recover(dir: File) {
        for (name in ALL_FILES) {
            val f = File(dir, name)
            val bak = backupOf(f)
            if (bak.exists()) {
                // MASQUE files are recognized by name, matching the extra keys complete checks for
                // them.
                val masque = name.contains("masque")
                if (complete(f, masque)) bak.delete()
                else { f.delete(); bak.renameTo(f) }
            }
        }
    }

    /**
     * Any read failure, a missing file included, counts as incomplete.
     */
    private fun complete(f: File, masque: Boolean): Boolean {
        val t = try { f.readText() } catch (_: Throwable) { return false }
        if (!hasValue(t, "device_id")) return false
        if (!hasValue(t, "wg_private_key") || !hasValue(t, "wg_peer_public_key")) return false
        if (masque && (!hasValue(t, "cert_pem") || !hasValue(t, "key_pem"))) return false
        return true
    }

    /**
     * Matches a key = value line anywhere in the text, allowing leading spaces and spaces around
     * =. Example: device_id = "abc" passes, while device_id = "" or a line with nothing after =
     * fails. The key must be followed by optional spaces and =, so device_id_old = x does not
     * count for device_id.
     */
    private fun hasValue(text: String, key: String): Boolean {
        val m = Regex("(?m)^\\s*${Regex.escape(key)}\\s*=\\s*(.+)$").find(text) ?: return false
        val v = m.groupValues[1].trim()
        return v.isNotEmpty() && v != "\"\"" && v != "''"
    }

    /**
     * Passed as AETHER_SOCKS; the log lines name the same address.
     */
    private const val BIND = "127.0.0.1:1839"
    /**
     * Sleep between completeness checks; 240000 ms divided by 400 ms gives about 600 passes.
     */
    private const val POLL_INTERVAL_MS = 400L
    /**
     * 240000 ms, the figure the timeout log lines state as 240s.
     */
    private const val WATCHDOG_TIMEOUT_MS = 4 * 60_000L

    private const val PRIMARY_MASQUE = "aether-masque.toml"
    private const val SECONDARY_MASQUE = "aether-masque-secondary.toml"
    private const val PRIMARY_WG = "aether.toml"
    private const val SECONDARY_WG = "aether-secondary.toml"
    /**
     * The set recover scans; it holds every file identityFiles can return.
     */
    private val ALL_FILES = listOf(PRIMARY_WG, SECONDARY_WG, PRIMARY_MASQUE, SECONDARY_MASQUE)

    /**
     * Used as AETHER_API_ECH only when EchEndpointRoster.freshApiEch returns null.
     */
    private const val ECH_EMBEDDED = "AEX+DQBBrwAgACCbK1mYDYFz/BAn6S5t+Q/v+Oej3eFNxtPWgz50fNnFPAAEAAEAAQASY2xvdWRmbGFyZS1lY2guY29tAAA="
}
