/*
 * Small color and easing helpers: alpha set from a fraction, a luminance test for light palettes,
 * and smoothstep easing.
 */
package com.pelritix.vpn

import androidx.core.graphics.ColorUtils
import kotlin.math.roundToInt

internal fun glassAlpha(color: Int, fraction: Float): Int =
    (fraction * 255f).roundToInt().coerceIn(0, 255).let { ColorUtils.setAlphaComponent(color, it) }

internal fun isLightPalette(palette: AppAppearance.Palette): Boolean =
    ColorUtils.calculateLuminance(palette.canvas) > 0.5

/**
 * The input is clamped first, so 0.25 eases to 0.15625.
 */
internal fun smooth01(t: Float): Float {
    val x = t.coerceIn(0f, 1f)
    return x * x * (3f - 2f * x)
}
