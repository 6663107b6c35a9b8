package com.pelritix.vpn

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.view.View
import kotlin.collections.ArrayDeque
import kotlin.ranges.coerceIn

/**
 * Hand-built waveform with no chart library: a buffer of samples in 0..1,
 * drawn as a line plus a soft area fill that fades toward transparent at the
 * bottom, with a glowing dot at the newest sample. Flat near-zero data simply
 * draws a faint flat line.
 */
@SuppressLint("ViewConstructor")
class MetricChartView(
context: Context,
private val accent: Int,
private val accentSecondary: Int = accent,
) : View(context) {

private val density = resources.displayMetrics.density
private val samples = ArrayDeque<Float>()

private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE
    strokeCap = Paint.Cap.ROUND
    strokeJoin = Paint.Join.ROUND
}
private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

private val linePath = Path()
private val areaPath = Path()
private var reveal = 1f
private var revealAnimator: ValueAnimator? = null

/** Fills the buffer with a flat baseline and starts the reveal animation. */
fun seed() {
    samples.clear()
    // The buffer starts full with 22 samples at 0.10, so the line spans the whole width
    // immediately.
    repeat(MAX_SAMPLES) { samples.addLast(0.10f) }
    startReveal()
}

/** Append one live sample, clamped to 0.04..1, to the buffer. */
fun push(sample: Float) {
    // The 0.04 floor keeps the line just above the base, even for zero or negative input.
    samples.addLast(sample.coerceIn(0.04f, 1f))
    // The oldest samples are dropped, so at most 22 are kept and each step stays w / 21 wide.
    while (samples.size > MAX_SAMPLES) samples.removeFirst()
    // A push during the reveal leaves the animation running. Otherwise the chart is drawn fully.
    if (revealAnimator?.isRunning != true) reveal = 1f
    invalidate()
}

/** Reset back to the flat baseline. */
fun reset() {
    seed()
    invalidate()
}

private fun startReveal() {
    revealAnimator?.cancel()
    reveal = 0f
    revealAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 560L
        addUpdateListener {
            reveal = it.animatedValue as Float
            invalidate()
        }
        start()
    }
}

override fun onDetachedFromWindow() {
    revealAnimator?.cancel()
    revealAnimator = null
    // A cancelled animator stops updating reveal, so it is set to 1 here to draw fully after
    // reattaching.
    reveal = 1f
    super.onDetachedFromWindow()
}

override fun onDraw(canvas: Canvas) {
    val n = samples.size
    // With fewer than two samples there is no line, and n - 1 would be zero in dx.
    if (n < 2 || width <= 0 || height <= 0) return

    val w = width.toFloat()
    val h = height.toFloat()
    val inset = 2f * density
    // For example, with h = 100 px and density 2, usable = 100 - 4 - 4.8 = 91.2. Value 1 lands at
    // y = 4.8, leaving room for the 2.4 dp dot, and value 0 lands at y = 96.
    val usable = h - inset - 2.4f * density
    // For example, 22 samples across 420 px gives dx = 20 px.
    val dx = w / (n - 1)

    linePath.reset()
    areaPath.reset()
    var lastX = 0f
    var lastY = h

    samples.forEachIndexed { index, value ->
        val x = dx * index
        val y = (h - inset) - value * usable
        lastX = x
        lastY = y
        if (index == 0) {
            linePath.moveTo(x, y)
            // The area path starts and ends on the bottom edge, so the closed shape fills beneath
            // the line.
            areaPath.moveTo(x, h)
            areaPath.lineTo(x, y)
        } else {
            linePath.lineTo(x, y)
            areaPath.lineTo(x, y)
        }
    }
    areaPath.lineTo(lastX, h)
    areaPath.close()

    val saved = canvas.save()
    // The clip widens with reveal, drawing the chart in from left to right.
    canvas.clipRect(0f, 0f, w * reveal, h)

    // Soft fill: accent at low alpha near the line, fading to transparent at the base.
    fillPaint.shader = LinearGradient(
        0f, 0f, 0f, h,
        intArrayOf(
            Sculpt.withAlpha(accent, 0.34f),
            Sculpt.withAlpha(accent, 0.0f),
        ),
        floatArrayOf(0f, 1f),
        Shader.TileMode.CLAMP,
    )
    canvas.drawPath(areaPath, fillPaint)
    fillPaint.shader = null

    // Glowing line on top.
    linePaint.strokeWidth = 1.6f * density
    linePaint.color = accent
    linePaint.setShadowLayer(2.5f * density, 0f, 0f, Sculpt.withAlpha(accent, 0.55f))
    canvas.drawPath(linePath, linePaint)
    linePaint.clearShadowLayer()
    canvas.restoreToCount(saved)
    // The dot is drawn after the clip is restored, so it only appears near the end of the reveal,
    // once the line has nearly reached it.
    if (reveal > 0.94f) {
        // Glowing dot at the newest sample.
        dotPaint.color = accentSecondary
        dotPaint.setShadowLayer(3f * density, 0f, 0f, Sculpt.withAlpha(accentSecondary, 0.80f))
        canvas.drawCircle(lastX, lastY, 2.4f * density, dotPaint)
        dotPaint.clearShadowLayer()
    }
}

private companion object {
    /** Number of samples kept in the buffer. */
    const val MAX_SAMPLES = 22
}
}
