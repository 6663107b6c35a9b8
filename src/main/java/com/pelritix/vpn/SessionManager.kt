package com.pelritix.vpn

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.security.KeyStore

object SessionManager {
    private const val TAG = "SessionManager"
    private const val FILE_NAME = "pelritix_secure_auth"
    /**
     * Matches the default alias MasterKey.Builder uses, so deleting this entry removes the key
     * that createEncrypted builds.
     */
    private const val MASTER_KEY_ALIAS = "_androidx_security_master_key_"
    private const val KEY_USERNAME = "auth_username"
    private const val KEY_TOKEN = "auth_token"
    private const val KEY_ACCOUNT_EXPIRES_AT = "auth_account_expires_at"
    private const val KEY_LAST_VERIFIED_AT = "auth_last_verified_at"
    private const val KEY_USAGE_TOTAL_BYTES = "auth_usage_total_bytes"

    // Encrypted preferences, created once and reused; creation failures are caught
    // instead of propagating to callers.
    @Volatile
    private var cached: SharedPreferences? = null

    // Time of the last failed initialization; further attempts are skipped until
    // RETRY_AFTER_FAILURE_MS has passed.
    @Volatile
    private var lastFailureAt: Long = 0L
    private const val RETRY_AFTER_FAILURE_MS = 60_000L
    private val lock = Any()

    // Returns null (instead of throwing) if encrypted storage cannot be initialized even
    // after a recovery attempt - callers must treat that the same as "no stored session".
    private fun prefs(context: Context): SharedPreferences? {
        cached?.let { return it }
        synchronized(lock) {
            // Checked again under the lock so that only one thread builds the instance when
            // several miss the fast path at once.
            cached?.let { return it }

            val lastFailure = lastFailureAt
            val now = System.currentTimeMillis()
            // A negative difference, from the clock moving backwards, falls outside the range and
            // allows a retry. Example: a failure at 10:00:00 blocks until 10:01:00.
            if (lastFailure != 0L && now - lastFailure in 0 until RETRY_AFTER_FAILURE_MS) {
                return null
            }

            val appCtx = context.applicationContext
            var created = createEncrypted(appCtx)
            if (created == null) {
                Log.w(TAG, "Encrypted session storage is unreadable; resetting it once")
                // This discards any stored session, so the user is signed out after recovery.
                resetBrokenStorage(appCtx)
                created = createEncrypted(appCtx)
            }

            if (created == null) {
                lastFailureAt = System.currentTimeMillis()
                return null
            }
            // Clearing the marker on success means a later failure starts a fresh back-off window.
            lastFailureAt = 0L
            cached = created
            return created
        }
    }

    private fun createEncrypted(appCtx: Context): SharedPreferences? {
        return try {
            val masterKey = MasterKey.Builder(appCtx)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            EncryptedSharedPreferences.create(
                appCtx,
                FILE_NAME,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (e: Exception) {
            Log.w(TAG, "EncryptedSharedPreferences.create failed: ${e.javaClass.simpleName}")
            null
        }
    }

    // Wipe both the encrypted prefs file and the Android KeyStore master key it was
    // sealed with, so the next EncryptedSharedPreferences.create call starts from a
    // clean slate instead of re-reading the same corrupted blob.
    private fun resetBrokenStorage(appCtx: Context) {
        runCatching { appCtx.deleteSharedPreferences(FILE_NAME) }
        runCatching {
            val ks = KeyStore.getInstance("AndroidKeyStore")
            ks.load(null)
            ks.deleteEntry(MASTER_KEY_ALIAS)
        }
    }

    fun saveSession(
        context: Context,
        username: String,
        token: String,
        accountExpiresAt: String?
    ): Boolean {
        val p = prefs(context) ?: return false
        val editor = p.edit()
            .putString(KEY_USERNAME, username)
            .putString(KEY_TOKEN, token)
            .putLong(KEY_LAST_VERIFIED_AT, System.currentTimeMillis())
            .remove(KEY_USAGE_TOTAL_BYTES)
        if (accountExpiresAt != null) {
            editor.putString(KEY_ACCOUNT_EXPIRES_AT, accountExpiresAt)
        } else {
            editor.remove(KEY_ACCOUNT_EXPIRES_AT)
        }
        // commit writes synchronously, so the caller learns whether the session was persisted.
        // apply in the updates below gives no result.
        return editor.commit()
    }

    fun getToken(context: Context): String? = prefs(context)?.getString(KEY_TOKEN, null)

    fun getUsername(context: Context): String? = prefs(context)?.getString(KEY_USERNAME, null)

    fun getAccountExpiresAt(context: Context): String? = prefs(context)?.getString(KEY_ACCOUNT_EXPIRES_AT, null)

    fun updateAccountInfo(context: Context, username: String?, accountExpiresAt: String?) {
        val p = prefs(context) ?: return
        val editor = p.edit()
        username?.let { editor.putString(KEY_USERNAME, it) }
        if (accountExpiresAt != null) {
            editor.putString(KEY_ACCOUNT_EXPIRES_AT, accountExpiresAt)
        } else {
            editor.remove(KEY_ACCOUNT_EXPIRES_AT)
        }
        editor.apply()
    }

    fun updateUsageTotal(context: Context, totalBytes: Long?) {
        // A null total leaves the stored value untouched rather than clearing it.
        if (totalBytes != null) prefs(context)?.edit()?.putLong(KEY_USAGE_TOTAL_BYTES, totalBytes)?.apply()
    }

    fun getUsageTotal(context: Context): Long? {
        val p = prefs(context) ?: return null
        // contains separates "never reported" (null) from a stored zero.
        return if (p.contains(KEY_USAGE_TOTAL_BYTES)) p.getLong(KEY_USAGE_TOTAL_BYTES, 0L) else null
    }

    fun hasSession(context: Context): Boolean {
        // An empty token counts as no session.
        return !getToken(context).isNullOrEmpty()
    }

    // Initializes the encrypted storage ahead of time so later calls reuse the
    // cached instance.
    fun warmUp(context: Context) {
        prefs(context)
    }

    // Records the current time as the last successful verification.
    fun markVerifiedNow(context: Context) {
        prefs(context)?.edit()?.putLong(KEY_LAST_VERIFIED_AT, System.currentTimeMillis())?.apply()
    }

    fun lastVerifiedAt(context: Context): Long =
        prefs(context)?.getLong(KEY_LAST_VERIFIED_AT, 0L) ?: 0L

    // True only when a verification happened recently enough (and in the past -
    // a future-dated value fails this check).
    fun isVerifiedWithin(context: Context, windowMs: Long): Boolean {
        val last = lastVerifiedAt(context)
        if (last <= 0L) return false
        val age = System.currentTimeMillis() - last
        // Example: a window of 60000 with the last verification 10000 ms ago gives true.
        return age in 0..windowMs
    }

    fun clearSession(context: Context) {
        prefs(context)?.edit()?.clear()?.commit()
        UsageReporter.reset(context)
        NanaProAccess.setAllowed(context.applicationContext, false)
    }
}
