/*
 * Counts VPN session bytes against a stored checkpoint and reports the difference to the server
 * through AuthApi.reportUsage. tryReport either resends the stored pending report or works out a
 * new delta from the session's cumulative counter. It stores that delta as pending, then sends it.
 * The callback clears the pending report and moves the checkpoint only when the server accepts it.
 * beginSession zeroes the checkpoint and bumps the epoch, so an accepted report from an earlier
 * session cannot move the new checkpoint. An AtomicBoolean keeps at most one request outstanding,
 * and reports are throttled by time and size unless forced.
 */
package com.pelritix.vpn

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Reports per-session bandwidth to the backend.
 *
 * The pending delta is stored before the network call, resent with the same
 * report id if needed, and cleared only after the server accepts it. The
 * checkpoint advances only if the connection epoch has not changed meanwhile.
 */
object UsageReporter {

    private const val PREFS_NAME = "pelritix_usage_checkpoint"
    private const val KEY_CHECKPOINT_BYTES = "checkpoint_bytes"
    private const val KEY_EPOCH = "epoch"
    private const val KEY_PENDING_ID = "pending_id"
    private const val KEY_PENDING_DELTA = "pending_delta"
    private const val KEY_PENDING_SENT = "pending_sent"
    private const val KEY_PENDING_EPOCH = "pending_epoch"
    private const val KEY_PENDING_OWNER = "pending_owner"
    private const val KEY_LAST_REPORT_AT = "last_report_at"

    /**
     * Set just before the pending report is written and cleared only in the reportUsage callback,
     * whatever the result; while set, tryReport returns false.
     */
    private val reportInFlight = AtomicBoolean(false)

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Turns the first 8 digest bytes into 16 hex characters, so a pending report can be tied to a
     * token without storing the token.
     */
    private fun ownerTag(token: String): String =
        MessageDigest.getInstance("SHA-256").digest(token.toByteArray())
            .take(8).joinToString("") { "%02x".format(it) }

    fun onTrafficUpdate(context: Context, cumulativeBytesThisSession: Long) {
        tryReport(context, cumulativeBytesThisSession, force = false, onDone = null)
    }

    fun flush(context: Context, cumulativeBytesThisSession: Long, onDone: (() -> Unit)? = null) {
        // A pending report goes out first; once it is accepted, this session's own bytes follow.
        val resending = prefs(context).getString(KEY_PENDING_ID, null) != null
        // With a pending report, the wrapped callback runs flush again if that report was
        // accepted, which sends this session's newer bytes. If the report is still pending, it
        // just calls the caller's onDone, which ends the repeat.
        @Suppress("NAME_SHADOWING")
        val onDone = if (!resending) onDone else fun() {
            if (prefs(context).getString(KEY_PENDING_ID, null) == null) flush(context, cumulativeBytesThisSession, onDone)
            else onDone?.invoke()
        }
        // False means no request was started, so no callback will come.
        if (!tryReport(context, cumulativeBytesThisSession, force = true, onDone = onDone)) {
            onDone?.invoke()
        }
    }

    fun beginSession(context: Context) {
        val p = prefs(context)
        // After the epoch changes, any report made earlier no longer matches it and leaves the
        // checkpoint alone.
        p.edit()
            .putLong(KEY_CHECKPOINT_BYTES, 0L)
            .putLong(KEY_EPOCH, p.getLong(KEY_EPOCH, 0L) + 1L)
            .apply()
    }

    fun reset(context: Context) = prefs(context).edit().clear().apply()

    /**
     * Stores one delta as pending before sending it; a stored pending report is
     * resent with its original id until the server accepts it, and only then
     * may it affect the checkpoint.
     */
    private fun tryReport(
        context: Context,
        cumulativeBytesThisSession: Long,
        force: Boolean,
        onDone: (() -> Unit)?
    ): Boolean {
        val appContext = context.applicationContext
        val p = prefs(appContext)
        val epoch = p.getLong(KEY_EPOCH, 0L)
        val existingId = p.getString(KEY_PENDING_ID, null)
        val now = System.currentTimeMillis()
        val lastReportAt = p.getLong(KEY_LAST_REPORT_AT, 0L)
        // If the clock is earlier than the last report, the throttle counts as elapsed.
        val withinThrottle = now >= lastReportAt && now - lastReportAt < MIN_INTERVAL_MS

        val reportId: String
        val delta: Long
        val sentBytes: Long
        val reportEpoch: Long

        // A pending id with a zero delta is ignored and a new delta is computed.
        if (existingId != null && p.getLong(KEY_PENDING_DELTA, 0L) > 0L) {
            if (!force && withinThrottle) return false
            reportId = existingId
            delta = p.getLong(KEY_PENDING_DELTA, 0L)
            sentBytes = p.getLong(KEY_PENDING_SENT, 0L)
            reportEpoch = p.getLong(KEY_PENDING_EPOCH, epoch)
        } else {
            val checkpoint = p.getLong(KEY_CHECKPOINT_BYTES, 0L)
            // When the counter is below the checkpoint, the whole counter counts as new; with a
            // checkpoint of 5 MB and 3 MB cumulative, the delta is 3 MB.
            delta = if (cumulativeBytesThisSession >= checkpoint) {
                cumulativeBytesThisSession - checkpoint
            } else {
                cumulativeBytesThisSession
            }
            if (delta <= 0L) return false
            // Unforced, 1 MB within three minutes of the last attempt is skipped, while 2 MiB or
            // more is sent at once.
            if (!force && withinThrottle && delta < MIN_DELTA_BYTES) return false
            reportEpoch = epoch
            sentBytes = cumulativeBytesThisSession
            reportId = UUID.randomUUID().toString().replace("-", "")
        }

        val token = SessionManager.getToken(appContext) ?: return false
        val owner = ownerTag(token)
        // A missing owner counts as matching. A report stored under another token is dropped, and
        // the retry computes a fresh delta.
        if (existingId != null && p.getString(KEY_PENDING_OWNER, owner) != owner) {
            p.edit().remove(KEY_PENDING_ID).remove(KEY_PENDING_DELTA)
                .remove(KEY_PENDING_SENT).remove(KEY_PENDING_EPOCH)
                .remove(KEY_PENDING_OWNER).apply()
            return tryReport(appContext, cumulativeBytesThisSession, force, onDone)
        }
        if (!reportInFlight.compareAndSet(false, true)) return false

        // Stored before the call so a failed or lost request is resent with the same id. Storing
        // the timestamp here makes the throttle count from the attempt.
        p.edit()
            .putString(KEY_PENDING_ID, reportId)
            .putLong(KEY_PENDING_DELTA, delta)
            .putLong(KEY_PENDING_SENT, sentBytes)
            .putLong(KEY_PENDING_EPOCH, reportEpoch)
            .putString(KEY_PENDING_OWNER, owner)
            .putLong(KEY_LAST_REPORT_AT, now)
            .apply()

        AuthApi.reportUsage(
            token,
            delta,
            { result ->
                val rp = prefs(appContext)
                // If the token changed meanwhile, the pending report stays, and the owner check
                // later drops it.
                if (SessionManager.getToken(appContext) == token &&
                    result == AuthApi.ReportResult.Accepted
                ) {
                    val editor = rp.edit()
                        .remove(KEY_PENDING_ID)
                        .remove(KEY_PENDING_DELTA)
                        .remove(KEY_PENDING_SENT)
                        .remove(KEY_PENDING_EPOCH)
                        .remove(KEY_PENDING_OWNER)
                    // The checkpoint becomes the absolute cumulative count that was sent, not the
                    // old value plus the delta.
                    if (reportEpoch == rp.getLong(KEY_EPOCH, 0L)) {
                        editor.putLong(KEY_CHECKPOINT_BYTES, sentBytes)
                    }
                    editor.apply()
                }
                reportInFlight.set(false)
                onDone?.invoke()
            },
            reportId
        )
        return true
    }

    /**
     * 2,097,152 bytes.
     */
    private const val MIN_DELTA_BYTES = 2L * 1024 * 1024
    /**
     * 180,000 ms.
     */
    private const val MIN_INTERVAL_MS = 3 * 60 * 1000L
}
