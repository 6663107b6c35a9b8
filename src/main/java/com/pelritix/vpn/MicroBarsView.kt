package com.pelritix.vpn

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.view.View

/** Tiny "equalizer" bars serving as a discreet sparkline. */
class MicroBarsView(context: Context, private var barColor: Int, private var barColorAlt: Int = barColor) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val density = resources.displayMetrics.density
    /**
     * Oldest sample first. push trims it to at most maxBars, and seed fills it to maxBars.
     */
    private val samples = ArrayDeque<Float>()
    private val maxBars = 11

    /** Sets the pair of colours of the bars' gradient (primary → secondary by index). */
    fun setColors(primary: Int, secondary: Int = primary) {
        barColor = primary
        barColorAlt = secondary
        invalidate()
    }

    /** Adds a sample (a negative one becomes 0) and trims to [maxBars]. */
    fun push(value: Float) {
        samples.addLast(value.coerceAtLeast(0f))
        while (samples.size > maxBars) samples.removeFirst()
        invalidate()
    }

    /** Fills [maxBars] zero samples if the series is empty. */
    fun seed() {
        if (samples.isNotEmpty()) return
        repeat(maxBars) { samples.addLast(0f) }
        invalidate()
    }

    /** Resets every bar to 0. */
    fun reset() {
        samples.clear()
        seed()
    }

    /** Draws the bars: height normalised to the max, gradient by index, floor at 10 %. */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (samples.isEmpty()) return
        // The series is never empty here, so the fallback is never used.
        val maxValue = samples.maxOrNull() ?: 0f
        val gap = 1.8f * density
        // Example at density 2 and width 110 px: gap 3.6 px, bar (110 − 36) / 11 ≈ 6.7 px.
        val barW = (width - gap * (maxBars - 1)) / maxBars
        if (barW <= 0f) return
        val radius = 1.2f * density
        samples.forEachIndexed { index, value ->
            // Normalised height; a floor above 0 keeps low bars always visible.
            val norm = if (maxValue <= 0f) 0f else value / maxValue
            // Ranges from 0.10 to 1.0. An all-zero series draws every bar at 10 % of the height.
            val amount = 0.10f + norm * 0.9f
            val barH = height * amount
            val left = index * (barW + gap)
            // Colour depends on the slot index, not the value. With fewer than maxBars samples,
            // only the start of the gradient is used.
            val t = index / (maxBars - 1).toFloat()
            val band = Sculpt.mix(barColor, barColorAlt, t)
            // The top alpha rises with height (0.41 to 0.95) and always fades to 0.06 at the
            // baseline.
            paint.shader = LinearGradient(0f, height - barH, 0f, height.toFloat(),
                Sculpt.withAlpha(band, 0.35f + amount * 0.6f),
                Sculpt.withAlpha(band, 0.06f), Shader.TileMode.CLAMP)
            canvas.drawRoundRect(RectF(left, height - barH, left + barW, height.toFloat()), radius, radius, paint)
        }
        // Clearing the shader stops the last gradient from leaking into later draws with this
        // paint.
        paint.shader = null
    }
}
