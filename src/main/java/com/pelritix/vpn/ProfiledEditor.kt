/*
 * Wraps a SharedPreferences editor so that each keyed write and removal passes its key through the
 * rewrite function before reaching the real editor, while clear, commit and apply go straight
 * through; each wrapped call returns this wrapper rather than the real editor.
 */
package com.pelritix.vpn

import android.content.SharedPreferences

/**
 * Edits remap their keys through the same scoping function, then delegate to
 * the real editor — so apply()/commit() keep their normal transaction semantics.
 */
internal class ProfiledEditor(
    private val real: SharedPreferences.Editor,
    private val rewrite: (String) -> String
) : SharedPreferences.Editor {
    /**
     * Returning this wrapper keeps chained calls rewritten, and the key is rewritten when put is
     * called, not at commit.
     */
    override fun putString(key: String, value: String?): SharedPreferences.Editor = apply { real.putString(rewrite(key), value) }
    override fun putStringSet(key: String, values: MutableSet<String>?): SharedPreferences.Editor = apply { real.putStringSet(rewrite(key), values) }
    override fun putInt(key: String, value: Int): SharedPreferences.Editor = apply { real.putInt(rewrite(key), value) }
    override fun putLong(key: String, value: Long): SharedPreferences.Editor = apply { real.putLong(rewrite(key), value) }
    override fun putFloat(key: String, value: Float): SharedPreferences.Editor = apply { real.putFloat(rewrite(key), value) }
    override fun putBoolean(key: String, value: Boolean): SharedPreferences.Editor = apply { real.putBoolean(rewrite(key), value) }
    /**
     * Removal is rewritten the same way so it targets the name the puts stored under.
     */
    override fun remove(key: String): SharedPreferences.Editor = apply { real.remove(rewrite(key)) }
    /**
     * Clear is not scoped, so the real editor clears every key it holds, rewritten or not.
     */
    override fun clear(): SharedPreferences.Editor = apply { real.clear() }
    override fun commit(): Boolean = real.commit()
    override fun apply() = real.apply()
}
