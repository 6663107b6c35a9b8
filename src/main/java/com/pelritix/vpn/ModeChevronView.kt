/*
 * Draws a downward V as two round-capped strokes meeting at the bottom centre, coloured through
 * setColor.
 */
package com.pelritix.vpn

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

/** Small downward chevron drawn as strokes. */
internal class ModeChevronView(context: Context) : View(context) {
    private var tint = 0
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    /**
     * Redraws only when the colour really changes; tint starts at 0, a fully transparent ARGB
     * value, so nothing shows until a colour is set.
     */
    fun setColor(color: Int) { if (tint != color) { tint = color; invalidate() } }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val density = resources.displayMetrics.density
        paint.color = tint
        paint.strokeWidth = 1.6f * density
        val w = width.toFloat()
        val h = height.toFloat()
        // Both strokes share the point (50 %, 70 %) as the tip.
        canvas.drawLine(w * 0.12f, h * 0.30f, w * 0.50f, h * 0.70f, paint)
        canvas.drawLine(w * 0.50f, h * 0.70f, w * 0.88f, h * 0.30f, paint)
    }
}
