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
