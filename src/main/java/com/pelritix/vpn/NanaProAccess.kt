package com.pelritix.vpn

import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import android.util.Log
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Stores NanaPro access as a flag plus the time it was last confirmed, and shares them between the
 * async and blocking checks.
 */
object NanaProAccess {
    private const val TAG = "NanaProAccess"
    private const val SETTINGS_PREFS = "settings"
    private const val PREF_KEY = "nana_premium"
    private const val PREF_CONFIRMED_AT = "nana_premium_confirmed_at"
    private const val PREF_ATTEMPT_AT = "nana_premium_checked_at"

    /**
     * 10 min, 3 min and 72 h (259,200,000 ms) in milliseconds.
     */
    const val CONNECT_FRESH_MS = 10L * 60 * 1000
    const val PERIODIC_INTERVAL_MS = 3L * 60 * 1000
    const val MAX_UNCONFIRMED_MS = 72L * 60 * 60 * 1000
    private const val BLOCKING_WAIT_MS = 5000L

    const val DENIED_MESSAGE = "NanaPro is not enabled for this account"

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE)

    fun isAllowed(context: Context): Boolean {
        val p = prefs(context)
        if (!p.getBoolean(PREF_KEY, false)) return false
        val age = System.currentTimeMillis() - p.getLong(PREF_CONFIRMED_AT, 0L)
        // A never-stored confirmation time of 0 gives a huge age, and a clock set back gives a
        // negative one; both count as not allowed.
        return age in 0..MAX_UNCONFIRMED_MS
    }

    fun setAllowed(context: Context, allowed: Boolean) {
        // The time is stamped on a denial too, so it also marks the last server answer.
        prefs(context).edit()
            .putBoolean(PREF_KEY, allowed)
            .putLong(PREF_CONFIRMED_AT, System.currentTimeMillis())
            .apply()
        if (!allowed) {
            val appContext = context.applicationContext
            // Keep cache clearing off the main thread.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                val worker = Thread({ NanaProSubscription.clearCache(appContext) }, "nanapro-clear")
                worker.start()
            } else {
                NanaProSubscription.clearCache(appContext)
            }
        }
    }

    private fun confirmedAgeMs(context: Context): Long =
        System.currentTimeMillis() - prefs(context).getLong(PREF_CONFIRMED_AT, 0L)

    fun refresh(context: Context, minIntervalMs: Long = 0L, onDone: ((Boolean) -> Unit)? = null) {
        val appContext = context.applicationContext
        val token = SessionManager.getToken(appContext)
        if (token.isNullOrEmpty()) {
            setAllowed(appContext, false)
            onDone?.invoke(false)
            return
        }
        val p = prefs(appContext)
        val last = p.getLong(PREF_ATTEMPT_AT, 0L)
        if (minIntervalMs > 0 && System.currentTimeMillis() - last < minIntervalMs) {
            onDone?.invoke(isAllowed(appContext))
            return
        }
        // Stamped before the call, so a request that fails still counts against minIntervalMs.
        p.edit().putLong(PREF_ATTEMPT_AT, System.currentTimeMillis()).apply()

        AuthApi.verify(token) { result ->
            val allowed = when (result) {
                is AuthApi.VerifyResult.Valid -> {
                    setAllowed(appContext, result.nanaPremium)
                    "server answered: nana_premium=${if (result.nanaPremium) "yes" else "no"}"
                        .also { Log.i(TAG, it); ConnectionLog.record("NanaPro access: $it") }
                    result.nanaPremium
                }
                AuthApi.VerifyResult.Invalid -> {
                    setAllowed(appContext, false)
                    "server says the session is invalid: no access"
                        .also { Log.i(TAG, it); ConnectionLog.record("NanaPro access: $it") }
                    false
                }
                // The confirmation time is not touched, so without a server answer a grant lapses
                // 72 h after the last one.
                AuthApi.VerifyResult.NetworkError -> {
                    val kept = isAllowed(appContext)
                    "server not reachable: keeping the last known value (${if (kept) "yes" else "no"})"
                        .also { Log.i(TAG, it); ConnectionLog.record("NanaPro access: $it") }
                    kept
                }
            }
            onDone?.invoke(allowed)
        }
    }

    fun refreshBlocking(context: Context, freshForMs: Long = 0L): Boolean {
        // Only a grant can skip the server. A denial is always checked again.
        if (freshForMs > 0 && isAllowed(context)) {
            val age = confirmedAgeMs(context)
            if (age in 0..freshForMs) return true
        }
        // Never block the main thread waiting for the server.
        if (Looper.myLooper() == Looper.getMainLooper()) return isAllowed(context)
        val done = CountDownLatch(1)
        val result = AtomicBoolean(false)
        // Passing 0 skips the interval check, so a blocking caller always asks the server.
        refresh(context, 0L) { allowed ->
            result.set(allowed)
            done.countDown()
        }
        val answered = try {
            done.await(BLOCKING_WAIT_MS, TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
            // Restores the interrupt flag for the caller and falls back to the stored value.
            Thread.currentThread().interrupt()
            false
        }
        // The callback can still fire after a timeout and update the stored value for later calls.
        if (!answered) {
            val kept = isAllowed(context)
            "no answer within ${BLOCKING_WAIT_MS / 1000}s before connecting: using the last known value (${if (kept) "yes" else "no"})"
                .also { Log.i(TAG, it); ConnectionLog.record("NanaPro access: $it") }
            return kept
        }
        return result.get()
    }
}
