package com.pelritix.vpn

import android.content.Context
import android.graphics.Typeface

/**
 * The app's faces per language: Vazirmatn for Persian, Noto Sans SC for Chinese, the system
 * sans-serif for English. Each font is loaded once from res/font.
 */
object Typefaces {
    private val cache = HashMap<Int, Typeface>()

    private fun font(ctx: Context, id: Int): Typeface = synchronized(cache) {
        cache.getOrPut(id) { runCatching { ctx.resources.getFont(id) }.getOrDefault(Typeface.DEFAULT) }
    }

    fun regular(ctx: Context): Typeface = when (AppLanguage.current(ctx)) {
        "fa" -> font(ctx, R.font.vazirmatn_regular)
        "zh" -> font(ctx, R.font.noto_sc_regular)
        else -> Typeface.DEFAULT
    }

    fun medium(ctx: Context): Typeface = when (AppLanguage.current(ctx)) {
        "fa" -> font(ctx, R.font.vazirmatn_medium)
        "zh" -> font(ctx, R.font.noto_sc_medium)
        else -> Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }

    /** Numbers and log text: the same monospace face in every language. */
    fun mono(ctx: Context): Typeface = Typeface.MONOSPACE

    /** Extra line height for scripts whose marks reach above and below the Latin line. */
    fun lineHeightMult(): Float = when (AppLanguage.current()) {
        "fa" -> 1.2f
        "zh" -> 1.1f
        else -> 1f
    }
}
