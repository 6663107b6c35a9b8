package com.pelritix.vpn

import android.content.Context
import android.content.SharedPreferences

/** A view of the settings scoped to the active profile. */
fun Context.profiled(): SharedPreferences = ProfiledPrefs(this)

/** Generic type-dispatched put; unsupported types leave the editor unchanged. */
internal fun SharedPreferences.Editor.putValue(key: String, value: Any?): SharedPreferences.Editor = when (value) {
    is Boolean -> putBoolean(key, value)
    is Int -> putInt(key, value)
    is Long -> putLong(key, value)
    is Float -> putFloat(key, value)
    is String -> putString(key, value)
    is Set<*> -> putStringSet(key, value.map { it.toString() }.toSet())
    else -> this
}

/** The same view, for the call sites that pass the context as an argument. */
@JvmName("profiledOf")
fun profiled(c: Context): SharedPreferences = c.profiled()

/**
 * Settings profiles inside the one "settings" file: each scoped key is stored as
 * "profile:<name>:<key>", under the profile named by [ACTIVE_KEY] ("default" until one is chosen).
 */
object Profiles {
    private const val ACTIVE_KEY = "active_settings_profile"
    private const val PREFIX = "profile:"

    fun key(ctx: Context, key: String): String {
        val active = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE).getString(ACTIVE_KEY, null) ?: "default"
        return "$PREFIX$active:$key"
    }

    /** The setting's own name for a scoped key, or null when [key] is not scoped. */
    fun stripProfile(key: String): String? =
        if (key.startsWith(PREFIX)) key.removePrefix(PREFIX).substringAfter(':', "").ifEmpty { null } else null
}
