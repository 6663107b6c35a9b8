package com.pelritix.vpn

import android.content.Context
import android.graphics.Typeface
import android.widget.TextView
import kotlin.math.roundToInt

// Letter spacing is not applied in languages other than English.
internal fun spacing(v: Float): Float =
    if (AppLanguage.current() != "en") 0f else v

@JvmName("spacedBy")
internal fun Float.spacing(): Float = spacing(this)

/** Rounds [dp] to whole pixels for [ctx]'s screen. */
internal fun px(ctx: Context, dp: Int): Int = (dp * ctx.resources.displayMetrics.density).roundToInt()

/**
 * An orbit-card caption: one line in the app's monospace ([mono]) or regular face, letter-spaced
 * by [spacing] in English. A [value] label is the bold figure of a tile.
 */
internal fun orbitLabel(
    context: Context,
    text: String,
    sizeSp: Float,
    color: Int,
    mono: Boolean = false,
    value: Boolean = false,
    spacing: Float = 0f,
): TextView = TextView(context).apply {
    this.text = text
    textSize = sizeSp
    setTextColor(color)
    isSingleLine = true
    includeFontPadding = false
    letterSpacing = spacing.spacing()
    val face = if (mono) Typefaces.mono(context) else Typefaces.medium(context)
    typeface = if (value) Typeface.create(face, Typeface.BOLD) else face
}
