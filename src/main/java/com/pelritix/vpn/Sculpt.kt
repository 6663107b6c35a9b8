package com.pelritix.vpn

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import androidx.core.graphics.ColorUtils
import kotlin.math.roundToInt

/**
 * The "sculpted" surfaces of the orbit screens: colour arithmetic on packed ARGB ints and the
 * rounded, rimmed backgrounds the cards, pills and tiles wear. A sculpted surface is lit from
 * above: a slightly lighter top fading into the fill, with a thin rim; pressed, the light flips
 * to the bottom so the surface reads as pushed in.
 */
object Sculpt {
    /** The [AppAppearance.Palette.lighting] of the light palettes. */
    const val LIGHT_LIGHTING = 1

    /** [color] with its alpha replaced by [alpha] (0..1). */
    fun withAlpha(color: Int, alpha: Float): Int =
        ColorUtils.setAlphaComponent(color, (alpha.coerceIn(0f, 1f) * 255f).roundToInt())

    /** [base] moved [amount] (0..1) of the way toward [toward], alpha included. */
    fun blend(base: Int, toward: Int, amount: Float): Int =
        ColorUtils.blendARGB(base, toward, amount.coerceIn(0f, 1f))

    /** The colour at [t] (0..1) along a gradient from [from] to [to]. */
    fun mix(from: Int, to: Int, t: Float): Int = blend(from, to, t)

    /** [color] pushed [depth] (0..1) toward shadow, for a surface set into another. */
    fun recess(color: Int, depth: Float): Int = blend(color, Color.BLACK, depth)

    /**
     * A rounded fill of [radiusDp] (999 gives a pill) with a one-dp [stroke] rim, lit from the top,
     * or from the bottom while [pressedState].
     */
    fun sculptedBackground(density: Float, fill: Int, radiusDp: Int, stroke: Int, pressedState: Boolean = false): Drawable {
        val lit = blend(fill, Color.WHITE, 0.06f)
        return GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            if (pressedState) intArrayOf(fill, lit) else intArrayOf(lit, fill),
        ).apply {
            cornerRadius = radiusDp * density
            setStroke(density.roundToInt().coerceAtLeast(1), stroke)
        }
    }

    /**
     * A sculpted surface whose touch shows a [tint] ripple, rimmed in [rimColor] at 60 % of its
     * alpha.
     */
    fun sculptedRipple(density: Float, fill: Int, radiusDp: Int, tint: Int, rimColor: Int): Drawable {
        val mask = GradientDrawable().apply {
            setColor(Color.WHITE)
            cornerRadius = radiusDp * density
        }
        return RippleDrawable(
            ColorStateList.valueOf(withAlpha(tint, 0.18f)),
            sculptedBackground(density, fill, radiusDp, withAlpha(rimColor, Color.alpha(rimColor) / 255f * 0.6f)),
            mask,
        )
    }
}
