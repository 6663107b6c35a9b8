package com.pelritix.vpn

import android.content.Context
import android.content.SharedPreferences

/**
 * A SharedPreferences view that transparently scopes every get/put/contains/remove
 * to the active profile. Returned by [Context.profiled].
 */
internal class ProfiledPrefs(private val ctx: Context) : SharedPreferences {
    /**
     * Every profile shares the one "settings" file; only the rewritten keys keep their values
     * apart.
     */
    private val backing: SharedPreferences get() = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)
    /**
     * Looked up on every call, so a profile switch applies to an existing view without recreating
     * it.
     */
    private fun k(key: String) = Profiles.key(ctx, key)

    override fun getString(key: String, defValue: String?): String? = backing.getString(k(key), defValue)
    override fun getStringSet(key: String, defValues: MutableSet<String>?): MutableSet<String>? = backing.getStringSet(k(key), defValues)
    override fun getInt(key: String, defValue: Int): Int = backing.getInt(k(key), defValue)
    override fun getLong(key: String, defValue: Long): Long = backing.getLong(k(key), defValue)
    override fun getFloat(key: String, defValue: Float): Float = backing.getFloat(k(key), defValue)
    override fun getBoolean(key: String, defValue: Boolean): Boolean = backing.getBoolean(k(key), defValue)
    override fun contains(key: String): Boolean = backing.contains(k(key))

    override fun edit(): SharedPreferences.Editor {
        val real = backing.edit()
        // Hands the editor the same mapping the getters use, so a value written here reads back
        // under the same profile.
        return ProfiledEditor(real) { k(it) }
    }

    // Only surface keys that carry a profile prefix, and strip that prefix back off,
    // so callers see the unprefixed names.
    override fun getAll(): Map<String, *> =
        backing.all
            .filterKeys { Profiles.stripProfile(it) != null }
            .mapKeys { Profiles.stripProfile(it.key)!! }

    // Listeners are registered directly on the backing prefs.
    override fun registerOnSharedPreferenceChangeListener(l: SharedPreferences.OnSharedPreferenceChangeListener) =
        backing.registerOnSharedPreferenceChangeListener(l)
    /**
     * Needs the same listener instance that was passed to register.
     */
    override fun unregisterOnSharedPreferenceChangeListener(l: SharedPreferences.OnSharedPreferenceChangeListener) =
        backing.unregisterOnSharedPreferenceChangeListener(l)
}
