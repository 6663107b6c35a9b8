package com.pelritix.vpn

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.view.View

/** Micro-barres « équaliseur » servant de sparkline discrète. */
class MicroBarsView(context: Context, private var barColor: Int, private var barColorAlt: Int = barColor) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val density = resources.displayMetrics.density
    /**
     * Oldest sample first. push trims it to at most maxBars, and seed fills it to maxBars.
     */
    private val samples = ArrayDeque<Float>()
    private val maxBars = 11

    /** Définit la paire de couleurs du gradient des barres (primaire → secondaire selon l'index). */
    fun setColors(primary: Int, secondary: Int = primary) {
        barColor = primary
        barColorAlt = secondary
        invalidate()
    }

    /** Ajoute un échantillon (négatif ramené à 0) et tronque à [maxBars]. */
    fun push(value: Float) {
        samples.addLast(value.coerceAtLeast(0f))
        while (samples.size > maxBars) samples.removeFirst()
        invalidate()
    }

    /** Remplit [maxBars] échantillons nuls si la série est vide. */
    fun seed() {
        if (samples.isNotEmpty()) return
        repeat(maxBars) { samples.addLast(0f) }
        invalidate()
    }

    /** Remet toutes les barres à 0. */
    fun reset() {
        samples.clear()
        seed()
    }

    /** Dessine les barres : hauteur normalisée au max, gradient selon l'index, plancher à 10 %. */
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
            // Hauteur normalisée ; un plancher > 0 laisse des barres basses toujours visibles.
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
