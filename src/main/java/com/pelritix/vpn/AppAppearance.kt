package com.pelritix.vpn

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color

/**
 * The app's colours. The theme follows the system's night mode: [load] gives the dark or the
 * light [Palette], and LoginActivity picks the matching window theme through [isNight].
 */
object AppAppearance {

    /**
     * Every colour a screen reads; each "…Text" colour is that hue as text readable on a surface. [lighting] is how the sculpted surfaces are lit; the views
     * compare it with Sculpt.LIGHT_LIGHTING (1 for the light palette, 0 for the dark one).
     */
    class Palette(
        val canvas: Int,
        val surface: Int,
        val surfaceVariant: Int,
        val ink: Int,
        val muted: Int,
        val faint: Int,
        val divider: Int,
        val primary: Int,
        val primaryText: Int,
        val primaryContainer: Int,
        val connected: Int,
        val connectedText: Int,
        val amber: Int,
        val amberText: Int,
        val error: Int,
        val danger: Int,
        val violet: Int,
        val violetText: Int,
        val neonBlue: Int,
        val neonViolet: Int,
        val lighting: Int,
    )

    private val DARK = Palette(
        canvas = Color.rgb(0x0E, 0x11, 0x18), surface = Color.rgb(0x18, 0x1C, 0x26),
        surfaceVariant = Color.rgb(0x22, 0x28, 0x35), ink = Color.rgb(0xEE, 0xF1, 0xF7),
        muted = Color.rgb(0xA3, 0xAB, 0xBD), faint = Color.rgb(0x6B, 0x73, 0x85),
        divider = Color.rgb(0x2C, 0x32, 0x40), primary = Color.rgb(0x4F, 0x8C, 0xFF),
        primaryText = Color.rgb(0x8A, 0xB4, 0xFF), primaryContainer = Color.rgb(0x1B, 0x2C, 0x52),
        connected = Color.rgb(0x2E, 0xC2, 0x7E), connectedText = Color.rgb(0x6E, 0xE7, 0xA8),
        amber = Color.rgb(0xF5, 0xB0, 0x3C), amberText = Color.rgb(0xFC, 0xD3, 0x8D),
        error = Color.rgb(0xF2, 0x5C, 0x5C), danger = Color.rgb(0xE5, 0x39, 0x35),
        violet = Color.rgb(0x9B, 0x7B, 0xFF), violetText = Color.rgb(0xC4, 0xB5, 0xFD),
        neonBlue = Color.rgb(0x3D, 0xD6, 0xFF), neonViolet = Color.rgb(0xB5, 0x6C, 0xFF),
        lighting = 0,
    )

    private val LIGHT = Palette(
        canvas = Color.rgb(0xF4, 0xF6, 0xFA), surface = Color.WHITE,
        surfaceVariant = Color.rgb(0xE8, 0xEC, 0xF3), ink = Color.rgb(0x14, 0x18, 0x22),
        muted = Color.rgb(0x55, 0x5E, 0x70), faint = Color.rgb(0x8A, 0x92, 0xA3),
        divider = Color.rgb(0xDA, 0xDF, 0xE8), primary = Color.rgb(0x25, 0x63, 0xEB),
        primaryText = Color.rgb(0x1D, 0x4E, 0xD8), primaryContainer = Color.rgb(0xDB, 0xE6, 0xFF),
        connected = Color.rgb(0x16, 0xA3, 0x4A), connectedText = Color.rgb(0x15, 0x80, 0x3D),
        amber = Color.rgb(0xD9, 0x77, 0x06), amberText = Color.rgb(0xB4, 0x53, 0x09),
        error = Color.rgb(0xDC, 0x26, 0x26), danger = Color.rgb(0xB9, 0x1C, 0x1C),
        violet = Color.rgb(0x7C, 0x3A, 0xED), violetText = Color.rgb(0x6D, 0x28, 0xD9),
        neonBlue = Color.rgb(0x02, 0x84, 0xC7), neonViolet = Color.rgb(0x93, 0x33, 0xEA),
        lighting = 1,
    )

    fun isNight(ctx: Context): Boolean =
        (ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

    fun load(ctx: Context): Palette = if (isNight(ctx)) DARK else LIGHT

    /** True when white text reads better than black on [color] (relative luminance under 0.5). */
    fun isDark(color: Int): Boolean = Color.luminance(color) < 0.5f
}
